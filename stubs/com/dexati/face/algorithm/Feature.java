/*
 * A plain stand-in for the face-landmark library, which no registry serves. It takes as the face
 * the box around the pixels that differ clearly from the picture's corner colour, and lays 81
 * landmarks into that box from one table of positions relative to it. It finds upright faces
 * only, and at most one.
 */
package com.dexati.face.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

public class Feature {

    /** Summed channel difference from the corner colour above which a pixel belongs to the face. */
    private static final int THRESHOLD = 96;

    /**
     * {index, x, y}, x and y as fractions of the face box. Landmarks that are not listed sit at
     * the box centre.
     */
    private static final float[][] LANDMARKS = {
            // hairline
            {0, 0.50F, 0.02F}, {12, 0.15F, 0.20F}, {13, 0.20F, 0.12F}, {14, 0.28F, 0.07F},
            {15, 0.38F, 0.04F}, {16, 0.62F, 0.04F}, {17, 0.72F, 0.07F}, {18, 0.80F, 0.12F},
            {19, 0.85F, 0.20F},
            // eyes: outer corner and brow of the left eye, the bridge between them, the right eye
            {22, 0.20F, 0.38F}, {24, 0.32F, 0.30F}, {34, 0.50F, 0.42F}, {40, 0.68F, 0.38F},
            // nose
            {44, 0.50F, 0.50F}, {52, 0.44F, 0.58F}, {54, 0.56F, 0.58F}, {58, 0.46F, 0.62F},
            {59, 0.50F, 0.64F}, {60, 0.54F, 0.62F},
            // mouth corners and the left of the lower lip
            {4, 0.35F, 0.75F}, {8, 0.65F, 0.75F}, {61, 0.40F, 0.82F},
            // left cheek and jaw
            {1, 0.08F, 0.52F}, {2, 0.16F, 0.68F}, {3, 0.30F, 0.85F},
            // outline: 63 left (by the ear), 64-68 along the chin, 69 right, 70-72 back over the
            // top, 73-75 over the top again, 76-80 back along the chin
            {63, 0.00F, 0.50F}, {64, 0.067F, 0.75F}, {65, 0.25F, 0.933F}, {66, 0.50F, 1.00F},
            {67, 0.75F, 0.933F}, {68, 0.933F, 0.75F}, {69, 1.00F, 0.50F}, {70, 0.854F, 0.146F},
            {71, 0.50F, 0.00F}, {72, 0.146F, 0.146F}, {73, 0.067F, 0.25F}, {74, 0.50F, 0.00F},
            {75, 0.933F, 0.25F}, {76, 0.933F, 0.75F}, {77, 0.75F, 0.933F}, {78, 0.50F, 1.00F},
            {79, 0.25F, 0.933F}, {80, 0.067F, 0.75F},
    };

    /**
     * One array of 81 landmarks per face found, in the bitmap's pixels; none when the picture is
     * plain.
     */
    public static PointF[][] detectFaces(Context context, Bitmap bitmap, String imagePath) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];

        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int difference = Math.abs(Color.red(pixel) - Color.red(background))
                        + Math.abs(Color.green(pixel) - Color.green(background))
                        + Math.abs(Color.blue(pixel) - Color.blue(background));
                if (difference > THRESHOLD) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return new PointF[0][];
        }

        float boxWidth = right + 1 - left;
        float boxHeight = bottom + 1 - top;
        PointF[] face = new PointF[81];
        for (int i = 0; i < face.length; i++) {
            face[i] = new PointF(left + boxWidth / 2F, top + boxHeight / 2F);
        }
        for (float[] landmark : LANDMARKS) {
            face[(int) landmark[0]] = new PointF(left + landmark[1] * boxWidth, top + landmark[2] * boxHeight);
        }
        return new PointF[][]{face};
    }

    /**
     * Element 0 is the face's axis: the vector from between the eyes to the middle of the mouth.
     */
    public static PointF[] getMidPoints(PointF[] landmarks) {
        PointF eyes = landmarks[34];
        float mouthX = (landmarks[4].x + landmarks[8].x) / 2F;
        float mouthY = (landmarks[4].y + landmarks[8].y) / 2F;
        return new PointF[]{new PointF(mouthX - eyes.x, mouthY - eyes.y)};
    }
}
