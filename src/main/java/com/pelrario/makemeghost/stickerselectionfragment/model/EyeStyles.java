/*
 * The eye group: two eye stickers tagged EYE, used as one row of StickerCatalog.groups.
 */
package com.pelrario.makemeghost.stickerselectionfragment.model;

import com.pelrario.makemeghost.R;

/**
 * Eye stickers.
 */
public class EyeStyles {

    public static final StickerItem[] STYLES = {
            new StickerItem(R.drawable.z_eye_001, StickerCategory.EYE),
            new StickerItem(R.drawable.z_eye_002, StickerCategory.EYE)
    };
}
