/*
 * Wraps one inflated centred-text row; create inflates it and the single text view is looked up
 * once at construction.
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
 * A row with one centred text.
 */
class TextHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        /**
         * attachToRoot is false because RecyclerView adds the row itself.
         */
        fun create(context: Context, parent: ViewGroup): TextHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_group_middle_text, parent, false)
            return TextHolder(itemView)
        }
    }

    val textView = view.findViewById(R.id.list_group_middle_textview) as TextView
}
