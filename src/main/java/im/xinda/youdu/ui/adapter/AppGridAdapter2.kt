package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.ui.adapter.holder.AppGridHolder
import im.xinda.youdu.ui.model.AppGridInfo

class AppGridAdapter2(private val context: Context, var gridInfos: List<AppGridInfo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var itemListener: OnItemSelectedListener? = null
    var extraListener: StickerSelectListener? = null
    var toggleListener: EditModeListener? = null
    var appInfos: List<AppInfo>? = null
    var enabled = true

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AppGridHolder)
            return

        // These lambdas read the listener properties when clicked, so later reassignment takes
        // effect without rebinding.
        holder.setClickListener {
            itemListener?.onItemSelected(it)
        }

        holder.setLongClickListener {
            extraListener?.onSelectionChanged(it)
        }

        holder.setDragListener {
            toggleListener?.onEditModeChanged(it)
        }

        holder.setAppInfos(appInfos)
        holder.setAppGridInfo(gridInfos!![position])
        holder.setMultiSelect(enabled)
        // setupAdapter runs after all the setters above.
        holder.setupAdapter()
    }

    fun countApps(): Int
    {
        // Adds up the appInfos sizes over all grids, counting a null list as 0. Grids holding 8,
        // null and 3 give 11. A null or empty gridInfos gives 0.
        return gridInfos?.takeIf { it.isNotEmpty() }?.let { it.sumBy { it.appInfos?.size ?: 0 }} ?: 0
    }

    override fun getItemCount(): Int = gridInfos?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): RecyclerView.ViewHolder {
        return AppGridHolder.create(context, parent)
    }
}
