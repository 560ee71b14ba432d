/*
 * Wraps one inflated department row of a profile and resolves its views once; nothing is bound
 * here, so the texts and the go image's visibility come from the code that uses the holder.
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

/**
 * A department row of a profile: the "departments" label, the department and the position.
 */
class UserDepartmentHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        /**
         * Inflated against the parent for layout params but left unattached for RecyclerView to
         * add.
         */
        fun create(context: Context, parent: ViewGroup): UserDepartmentHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_group_user_dept_item, parent, false)
            return UserDepartmentHolder(itemView)
        }
    }

    /**
     * These casts fail at construction if an id is missing from the layout or names another view
     * type.
     */
    val container = view.findViewById(R.id.list_group_user_dept_main_ll) as LinearLayout
    val titleView = view.findViewById(R.id.list_group_user_dept_title_textview) as TextView
    val leftView = view.findViewById(R.id.list_group_user_dept_name_textview) as TextView
    val subView = view.findViewById(R.id.list_group_user_dept_sub_textview) as TextView
    val actionView = view.findViewById(R.id.list_group_user_dept_go_imageview) as ImageView
}
