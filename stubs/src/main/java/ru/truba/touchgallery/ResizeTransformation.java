// Stand-in for the gallery library's resize transformation (ru.truba.touchgallery, which no registry
// serves): a Picasso Transformation that scales a bitmap to fit width x height, keeping its aspect ratio.
package ru.truba.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ResizeTransformation implements Transformation {

    private final int width;
    private final int height;

    public ResizeTransformation(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        int targetWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int targetHeight = Math.max(1, Math.round(source.getHeight() * scale));
        if (targetWidth == source.getWidth() && targetHeight == source.getHeight()) {
            return source;
        }
        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "fit(" + width + "x" + height + ")";
    }
}
