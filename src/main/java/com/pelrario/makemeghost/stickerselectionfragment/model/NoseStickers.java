/*
 * The nose group: two nose stickers tagged NOSE, used as one row of StickerCatalog.groups.
 */
package com.pelrario.makemeghost.stickerselectionfragment.model;

import com.pelrario.makemeghost.R;

/**
 * Nose stickers.
 */
public class NoseStickers {

    public static final StickerItem[] STYLES = {
            new StickerItem(R.drawable.nose_01, StickerCategory.NOSE),
            new StickerItem(R.drawable.nose_02, StickerCategory.NOSE)
    };
}
