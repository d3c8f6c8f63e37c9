/*
 * Decodes an image file in two passes: first only its size, then its pixels at a power-of-two
 * subsample chosen from that size.
 */
package com.pelrario.makemeghost.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a picture file, subsampled so that it is no smaller than the requested size.
 */
public class BitmapLoader {

    /**
     * Returns null when the file can't be decoded.
     */
    public static Bitmap load(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size fields are filled; a file that is not an
        // image leaves them non-positive.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // the largest power of two that keeps both sides at least the requested size
        int sampleSize = 1;
        // A 4000 x 3000 file asked for 1000 x 750 goes 1, 2, 4 and stops, since 8 would give only
        // 500 wide; it then decodes at 1000 x 750.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
