/*
 * The mouth group: two mouth stickers tagged MOUTH, used as one row of StickerCatalog.groups.
 */
package com.pelrario.makemeghost.stickerselectionfragment.model;

import com.pelrario.makemeghost.R;

/**
 * Mouth stickers.
 */
public class MouthStickers {

    public static final StickerItem[] STYLES = {
            new StickerItem(R.drawable.z_mouth_001, StickerCategory.MOUTH),
            new StickerItem(R.drawable.z_mouth_002, StickerCategory.MOUTH)
    };
}
