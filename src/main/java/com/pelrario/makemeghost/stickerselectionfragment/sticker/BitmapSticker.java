/*
 * Keeps one sticker's pose (centre, x and y scale, angle and mirror flag) and turns it into a
 * single Matrix. Drawing and hit testing both use that matrix, so what is seen and what is hit
 * always agree. draw paints the bitmap through the matrix and, when the inherited selected flag is
 * set, adds a frame and the close icon at the mapped corners. contains and isOnCloseIcon test view
 * points against the same mapping.
 */
package com.pelrario.makemeghost.stickerselectionfragment.sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A picture placed on the photo: centred on a point of the view, scaled, turned (in radians)
 * and optionally mirrored. When selected it is framed in its border colour, with its close icon
 * on the corner that stands for the bitmap's top right.
 */
public class BitmapSticker extends SelectableSticker {

    private final Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Zero until setResId is called; callers use it to tell stickers apart by artwork.
     */
    private int resId;
    private Bitmap closeIcon;
    private float centerX;
    private float centerY;
    private float scaleX = 1F;
    private float scaleY = 1F;
    private float angle;
    private boolean flipped;
    /**
     * Only stored here; applyTransform does not touch it.
     */
    private StickerTransform transform;

    public BitmapSticker(Bitmap bitmap, Resources res) {
        this.bitmap = bitmap;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2F * res.getDisplayMetrics().density);
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    public void setCloseIcon(Bitmap closeIcon) {
        this.closeIcon = closeIcon;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public StickerTransform getTransform() {
        return transform;
    }

    public void setTransform(StickerTransform transform) {
        this.transform = transform;
    }

    /**
     * Moves, scales and turns this sticker as the transform says.
     */
    public void applyTransform(StickerTransform t) {
        setCenter(t.centerX, t.centerY);
        scaleX = t.scaleX;
        scaleY = t.scaleY;
        // The flip flag is left as it was.
        angle = t.angle;
    }

    /**
     * Maps the bitmap's pixels to view coordinates.
     */
    public Matrix getMatrix() {
        Matrix matrix = new Matrix();
        // The order matters. The bitmap is first moved so its centre sits on the origin, which
        // makes scaling, mirroring and turning happen about the sticker's own centre. For a 60 x
        // 80 bitmap at scale 2, angle 0 and centre (100, 200), pixel (0, 0) goes to (-30, -40),
        // then (-60, -80), then (40, 120).
        matrix.postTranslate(-bitmap.getWidth() / 2F, -bitmap.getHeight() / 2F);
        // A negative x scale mirrors about the sticker's vertical axis; applying it before the
        // turn keeps the mirror in the sticker's own frame.
        matrix.postScale(flipped ? -scaleX : scaleX, scaleY);
        // angle is kept in radians, and Matrix takes degrees.
        matrix.postRotate((float) Math.toDegrees(angle));
        matrix.postTranslate(centerX, centerY);
        return matrix;
    }

    private float[] corners() {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // The corners in bitmap space run top left, top right, bottom right, bottom left. After
        // mapping, indices 2 and 3 hold the top right corner that the close icon uses.
        float[] points = {0, 0, w, 0, w, h, 0, h};
        getMatrix().mapPoints(points);
        return points;
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, getMatrix(), bitmapPaint);
        if (isSelected()) {
            float[] c = corners();
            Path border = new Path();
            border.moveTo(c[0], c[1]);
            border.lineTo(c[2], c[3]);
            border.lineTo(c[4], c[5]);
            border.lineTo(c[6], c[7]);
            border.close();
            canvas.drawPath(border, borderPaint);
            if (closeIcon != null) {
                // The icon itself is not turned; it is centred on that corner, which follows the
                // turn and, when the sticker is flipped, lands on the visual left.
                canvas.drawBitmap(closeIcon, c[2] - closeIcon.getWidth() / 2F, c[3] - closeIcon.getHeight() / 2F, null);
            }
        }
    }

    /**
     * Whether the view point lies on the sticker as it stands, turned and scaled.
     */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // A zero scale makes the matrix singular, and such a sticker is then never hit.
        if (!getMatrix().invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        // Edges count as inside. The test runs in bitmap pixels, so turned and mirrored stickers
        // are hit exactly rather than by their bounding box.
        return point[0] >= 0 && point[0] <= bitmap.getWidth() && point[1] >= 0 && point[1] <= bitmap.getHeight();
    }

    public boolean isOnCloseIcon(float x, float y) {
        if (closeIcon == null) {
            return false;
        }
        float[] c = corners();
        // The hit area is a circle round the icon centre, with a radius of half the icon's longer
        // side; a 48 x 48 icon answers within 24 px. Selection is not checked here.
        return Math.hypot(x - c[2], y - c[3]) <= Math.max(closeIcon.getWidth(), closeIcon.getHeight()) / 2F;
    }
}
