/*
 * Holds the views of one announcement row so an adapter can fill them without searching the view
 * tree again; Factory.create inflates the row layout and wraps it, and the five view fields are
 * resolved once when the holder is built.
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
 * The group announcement row: label, content and the announcement title.
 */
class AnnouncementHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        /**
         * Inflates against the parent so the row gets its layout params, but with attachToRoot
         * false, because RecyclerView adds the view itself when it places the row.
         */
        fun create(context: Context, parent: ViewGroup): AnnouncementHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_group_announcement_item, parent, false)
            return AnnouncementHolder(itemView)
        }
    }

    val container = view.findViewById(R.id.list_group_announcement_main_ll) as LinearLayout
    val titleView = view.findViewById(R.id.list_group_announcement_title_textview) as TextView
    val contentView = view.findViewById(R.id.list_group_announcement_content_textview) as TextView
    val extraView = view.findViewById(R.id.list_group_announcement_extra_textview) as TextView
    val actionView = view.findViewById(R.id.list_group_announcement_go_imageview) as ImageView
}
