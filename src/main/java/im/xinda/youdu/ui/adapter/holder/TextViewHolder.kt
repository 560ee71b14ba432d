/*
 * Wraps one inflated two-line row; create inflates it and both text views are looked up once, so
 * filling a reused row costs no view search.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R

/**
 * A row with a title and a subtitle below it.
 */
class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        /**
         * Not attached to the parent here, because RecyclerView attaches it when it lays the row
         * out.
         */
        fun create(context: Context, parent: ViewGroup): TextViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_pair_text_item, parent, false)
            return TextViewHolder(itemView)
        }
    }

    val title = view.findViewById(R.id.list_pair_title_textview) as TextView
    val subtitle = view.findViewById(R.id.list_pair_subtitle_textview) as TextView
}
