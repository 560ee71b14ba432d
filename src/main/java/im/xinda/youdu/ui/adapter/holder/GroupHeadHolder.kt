/*
 * Inflates the group head row and keeps typed references to its container, tag text, head portrait
 * and go icon. The views are looked up once, when the holder is built, so binding code reads these
 * fields rather than searching again.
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
import im.xinda.youdu.ui.widget.HeadPortraitView

class GroupHeadHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        fun create(context: Context, parent: ViewGroup): GroupHeadHolder
        {
            // Passing false attaches nothing; the RecyclerView adds the view itself later.
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_group_head_view, parent, false)
            return GroupHeadHolder(itemView)
        }
    }

    val container = view.findViewById(R.id.list_group_item_main_ll) as LinearLayout
    val tagView = view.findViewById(R.id.list_group_item_tag_textview) as TextView
    val headView = view.findViewById(R.id.list_group_item_headview) as HeadPortraitView
    val goView = view.findViewById(R.id.list_group_item_go_imageview) as ImageView
}
