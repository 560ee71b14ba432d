package im.xinda.youdu.map;

import android.graphics.Point;

/**
 * Tells ImageUtils how large to load a picture and where to cache the scaled copy.
 */
public interface MapLocator {
    /**
     * The wanted size for a picture of the given size.
     */
    Point convertPoint(Point point);

    /**
     * The cache directory, or null for no cache.
     */
    String getAddress();
}
