/*
 * Inflates the client_item layout and keeps references to its container, icon and label, so the
 * adapter can set them without looking them up again.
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
 * *视图组件holder
 */

class ClientItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val layout: LinearLayout = itemView.findViewById(R.id.client_item_ll)
    val icon: ImageView = itemView.findViewById(R.id.client_item_icon_image_view)
    val label: TextView = itemView.findViewById(R.id.client_item_text_view)

    companion object {

        fun create(context: Context, parent: ViewGroup): ClientItemHolder {
            // attachToRoot is false because RecyclerView adds the view itself; the parent is
            // passed only to work out the layout parameters.
            val view = LayoutInflater.from(context).inflate(R.layout.client_item, parent, false)
            return ClientItemHolder(view)
        }
    }
}
