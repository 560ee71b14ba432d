/*
 * Lets a caller ask for the number of pages and each page's width by position.
 */
package im.xinda.youdu.ui.lib.library.viewpagerindicator;

public interface PageMetrics {
    int getPageWidth(int position);
    int getCount();
}
