/*
 * Shows a list of app grids, binding each AppGridInfo into an AppGridHolder along with the shared
 * appInfos list and the enabled flag. Callbacks raised by a holder go to whichever adapter-level
 * listener is set when they fire, so listeners can be swapped without rebinding.
 */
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

        // The lambda reads itemListener when it is invoked, not when the row is bound, and a null
        // listener drops the event.
        holder.clickListener = OnItemSelectedListener {
            itemListener?.onItemSelected(it)
        }

        holder.longClickListener = StickerSelectListener {
            extraListener?.onSelectionChanged(it)
        }

        holder.dragListener = EditModeListener {
            toggleListener?.onEditModeChanged(it)
        }

        holder.appInfos = appInfos
        holder.appGridInfo = gridInfos!![position]
        holder.multiSelect = enabled
        holder.setupAdapter()
    }

    fun countApps(): Int
    {
        // Null or empty gridInfos gives 0, and a grid whose apps is null counts as 0, so grids
        // with 3, null and 2 apps total 5.
        return gridInfos?.takeIf { it.isNotEmpty() }?.let { it.sumBy { it.apps?.size ?: 0 }} ?: 0
    }

    override fun getItemCount(): Int = gridInfos?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): RecyclerView.ViewHolder {
        return AppGridHolder.create(context, parent)
    }
}
