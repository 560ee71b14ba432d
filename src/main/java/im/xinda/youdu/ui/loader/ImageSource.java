/*
 * Supplies placeholders, current-image checks, local path resolution and download starts to
 * ImageDisplayLoader, keyed by uri and load mode.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.drawable.Drawable;
import android.util.Pair;

public interface ImageSource {
    Drawable getPlaceholder(int resourceType);

    boolean shouldSkip(String path);

    boolean isCurrent(String path);

    Pair<String, Boolean> getLoadInfo(String uri, int mode);

    boolean tryLoad(String uri, int mode);
}
