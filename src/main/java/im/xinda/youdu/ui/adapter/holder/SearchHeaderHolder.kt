/*
 * Wraps a SearchHeaderView in a RecyclerView view holder. create builds the view in code with
 * match-parent width and wrap-content height, and ignores parent.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.ui.widget.SearchHeaderView

/**
 * 搜索页的Header view holder
 */
class SearchHeaderHolder(var headerView : SearchHeaderView) : RecyclerView.ViewHolder(headerView) {
    companion object {
        fun create(context: Context, parent: ViewGroup) : SearchHeaderHolder {
            val searchHeaderView = SearchHeaderView(context)
            searchHeaderView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return SearchHeaderHolder(searchHeaderView)
        }
    }
}
