// Stand-in for the image-load callback under its obfuscated name ru.truba.touchgallery.b_2: a com.d.b.e
// that holds the row's ProgressBar in field c; subclasses write a() (loaded) and b() (failed).
package ru.truba.touchgallery;

import android.widget.ProgressBar;

import com.d.b.e;

public abstract class b_2 implements e {

    protected ProgressBar c;

    public b_2(ProgressBar progressBar) {
        this.c = progressBar;
    }
}
