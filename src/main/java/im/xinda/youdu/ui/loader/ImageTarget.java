/*
 * Receives loader results; getUri must return the last uri set, so the loader can discard stale
 * results.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ImageTarget {
    void setDrawable(Drawable d);

    void setSelect(boolean select);

    void setBitmap2(Bitmap bitmap, boolean cached);

    void setUri(String uri);

    String getUri();

    void clear();
}
