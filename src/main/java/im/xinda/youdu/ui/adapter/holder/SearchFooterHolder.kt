/*
 * Wraps a SearchFooterView in a RecyclerView view holder. create gives the view full-width,
 * wrap-content layout params and does not use parent.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.ui.widget.SearchFooterView

class SearchFooterHolder(var footerView: View) : RecyclerView.ViewHolder(footerView) {
    companion object {
        fun create(context: Context, parent: ViewGroup) : SearchFooterHolder {
            val searchHeaderView = SearchFooterView(context)
            searchHeaderView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return SearchFooterHolder(searchHeaderView)
        }
    }

}
