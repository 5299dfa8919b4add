package com.altalin.altspacevr.view;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that scales a picture to the given width, keeping its aspect ratio. A
 * width of zero or less leaves the picture as it is.
 */
public class SpaceTemplateImageTransformation implements Transformation {

    private final int mTargetWidth;

    public SpaceTemplateImageTransformation(int widthPixels) {
        mTargetWidth = widthPixels;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (mTargetWidth <= 0 || source.getWidth() <= 0 || source.getWidth() == mTargetWidth) {
            return source;
        }

        double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
        int targetHeight = Math.max(1, (int) Math.round(mTargetWidth * aspectRatio));

        Bitmap result = Bitmap.createScaledBitmap(source, mTargetWidth, targetHeight, true);
        // Picasso requires the source to be recycled when a new bitmap is returned, and left alone
        // when the same one is.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    /**
     * Includes the width, so Picasso caches each size separately.
     */
    @Override
    public String key() {
        return "SpaceTemplateImageTransformation(width=" + mTargetWidth + ")";
    }
}
