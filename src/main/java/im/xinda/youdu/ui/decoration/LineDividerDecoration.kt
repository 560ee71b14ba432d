/*
 * Draws a 1px horizontal line under RecyclerView items, spanning the parent's width minus its
 * padding, and reserves that pixel below each item. Each line is drawn with divider, and then its
 * left part is painted over with groupDivider so the line looks indented. With a GroupAdapter, the
 * lines next to group positions stay full width, and empty group headers get only groupDivider.
 */
package im.xinda.youdu.ui.decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.adapter.base.GroupAdapter
import im.xinda.youdu.ui.adapter.base.ItemCountable
import im.xinda.youdu.utils.ResourceUtils

class LineDividerDecoration constructor(private var paddingLeft: Int = ResourceUtils.dpToPx(15f),
                                        private var showLastLine : Boolean = true) : RecyclerView.ItemDecoration() {
    var divider: Drawable = ResourceUtils.getDrawable(R.color.spilt_line)
    private var groupDivider = ResourceUtils.getDrawable(R.color.white)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val sectionAdapter = parent.adapter as? GroupAdapter
        // Sets the last index to draw. Without a GroupAdapter and with showLastLine, every visible
        // child gets a line (5 children give indices 0..4). Otherwise the last visible child is
        // left out (0..3). With no children, either range is empty.
        val childCount = if (null == sectionAdapter && showLastLine ) parent.childCount-1 else parent.childCount-2
        for (i in 0..childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + params.bottomMargin
            val bottom = top + 1

            val bound = Rect(left, top, right, bottom)
            val holder = parent.getChildViewHolder(child) ?: continue
            val adapterPosition = holder.adapterPosition
            if (sectionAdapter != null && sectionAdapter.isEmptyGroupHeader(adapterPosition)) {
                // 各种Header

                groupDivider.bounds = bound
                groupDivider.draw(c)
            } else {
                // 普通Item
                divider.bounds = bound
                divider.draw(c)
                if (sectionAdapter != null) {
                    // No indent is drawn when this item or the next one is a group position, so
                    // the lines above and below a group row run full width.
                    if (sectionAdapter.isGroupPosition(adapterPosition) || sectionAdapter.isGroupPosition(adapterPosition + 1)) {
                        continue
                    }
                    // The indent width is holder.itemCount for ItemCountable holders and
                    // paddingLeft for all others.
                    if (holder is ItemCountable) {
                        groupDivider.setBounds(left, top, left + holder.itemCount, bottom)
                    } else {
                        groupDivider.setBounds(left, top, left + paddingLeft, bottom)
                    }
                } else {
                    if (holder is ItemCountable) {
                        groupDivider.setBounds(left, top, left + holder.itemCount, bottom)
                    } else {
                        groupDivider.setBounds(left, top, left + paddingLeft, bottom)
                    }
                }
                groupDivider.draw(c)
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // The reserved bottom pixel is the same pixel where onDraw puts the line, at child.bottom
        // plus the bottom margin.
        val position = parent.getChildAdapterPosition(view)
        // Without a GroupAdapter and with showLastLine, every item reserves 1 px. Otherwise only
        // positions below state.itemCount - 1 do.
        if ((showLastLine && parent.adapter !is GroupAdapter) || position < state.itemCount - 1) {
            //参考值，使用他的时候注意修改成需要的
            outRect.set(0, 0, 0, 1)
        }
    }
}
