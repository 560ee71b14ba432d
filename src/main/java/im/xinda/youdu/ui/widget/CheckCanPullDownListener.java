package im.xinda.youdu.ui.widget;

/**
 * Decides whether the content of a YDRefreshLayout may be pulled down to refresh.
 */
public interface CheckCanPullDownListener {
    boolean checkCanPullDown();
}
