/*
 * Wraps a SearchNoIndexView in a view holder. Unlike the header and footer holders, create sets no
 * layout params and does not use parent.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.ui.widget.SearchNoIndexView

/**
 * 搜索页 SearchNoIndexView 的 view holder
 */
class SearchNoIndexHolder(private var view: SearchNoIndexView) : RecyclerView.ViewHolder(view) {
    companion object {
        fun create(context: Context, parent: ViewGroup) : SearchNoIndexHolder {
            return SearchNoIndexHolder(SearchNoIndexView(context))
        }
    }

}
