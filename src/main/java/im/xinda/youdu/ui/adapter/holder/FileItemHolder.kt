/*
 * Inflates the file list row layout and keeps typed references to its container, name, size, icon
 * and delete views. Adapters fill these views directly. Each cast throws if an id is missing or
 * has a different view type.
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

class FileItemHolder(private val view : View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        fun create(context: Context, parent: ViewGroup): FileItemHolder
        {
            // The view is inflated with the parent for layout params but not attached, because
            // attachToRoot is false.
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_group_file_item, parent, false)
            return FileItemHolder(itemView)
        }
    }
    val fileLayout = view.findViewById(R.id.list_group_file_item_ll) as LinearLayout
    val fileNameView = view.findViewById(R.id.list_group_file_name_tv) as TextView
    val fileSizeView = view.findViewById(R.id.list_group_file_size_tv) as TextView
    val fileIconView = view.findViewById(R.id.list_group_file_icon) as ImageView
    val deleteView = view.findViewById(R.id.list_group_file_delete_tv) as TextView
}
