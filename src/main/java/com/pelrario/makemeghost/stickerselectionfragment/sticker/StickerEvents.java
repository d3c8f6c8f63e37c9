/*
 * Wraps the StickerEvent kinds passed to OnPhotoTapListener.onStickerTapped; TAP is the only one.
 */
package com.pelrario.makemeghost.stickerselectionfragment.sticker;

/**
 * What the photo view reports about a sticker.
 */
public class StickerEvents {

    public enum StickerEvent {
        /** A tap on the photo, on a sticker or on none. */
        TAP
    }
}
