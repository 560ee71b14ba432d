/*
 * Wraps one inflated settings row and resolves its eight child views once, at construction, so
 * binding a recycled row only sets values; the holder itself sets no content, so which of its
 * views show is decided by the code that binds it.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.widget.SwitchView

/**
 * A settings row: icon, title, tip dot, value, badge, then an arrow or a switch.
 */
class ExpandableHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        /**
         * Uses the parent only for layout params; attachToRoot is false since RecyclerView
         * attaches the row when it lays it out.
         */
        fun create(context: Context, parent: ViewGroup): ExpandableHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_group_text_item, parent, false)
            return ExpandableHolder(itemView)
        }
    }

    /**
     * Each cast fails when the holder is created if the layout lacks the id or holds another view
     * type there, so a layout change has to keep these ids and types.
     */
    val main = view.findViewById(R.id.list_group_text_item_main_ll) as LinearLayout
    val iconView = view.findViewById(R.id.list_group_text_item_icon_imageview) as ImageView
    val titleView = view.findViewById(R.id.list_group_text_item_title_textview) as TextView
    val tipView = view.findViewById(R.id.list_group_text_item_tip_imageview) as ImageView
    val valueView = view.findViewById(R.id.list_group_text_item_value_textview) as TextView
    val badgeView = view.findViewById(R.id.list_group_text_item_badge_imageview) as ImageView
    val arrowView = view.findViewById(R.id.list_group_text_item_arrow_imageview) as ImageView
    val toggleView = view.findViewById(R.id.list_group_text_item_switchview) as SwitchView
}
