/*
 * Wraps one inflated user row and resolves its seven views once, so a recycled row is filled by
 * setting values only; avatar loading, the name suffix and the badge visibility are left to the
 * binding code.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.widget.HeadPortraitView

/**
 * A user row: avatar, name with an optional enterprise suffix and badge, department and job.
 */
class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        /**
         * attachToRoot is false: the parent gives layout params, RecyclerView does the attaching.
         */
        fun create(context: Context, parent: ViewGroup): UserViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_user_item, parent, false)
            return UserViewHolder(itemView)
        }
    }

    val container = view.findViewById(R.id.list_user_item_main_rl) as RelativeLayout
    /**
     * Cast to the app's HeadPortraitView, so the layout has to use that view at this id or
     * construction fails.
     */
    val avatarView = view.findViewById(R.id.list_user_item_head_imageview) as HeadPortraitView
    val nameView = view.findViewById(R.id.list_user_item_name_textview) as TextView
    val suffixView = view.findViewById(R.id.list_user_item_suffix_textview) as TextView
    val assistantBadge = view.findViewById(R.id.list_user_item_badge_imageview) as ImageView
    val deptView = view.findViewById(R.id.list_user_item_dept_textview) as TextView
    val jobView = view.findViewById(R.id.list_user_item_job_textview) as TextView
}
