package im.xinda.youdu.ui.adapter.base;

import android.view.View;

/**
 * Asked before an expandable header toggles; returning false keeps the current state.
 */
public interface ExpandClickHandler {
    boolean onExpand(View view);

    boolean onCollapse(View view);
}
