package im.xinda.youdu.ui.adapter.base;

import android.view.View;

/**
 * Click on a row of a sectioned list: the section index and the row index inside it.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int group, int child);
}
