// Stand-in for the gallery library's image-load callback (ru.truba.touchgallery, which no registry
// serves): a Picasso Callback that holds the row's ProgressBar; subclasses write onSuccess() and onError().
package ru.truba.touchgallery;

import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

public abstract class ImageLoadedCallback implements Callback {

    protected ProgressBar progressBar;

    public ImageLoadedCallback(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
