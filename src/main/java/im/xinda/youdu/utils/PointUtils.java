package im.xinda.youdu.utils;

import android.graphics.PointF;

public class PointUtils {

    /**
     * The straight-line distance from the point to (x, y).
     */
    public static float distance(PointF point, float x, float y) {
        float dx = x - point.x;
        float dy = y - point.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
