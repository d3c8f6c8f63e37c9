/*
 * Draws the photo centred in the view with the stickers over it in list order, and turns raw
 * touches into sticker gestures. ACTION_DOWN picks the topmost hit sticker and records its
 * starting pose. Later events change that sticker from those starting values, and ACTION_UP
 * reports the gesture to the OnPhotoTapListener as a close-icon press, a tap or a change. This
 * class never changes selection; that is left to the listener. getSavedBitmap reuses the same
 * drawing code to render into a bitmap the size of the photo.
 */
package com.pelrario.makemeghost.stickerselectionfragment.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelrario.makemeghost.stickerselectionfragment.sticker.BitmapSticker;
import com.pelrario.makemeghost.stickerselectionfragment.sticker.StickerEvents;
import com.pelrario.makemeghost.stickerselectionfragment.sticker.StickerTransform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the photo centred in the view with the stickers over it, bottom first. A tap selects,
 * one finger drags the touched sticker, two fingers scale and turn it.
 */
public class GhostPhotoView extends View {

    /**
     * ACTION_UP calls this directly, so it has to be set before the first touch ends. For a tap on
     * bare photo, the sticker argument is null.
     */
    public interface OnPhotoTapListener {

        void onStickerChanged(Object sticker, boolean click);

        void onStickerTapped(Object sticker, StickerEvents.StickerEvent event);

        void confirmDelete(Object sticker, boolean click);
    }

    /**
     * List order is drawing order, bottom first; the touch tests walk it backwards so the sticker
     * on top wins.
     */
    private final List<BitmapSticker> images = new ArrayList<>();
    /**
     * The distance in pixels a finger may wander before a one-finger gesture counts as a drag.
     */
    private final int touchSlop;
    private OnPhotoTapListener listener;
    private Bitmap bitmap;
    /**
     * Stored only; nothing in this class reads isBGGallery or eyeRect.
     */
    private boolean isBGGallery;
    private RectF eyeRect;

    // the gesture under way
    private BitmapSticker touched;
    private boolean onCloseIcon;
    /**
     * Once true it stays true until the next ACTION_DOWN, so a gesture never turns back into a
     * tap.
     */
    private boolean moved;
    private boolean pinching;
    private float downX;
    private float downY;
    /**
     * Pose at the start of the gesture. Moves and pinches are applied from these values rather
     * than step by step, so rounding does not build up.
     */
    private float startCenterX;
    private float startCenterY;
    private float startScaleX;
    private float startScaleY;
    private float startAngle;
    private float startSpan;
    private float startRotation;

    public GhostPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnTapListener(OnPhotoTapListener listener) {
        this.listener = listener;
    }

    public void setIsBGGallery(boolean isBGGallery) {
        this.isBGGallery = isBGGallery;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setEyeRect(RectF eyeRect) {
        this.eyeRect = eyeRect;
    }

    public List<BitmapSticker> getImages() {
        return images;
    }

    public void addSticker(BitmapSticker sticker) {
        images.add(sticker);
    }

    /**
     * Centres the sticker added last on the rect, keeping its scale.
     */
    public void addStickerInRect(Context context, RectF rect) {
        // Needs at least one sticker in the list; only the centre changes.
        images.get(images.size() - 1).setCenter(rect.centerX(), rect.centerY());
    }

    public void removeStickersByResId(int resId) {
        // Removing through the iterator allows deleting during the walk, so every sticker with
        // that artwork goes, not only the first.
        for (Iterator<BitmapSticker> it = images.iterator(); it.hasNext(); ) {
            if (it.next().getResId() == resId) {
                it.remove();
            }
        }
    }

    public void removeSticker(Object sticker) {
        images.remove(sticker);
    }

    /**
     * Fills the transform with where the sticker stands and makes it the sticker's transform.
     */
    public void captureTransform(BitmapSticker sticker, StickerTransform transform) {
        transform.centerX = sticker.getCenterX();
        transform.centerY = sticker.getCenterY();
        transform.scaleX = sticker.getScaleX();
        transform.scaleY = sticker.getScaleY();
        transform.angle = sticker.getAngle();
        // The sticker keeps the same transform object, so later writes to it are visible through
        // getTransform.
        sticker.setTransform(transform);
    }

    /**
     * The photo at its shown size with the stickers drawn on it where they stand.
     */
    public Bitmap getSavedBitmap() {
        // Needs a photo to be set. The output has the photo's shown size, not the view's.
        Bitmap saved = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(saved);
        // Shifting by the photo's offset puts the photo at (0, 0), while stickers, which live in
        // view coordinates, keep their place on it; anything outside the photo is cut off. For a
        // 1080 x 720 photo in a 1080 x 1500 view, the shift is (0, -390).
        canvas.translate(-photoLeft(), -photoTop());
        drawContent(canvas);
        return saved;
    }

    private int photoLeft() {
        // Integer halving: an odd spare width leaves the extra pixel on the right.
        return (getWidth() - bitmap.getWidth()) / 2;
    }

    private int photoTop() {
        return (getHeight() - bitmap.getHeight()) / 2;
    }

    private void drawContent(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, photoLeft(), photoTop(), null);
        }
        // Stickers are drawn even when no photo is set.
        for (BitmapSticker sticker : images) {
            sticker.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                pinching = false;
                touched = null;
                onCloseIcon = false;
                // The first pass checks the close icons of selected stickers on every sticker
                // before any body, so an icon lying under a higher sticker still wins.
                for (int i = images.size() - 1; i >= 0 && touched == null; i--) {
                    BitmapSticker sticker = images.get(i);
                    if (sticker.isSelected() && sticker.isOnCloseIcon(downX, downY)) {
                        touched = sticker;
                        onCloseIcon = true;
                    }
                }
                // The second pass takes the topmost sticker whose body holds the point.
                for (int i = images.size() - 1; i >= 0 && touched == null; i--) {
                    if (images.get(i).contains(downX, downY)) {
                        touched = images.get(i);
                    }
                }
                // With no hit, touched stays null; moves then do nothing, and the UP reports a tap
                // with null.
                if (touched != null) {
                    startCenterX = touched.getCenterX();
                    startCenterY = touched.getCenterY();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch only starts when a second finger lands while a sticker is held; a third
                // finger does not restart it.
                if (touched != null && event.getPointerCount() == 2) {
                    pinching = true;
                    // Marking the gesture as moved makes the UP report a change rather than a tap,
                    // even if the fingers barely moved.
                    moved = true;
                    startSpan = span(event);
                    startRotation = rotation(event);
                    startScaleX = touched.getScaleX();
                    startScaleY = touched.getScaleY();
                    startAngle = touched.getAngle();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // getX and getY read pointer index 0, and the offset is measured from where the
                // first finger went down.
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!moved && Math.hypot(dx, dy) > touchSlop) {
                    moved = true;
                }
                if (touched != null && pinching && event.getPointerCount() >= 2) {
                    // Scale follows the ratio of finger distances: a span going from 10 px to 20
                    // px doubles both scales. The turn adds the change in finger angle, in
                    // radians.
                    float factor = span(event) / startSpan;
                    touched.setScaleX(startScaleX * factor);
                    touched.setScaleY(startScaleY * factor);
                    touched.setAngle(startAngle + rotation(event) - startRotation);
                    invalidate();
                } else if (touched != null && !pinching && moved) {
                    touched.setCenter(startCenterX + dx, startCenterY + dy);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // There are three outcomes. An unmoved press on a close icon asks for deletion,
                // any other unmoved press is a tap (touched may be null), and a moved gesture on a
                // sticker is a change.
                if (!moved && onCloseIcon) {
                    listener.confirmDelete(touched, true);
                } else if (!moved) {
                    listener.onStickerTapped(touched, StickerEvents.StickerEvent.TAP);
                } else if (touched != null) {
                    listener.onStickerChanged(touched, false);
                }
                touched = null;
                break;
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float rotation(MotionEvent event) {
        // The angle of the line from pointer 0 to pointer 1, in radians between -pi and pi.
        return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }
}
