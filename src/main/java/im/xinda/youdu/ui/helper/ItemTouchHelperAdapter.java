package im.xinda.youdu.ui.helper;

/**
 * An adapter whose items the user drags to a new place or swipes away.
 */
public interface ItemTouchHelperAdapter {

    /** Returns whether the item moved. */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
