/*
 * Holds the picker's sticker groups as one array whose row index is the tab and page position;
 * StickerPagerAdapter hands row i to page i. The seven rows are short hair, long hair, eye, nose,
 * mouth, cheeks and ear rings, in that order. Every item carries its row's category, and callers
 * find a sticker's group by index, so reordering rows changes what each tab shows.
 */
package com.pelrario.makemeghost.util;

import com.pelrario.makemeghost.R;
import com.pelrario.makemeghost.stickerselectionfragment.model.CheekStickers;
import com.pelrario.makemeghost.stickerselectionfragment.model.EyeStyles;
import com.pelrario.makemeghost.stickerselectionfragment.model.MouthStickers;
import com.pelrario.makemeghost.stickerselectionfragment.model.NoseStickers;
import com.pelrario.makemeghost.stickerselectionfragment.model.StickerCategory;
import com.pelrario.makemeghost.stickerselectionfragment.model.StickerItem;

/**
 * The sticker groups, one per tab, in the order of the CRAZY_HAIR_TYPE string array.
 */
public class StickerCatalog {

    public static final StickerItem[][] groups = {
            {
                    new StickerItem(R.drawable.indian_ghost_hair_1, StickerCategory.SHORT_HAIR),
                    new StickerItem(R.drawable.indian_ghost_hair_3, StickerCategory.SHORT_HAIR)
            },
            {
                    new StickerItem(R.drawable.indian_ghost_hair_2, StickerCategory.LONG_HAIR),
                    new StickerItem(R.drawable.indian_ghost_hair_4, StickerCategory.LONG_HAIR)
            },
            EyeStyles.STYLES,
            NoseStickers.STYLES,
            MouthStickers.STYLES,
            CheekStickers.STYLES,
            {
                    new StickerItem(R.drawable.e_ring_001, StickerCategory.EAR_RINGS),
                    new StickerItem(R.drawable.e_ring_002, StickerCategory.EAR_RINGS)
            }
    };
}
