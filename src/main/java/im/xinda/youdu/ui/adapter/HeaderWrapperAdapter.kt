/*
 * Wraps another adapter behind a single collapsible header row showing title. Position 0 is the
 * header. When expanded, content position n appears at wrapper position n + 1, and creation, view
 * types and binding for those rows are delegated to contentAdapter, whose full data changes redraw
 * the wrapper through dataObserver.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.adapter.base.ExpandClickHandler
import im.xinda.youdu.ui.adapter.holder.ExpandHeaderHolder
import im.xinda.youdu.utils.ResourceUtils

class HeaderWrapperAdapter(val context: Context, var title: String, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var expanded = false
    private var clickHandler: ExpandClickHandler? = null
    var data: Any? = null

    /**
     * Only onChanged is overridden, so only a full notifyDataSetChanged on the content adapter
     * refreshes the wrapper.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            notifyDataSetChanged()
        }
    }

    var contentAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
        get() = field
        set(value) {
            // The previous adapter is released only when a different one is assigned.
            if(field !== value) field?.unregisterAdapterDataObserver(dataObserver)
            field = value
            // Unregister first so the observer is never added twice to the same adapter
            if(value != null) {
                value.takeIf { it.hasObservers() }?.apply {
                    // Unregistering an observer that is not registered throws, so that failure is
                    // swallowed here.
                    try { unregisterAdapterDataObserver(dataObserver) } catch(e: Exception) { }
                }
            }
            value?.registerAdapterDataObserver(dataObserver)
        }

    init {
        this.contentAdapter = adapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == HeaderWrapperAdapter.HEADER_VIEW_TYPE) {
            ExpandHeaderHolder.create(context, parent)
        } else {
            contentAdapter?.onCreateViewHolder(parent, viewType)!!
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ExpandHeaderHolder) {
            holder.textView.text = title
            holder.iconView.setImageDrawable(if(expanded) ResourceUtils.getDrawable(R.drawable.a14000_008) else ResourceUtils.getDrawable(R.drawable.a14000_003))
            holder.container.setOnClickListener { v ->
                var expand = true
                if(expanded) {
                    expand = clickHandler?.onCollapse(v) ?: true
                } else {
                    expand = clickHandler?.onExpand(v) ?: true
                }

                if(!expand)
                    return@setOnClickListener

                expanded = !expanded
                notifyDataSetChanged()
            }
        } else {
            // Shift past the header, so wrapper position 3 binds content position 2.
            contentAdapter?.onBindViewHolder(holder, position - 1)
        }
    }

    override fun getItemViewType(position: Int): Int =
        if(position == 0) HEADER_VIEW_TYPE else contentAdapter?.getItemViewType(position - 1) ?: HEADER_VIEW_TYPE

    override fun getItemCount(): Int = 1 + (if(expanded) contentAdapter?.getItemCount() ?: 0 else 0)

    companion object {
        // Content adapters must not use this value as a view type, or their rows would be created
        // as headers.
        private val HEADER_VIEW_TYPE = 998
    }
}
