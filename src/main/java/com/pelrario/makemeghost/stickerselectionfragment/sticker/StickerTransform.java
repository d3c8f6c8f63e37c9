/*
 * A plain, mutable pose record. GhostPhotoView.captureTransform fills it, and
 * BitmapSticker.applyTransform reads it back; the flip flag is not part of it.
 */
package com.pelrario.makemeghost.stickerselectionfragment.sticker;

/**
 * Where a sticker stands: its centre in view coordinates, its scale and its turn in radians.
 */
public class StickerTransform {

    public float centerX;
    public float centerY;
    public float scaleX = 1F;
    public float scaleY = 1F;
    public float angle;
}
