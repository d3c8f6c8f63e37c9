/*
 * The cheek group of the picker: two wound stickers, both tagged CHEEKS, used as one row of
 * StickerCatalog.groups.
 */
package com.pelrario.makemeghost.stickerselectionfragment.model;

import com.pelrario.makemeghost.R;

/**
 * Cheek wound stickers.
 */
public class CheekStickers {

    public static final StickerItem[] STYLES = {
            new StickerItem(R.drawable.z_bite_wound_001, StickerCategory.CHEEKS),
            new StickerItem(R.drawable.z_bite_wound_002, StickerCategory.CHEEKS)
    };
}
