/*
 * Immutable pairing of a drawable resource id with its StickerCategory. The picker draws the image
 * from resId and hands the whole item to the listener.
 */
package com.pelrario.makemeghost.stickerselectionfragment.model;

/**
 * One pickable sticker: its drawable and the part of the face it belongs to.
 */
public class StickerItem {

    private final int resId;
    private final StickerCategory category;

    public StickerItem(int resId, StickerCategory category) {
        this.resId = resId;
        this.category = category;
    }

    public int getResId() {
        return resId;
    }

    public StickerCategory getCategory() {
        return category;
    }
}
