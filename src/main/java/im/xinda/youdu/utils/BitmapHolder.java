/*
 * Static, process-wide slot for one cached bitmap and a flag.
 */
package im.xinda.youdu.utils;

import android.graphics.Bitmap;

public class BitmapHolder {

    public static boolean enabled;
    public static Bitmap cachedBitmap;

}
