/*
 * Wraps the inflated member-list header so the binding code can reach its rows and buttons
 * directly; nothing is bound here, so the visibility and clicks of the add and remove images are
 * set from outside.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import im.xinda.youdu.cqzhyd.R

/**
 * The header of a group's member list: the expand row with its icon, and the add and remove
 * buttons.
 */
class GroupMemberHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        /**
         * Inflates with the parent for layout params but does not attach, leaving that to
         * RecyclerView.
         */
        fun create(context: Context, parent: ViewGroup): GroupMemberHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.group_member_head_item, parent, false)
            return GroupMemberHolder(itemView)
        }
    }

    /**
     * A missing id or a different view type makes the matching cast fail as soon as the holder is
     * created.
     */
    val expandRow = view.findViewById(R.id.people_expand_rl) as RelativeLayout
    val avatarView = view.findViewById(R.id.group_member_expand_imageview) as ImageView
    val memberCountRow = view.findViewById(R.id.group_member_count_ll) as LinearLayout
    val memberRow = view.findViewById(R.id.group_member_button_ll) as LinearLayout
    val addButton = view.findViewById(R.id.group_member_add_imageview) as ImageView
    val removeButton = view.findViewById(R.id.group_member_remove_imageview) as ImageView
}
