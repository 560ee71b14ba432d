/*
 * Holds the views of an inflated expandable header row: its container, label and icon. Through
 * ItemCountable it reports a fixed value of 32dp converted to pixels. That value is computed once
 * from the application context when the companion object is first used.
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
import im.xinda.youdu.ui.adapter.base.ItemCountable
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.utils.AppUtils

class ExpandHeaderHolder(view: View) : RecyclerView.ViewHolder(view), ItemCountable {
    companion object Factory {
        val itemHeight = AppUtils.dp2px(YouduApp.getContext(), 32f)
        fun create(context: Context, parent: ViewGroup): ExpandHeaderHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.expand_header_item, parent, false)
            return ExpandHeaderHolder(itemView)
        }
    }

    /**
     * This returns the shared pixel height, not a count of items, and the value is the same for
     * every instance.
     */
    override val itemCount: Int get() {
        return itemHeight
    }

    val container = view.findViewById(R.id.expand_header_ll) as LinearLayout
    val textView = view.findViewById(R.id.expand_header_textview) as TextView
    val iconView = view.findViewById(R.id.expand_header_imageview) as ImageView
}
