/*
 * A plain stand-in for the face-landmark library's curve helper, which no registry serves.
 */
package com.dexati.face.algorithm;

import android.graphics.PointF;

public class Effect {

    /**
     * Writes into out the Catmull-Rom point between p2 (t = 0) and p3 (t = 1).
     */
    public static void interpolate(PointF out, float t, PointF p1, PointF p2, PointF p3, PointF p4) {
        float t2 = t * t;
        float t3 = t2 * t;
        out.x = catmullRom(t, t2, t3, p1.x, p2.x, p3.x, p4.x);
        out.y = catmullRom(t, t2, t3, p1.y, p2.y, p3.y, p4.y);
    }

    private static float catmullRom(float t, float t2, float t3, float a, float b, float c, float d) {
        return 0.5F * (2F * b + (c - a) * t + (2F * a - 5F * b + 4F * c - d) * t2 + (3F * b - a - 3F * c + d) * t3);
    }
}
