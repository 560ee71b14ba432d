/*
 * Draws 1px grid lines over the items of a RecyclerView that uses a GridLayoutManager or a
 * StaggeredGridLayoutManager. onDrawOver first runs drawHorizontal, which draws a line under each
 * visible child and, when mDrawTop is set, a line above each first-row child. It then runs
 * drawVertical, which draws a line to the right of each child that does not end a row. Both read
 * the column count from getSpanCount, and getItemOffsets reserves the gaps these lines occupy.
 */
package im.xinda.youdu.ui.decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.utils.ResourceUtils

/**
 * 为GridView添加分割线
 */
class GridDividerDecoration
/**
 * 构造函数
 *
 * @param mDivider 分割线
 */
(mDivider: Drawable = ResourceUtils.getDrawable(R.color.black),
 /**
  * 是否为第一行添加分割线
  */
 private var mDrawTop: Boolean = false) : RecyclerView.ItemDecoration() {
    /**
     * 分割线
     */
    private var mDivider: Drawable

    /**
     * 分割线宽度
     */
    private val mDividerWidth: Int

    /**
     * 分割线高度
     */
    private val mDividerHeight: Int

    // Both sizes are fixed at 1px, so the offsets and every drawn line are one pixel thick,
    // whatever the drawable's own size.
    init {
        this.mDivider = mDivider
        mDividerHeight = 1
        mDividerWidth = 1
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawHorizontal(c, parent)
        drawVertical(c, parent)
    }

    // Returns -1 for any other layout manager. In that case no top line is drawn, because pos < -1
    // never holds, and every vertical line is skipped, because (pos + 1) % -1 is always 0.
    private fun getSpanCount(parent: RecyclerView): Int {
        // 列数
        var spanCount = -1
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            spanCount = layoutManager.spanCount
        } else if (layoutManager is StaggeredGridLayoutManager) {
            spanCount = layoutManager.spanCount
        }
        return spanCount
    }

    /**
     * 绘制横向条目的分割线
     * @param c Canvas
     * @param parent RecyclerView
     */
    private fun drawHorizontal(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        val lineCount = getSpanCount(parent)

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val left = child.left - params.leftMargin
            // Extending right by the divider width also fills the corner where this line meets the
            // vertical line to the child's right. For example, a child spanning 0..100 gets a line
            // spanning 0..101.
            val right = child.right + params.rightMargin + mDividerWidth
            val top = child.bottom + params.bottomMargin
            val bottom = top + mDividerHeight
            mDivider.setBounds(left, top, right, bottom)
            mDivider.draw(c)

            if (mDrawTop && pos < lineCount) {
                val t = child.top - params.topMargin
                val b = t - mDividerHeight
                mDivider.setBounds(left, b, right, t)
                mDivider.draw(c)
            }
        }
    }

    /**
     * 绘制纵向条目的分割线
     * @param c Canvas
     * @param parent RecyclerView
     */
    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val pos = parent.getChildAdapterPosition(child)
            val totalSpanCount = getSpanCount(parent)
            // Skips the last column. With 3 spans, positions 2, 5 and 8 give (pos + 1) % 3 == 0,
            // so they get no right-hand line.
            if ((pos + 1) % totalSpanCount == 0)
                continue

            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.top - params.topMargin
            val bottom = child.bottom + params.bottomMargin
            val left = child.right + params.rightMargin
            val right = left + mDividerWidth
            mDivider.setBounds(left, top, right, bottom)
            mDivider.draw(c)
        }
    }

    // Every item reserves 1px on its right and bottom. When mDrawTop is set, every item also
    // reserves 1px on top, not only the items in the first row.
    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        val top = if (mDrawTop) mDividerHeight else 0
        // 预留分割线宽度
        outRect.set(0, top, mDividerWidth, mDividerHeight)
    }
}
