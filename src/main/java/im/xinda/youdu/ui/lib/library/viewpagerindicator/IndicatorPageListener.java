package im.xinda.youdu.ui.lib.library.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Declares nothing of its own; implementers take exactly the members of ViewPager.OnPageChangeListener.
 */
public interface IndicatorPageListener extends ViewPager.OnPageChangeListener {
}
