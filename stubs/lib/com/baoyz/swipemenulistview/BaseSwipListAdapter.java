/*
 * Stand-in for SwipeMenuListView's BaseSwipListAdapter (com.baoyz.swipemenulistview is not served).
 * A BaseAdapter that tells per row whether the swipe menu may open; every row may by default.
 */
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {

    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
