/*
 * Wraps one inflated clickable text row; create inflates the layout, and the container and its
 * text view are resolved once, leaving the text and the click handling to the binding code.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R

/**
 * A clickable row with one text.
 */
class TextItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        /**
         * The parent supplies layout params only; RecyclerView attaches the row.
         */
        fun create(context: Context, parent: ViewGroup): TextItemViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_text_item, parent, false)
            return TextItemViewHolder(itemView)
        }
    }

    val container = view.findViewById(R.id.list_text_item_ll) as LinearLayout
    val textView = view.findViewById(R.id.list_text_item_textview) as TextView
}
