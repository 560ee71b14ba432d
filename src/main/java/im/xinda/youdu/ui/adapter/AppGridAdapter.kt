/*
 * Binds a list of app entries into a grid of AppItemHolder cells and reports taps, long presses
 * and drag reorders back to its owner. The cell count is padded to a whole number of rows of four.
 * Each bound cell carries its app id as its view tag, and the click handlers read that tag back.
 * In edit mode each cell shows an operation badge from stateProvider, and outside it an unread
 * count, so stateProvider must be set before anything is bound. The ShortCutMore entry gets its
 * own fixed icon and new-app hint.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.ui.adapter.holder.AppItemHolder
import im.xinda.youdu.ui.helper.ItemTouchHelperAdapter
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.ui.widget.AppItemView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.ResourceUtils
import java.util.Collections

class AppGridAdapter(private val context: Context, var items: List<AppInfo>?, var editMode: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener, ItemTouchHelperAdapter {

    /**
     * Supplies per-app badge state at bind time: getOpType is asked only in edit mode and
     * getUnreadCount only outside it.
     */
    interface ItemStateProvider {
        fun getOpType(uid: String?): AppItemView.Type
        fun getUnreadCount(uid: String?): Int
    }

    var clickListener: OnItemSelectedListener? = null
    var stateProvider: ItemStateProvider? = null
    var longClickListener: StickerSelectListener? = null
    /**
     * Cell width in pixels, applied only when a holder is created and only if positive, so
     * changing it later does not resize holders that already exist.
     */
    var columnWidth = 0
    /**
     * When false, the new-app marker is never shown on ordinary apps.
     */
    var showNewTip = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = AppItemHolder.create(context)
        if (columnWidth > 0) {
            holder.appItemView.setWidthAndHeight(columnWidth)
        }
        return holder
    }

    override fun getItemCount(): Int {
        val count = items?.size ?: 0
        // Example: 6 items leave remain 2, so 8 cells are reported and the two extra cells bind as
        // hidden filler.
        var remain = count % 4//将itemCount 补齐为四的整数倍
        if (remain != 0) {
            remain = 4 - remain
        }

        return count + remain
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AppItemHolder) {
            return
        }

        val view = holder.appItemView
        val itemCount = items!!.size
        // Padding positions past the real list land here and are hidden, which keeps the grid rows
        // full without showing an app.
        if (position < 0 || itemCount <= position) {
            view.visibility = View.GONE
            return
        }

        val appInfo = items!![position]
        view.visibility = View.VISIBLE
        view.setTitle(appInfo.displayName)
        view.setItemBackground(if (editMode) R.color.none else R.drawable.selector_none_white)
        // The app id stored here is what onClick and onLongClick read back to identify the cell.
        view.tag = appInfo.appId
        if (editMode) {
            view.setOpImageView(stateProvider!!.getOpType(appInfo.appId))
        } else {
            view.setOpImageView(AppItemView.Type.None)
            view.setUnreadSize(stateProvider!!.getUnreadCount(appInfo.appId))
        }

        view.setOnClickListener(this)
        view.setOnLongClickListener(this)

        if (appInfo.appId == "ShortCutMore") {//应用为更多应用时特殊处理
            view.icon.setImageResource(R.drawable.a16000_075)
            val padding = AppUtils.dp2px(context, 5f)
            view.icon.setPadding(padding, padding, padding, padding)
            view.text.setTextColor(ResourceUtils.getColor(R.color.text_gary))

            // While the local cache reports new apps, this entry shows the new-added hint in place
            // of its title.
            if (AppRuntime.getInstance().modelManager.dataManager.localCache.hasNewApp()) {
                view.text.visibility = View.GONE
                view.newAddedTip.visibility = View.VISIBLE
            } else {
                view.text.visibility = View.VISIBLE
                view.newAddedTip.visibility = View.GONE
            }

            view.newAppIv.visibility = View.GONE//更多应用新应用标记隐藏

        } else {
            // Padding, text colour and visibility are reset here because a recycled holder may
            // previously have shown the ShortCutMore entry.
            view.icon.setPadding(0, 0, 0, 0)
            view.text.setTextColor(ResourceUtils.getColor(R.color.black))
            ImageLoader.getInstance().loadAppIcon(view.icon as ImageTarget, appInfo.appId)
            view.text.visibility = View.VISIBLE
            view.newAddedTip.visibility = View.GONE

            //为新应用增加标记
            val newAppList = AppRuntime.getInstance().modelManager.fileModel.appKeys
            if (showNewTip && newAppList.contains(appInfo.appId)) {
                view.newAppIv.visibility = View.VISIBLE
            } else {
                view.newAppIv.visibility = View.GONE
            }
        }
    }


    override fun onClick(v: View) {
        val uid = v.tag as String?
        if (uid != null) {
            clickListener?.onItemSelected(uid)
        }
    }

    override fun onLongClick(v: View): Boolean {
        val uid = v.tag as String?
        if (uid != null && !editMode) {
            longClickListener?.onSelectionChanged(uid)
        }
        // Returning false leaves the long press unconsumed.
        return false
    }

    /**
     * Moves an item by swapping it step by step with each neighbour, so the items in between shift
     * by one. Only edit mode and positions inside the real list, not padding cells, are accepted.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (editMode) {
            val itemCount = items!!.size
            if (fromPosition < 0 || itemCount <= fromPosition)//是否越界
                return false
            if (toPosition < 0 || items!!.size <= toPosition)
                return false


            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(items, i, i + 1)
                }
            } else if (fromPosition >= toPosition + 1) {
                // Example: moving from 5 to 2 swaps 5 and 4, then 4 and 3, then 3 and 2, and stops
                // once i reaches 2, so the item ends at index 2.
                var i = fromPosition
                while (true) {
                    i--
                    Collections.swap(items, i + 1, i)
                    if ((i + 1) == toPosition + 1) {
                        break
                    }
                }
            }
            // Also reached when both positions are equal: then nothing is swapped, but the move is
            // still reported and true is returned.
            notifyItemMoved(fromPosition, toPosition)//让adapter更新
            return true
        }
        return false
    }

    override fun onItemDismiss(position: Int) {

    }

}
