/*
 * Holds one search result row. The constructor looks up the head portrait, title, content, inter
 * text and checkbox views once by id, so binding code can reuse them. create inflates
 * search_item_layout against parent without attaching it, which leaves RecyclerView to add the
 * row.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.widget.HeadPortraitView

/**
 * 搜索页搜索项目的view holder
 */
class SearchItemHolder(var main: View) : RecyclerView.ViewHolder(main) {
    /**
     * Each lookup fails at construction if the layout lacks its id, because these properties are
     * declared non-null.
     */
    val headPortrait : HeadPortraitView = main.findViewById(R.id.search_item_head)
    val titleView: TextView = main.findViewById(R.id.search_item_title_textview)
    val contentView : TextView = main.findViewById(R.id.search_item_content_textview)
    val interView : TextView = main.findViewById(R.id.search_item_inter_textview)
    val checkBox : ImageView = main.findViewById(R.id.search_item_checkbox)

    companion object {
        fun create(context: Context, parent: ViewGroup) : SearchItemHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.search_item_layout, parent, false)
            return SearchItemHolder(view)
        }
    }
}
