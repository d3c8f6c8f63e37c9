/*
 * Resizes a bitmap to the largest size that fits inside a box, keeping its aspect ratio.
 */
package com.pelrario.makemeghost.util;

import android.graphics.Bitmap;

/**
 * Scales a bitmap into a given box.
 */
public class BitmapScaler {

    public enum ScaleMode {
        /** The largest size that fits in the box, keeping the aspect ratio. */
        FIT
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height, ScaleMode mode) {
        // The tighter side decides. A 600 x 400 bitmap into 1080 x 1500 gives min(1.8, 3.75) =
        // 1.8, so 1080 x 720.
        float factor = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Each side is kept at 1 px or more, since a zero size cannot be created.
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
