/*
 * Holds the one selected flag that BitmapSticker reads in draw to decide whether to frame itself.
 */
package com.pelrario.makemeghost.stickerselectionfragment.sticker;

/**
 * A sticker that the user can select on the photo.
 */
public class SelectableSticker {

    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
