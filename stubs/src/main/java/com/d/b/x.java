// Stand-in for the image loader's request under an obfuscated name (callers never name it): hands on to
// com.squareup.picasso.RequestCreator (a(int,int) = resize, a(Transformation) = transform,
// d() = centerCrop, a(ImageView, e) = into(ImageView, Callback)).
package com.d.b;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class x {

    private final RequestCreator request;

    x(RequestCreator request) {
        this.request = request;
    }

    public x a(int targetWidth, int targetHeight) {
        request.resize(targetWidth, targetHeight);
        return this;
    }

    public x a(Transformation transformation) {
        request.transform(transformation);
        return this;
    }

    public x d() {
        request.centerCrop();
        return this;
    }

    public void a(ImageView target, final e callback) {
        request.into(target, new Callback() {
            @Override
            public void onSuccess() {
                callback.a();
            }

            @Override
            public void onError() {
                callback.b();
            }
        });
    }
}
