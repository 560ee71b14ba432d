/*
 * Wraps an inflated footer row and, through bind, copies a ButtonItem's text into it; create
 * inflates the layout and the two views are looked up once.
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
import im.xinda.youdu.ui.adapter.model.ButtonItem

/**
 * A footer row showing the text of a ButtonItem.
 */
class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        fun create(context: Context, parent: ViewGroup): FooterViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_footer_button_item, parent, false)
            return FooterViewHolder(itemView)
        }
    }

    val container = view.findViewById(R.id.list_footer_button_ll) as LinearLayout
    val textView = view.findViewById(R.id.list_footer_button_textview) as TextView

    /**
     * Copies only the text; the item's click listener is not attached here, so binding alone
     * leaves the row without one.
     */
    fun bind(item: ButtonItem) {
        textView.text = item.text
    }
}
