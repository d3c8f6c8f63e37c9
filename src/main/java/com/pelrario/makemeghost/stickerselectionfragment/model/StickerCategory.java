/*
 * Lists the face parts a StickerItem can be tagged with, one per picker group.
 */
package com.pelrario.makemeghost.stickerselectionfragment.model;

/**
 * The part of the face a sticker dresses. Short and long hair share one slot on the photo.
 */
public enum StickerCategory {
    SHORT_HAIR, LONG_HAIR, EYE, NOSE, MOUTH, CHEEKS, EAR_RINGS
}
