/*
 * Lays out RecyclerView items left to right in rows, moving an item to a new row when its right
 * edge would pass the view width, and reports the row count to an optional listener. Each layout
 * pass scraps all attached views and then adds, measures and places every item in order, with no
 * scrolling support.
 */
package im.xinda.youdu.ui.utils

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class LineFeedLayoutManager :RecyclerView.LayoutManager(){

    private var lineCountListener: LineCountListener? = null

    init {
        // Lets RecyclerView size itself from this layout, so a wrap_content height follows the
        // rows.
        setAutoMeasureEnabled(true)
    }

    fun setLineCountListener(lineCountListener: LineCountListener?) {
        this.lineCountListener = lineCountListener
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // Scrapping first means every pass rebuilds from scratch, reusing views from the previous
        // pass.
        detachAndScrapAttachedViews(recycler!!)
        val width: Int = getWidth()
        val count: Int = getItemCount()
        var left: Int
        var top: Int = 0
        var right: Int = 0
        // Height of the tallest item so far in the current row, added to top when a row wraps.
        var bottom: Int = 0
        var lineCount = 1

        for (i in 0..(count - 1)) {
            val child: View = recycler!!.getViewForPosition(i)
            addView(child)
            measureChild(child, 0, 0)
            val w: Int = getDecoratedMeasuredWidth(child)
            val h: Int = getDecoratedMeasuredHeight(child)
            right += w
            // Example: with width 300 and items 120, 120 and 100 wide, the first two end at 120
            // and 240, and the third would end at 340, so it wraps with right = 100.
            if (right <= width) {
                left = right - w
                layoutDecorated(child, left, top, right, top + h)
                bottom = Math.max(bottom, h)
            } else {
                // the child does not fit: wrap it to a new line below the current one
                if (bottom == 0) {
                    // When the very first item is wider than the view, top advances by its own
                    // height, so it lands on a second row and two lines are counted.
                    bottom = h
                }
                top += bottom
                left = 0
                right = w
                layoutDecorated(child, left, top, right, top + h)
                ++lineCount
                bottom = h
            }
        }
        // A width of 0 before the view is sized would wrap every item, so no count is reported
        // then.
        if (width > 0)
            lineCountListener?.onLineCountChanged(lineCount)
    }

    interface LineCountListener {
        fun onLineCountChanged(lineCount: Int)
    }
}
