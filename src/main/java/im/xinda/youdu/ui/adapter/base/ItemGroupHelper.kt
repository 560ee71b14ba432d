/*
 * Base for per-section hooks that can supply a header view, a footer view or a RecyclerView
 * adapter. Each hook returns null unless it is overridden.
 */
package im.xinda.youdu.ui.adapter.base

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 支持每个section 数据支持RecyclerView.Adapter 自定义处理
 */
abstract class ItemGroupHelper {

    open fun getHeaderView(): View? {
        return null
    }

    open fun getFooterView(): View? {
        return null
    }

    open fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
        return null
    }
}
