// Stand-in for the image-load callback under its obfuscated name ru.truba.touchgallery.b_2: a Picasso
// Callback that holds the row's ProgressBar in field c; subclasses write onSuccess() and onError().
package ru.truba.touchgallery;

import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

public abstract class b_2 implements Callback {

    protected ProgressBar c;

    public b_2(ProgressBar progressBar) {
        this.c = progressBar;
    }
}
