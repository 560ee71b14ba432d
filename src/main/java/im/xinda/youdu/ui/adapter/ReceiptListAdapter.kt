/*
 * Shows RecentSessionItem entries as user rows, followed by an optional ButtonItem footer row.
 * getItemCount and getItemViewType both rely on hasFooter, so the footer takes the last position
 * only when it is non-null and the list is not empty. onCreateViewHolder turns type 1 into a
 * FooterViewHolder and any other type into a UserViewHolder.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.RecentSessionItem
import im.xinda.youdu.ui.activities.ReceiptStatusActivity
import im.xinda.youdu.ui.adapter.model.ButtonItem
import im.xinda.youdu.ui.adapter.holder.FooterViewHolder
import im.xinda.youdu.ui.adapter.holder.UserViewHolder
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.utils.AppUtils

class ReceiptListAdapter(
    val context: Context,
    private var items: List<RecentSessionItem>?, 
    val footer: ButtonItem?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**
     * Only replaces the reference; the caller has to notify the adapter before RecyclerView reads
     * the new count and rows.
     */
    fun setItems(items: List<RecentSessionItem>?) {
        this.items = items
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserViewHolder) {
            val item = items!![position]
            holder.nameView.setText(item.sessionId)
            holder.deptView.visibility = View.GONE
            holder.jobView.visibility = View.GONE
            // The item's sortTime is the value passed to the avatar loader, the navigator and
            // isOtherEnt.
            ImageLoader.getInstance().loadUserAvatar(holder.avatarView, item.sortTime)
            holder.container.setOnClickListener {
                ActivityNavigator.openUserForResult(context, item.sortTime, ReceiptStatusActivity.defaultMsgId(), 0)
            }
            
            // Both branches set maxWidth and suffix visibility because recycled holders keep
            // whatever an earlier row set.
            if (UserInfo.isOtherEnt(item.sortTime)) {
                holder.suffixView.visibility = View.VISIBLE
                holder.suffixView.text = " · " + item.lastMessage
                // 计算最大允许的Name长度
                val width = AppUtils.getScreenWidth(context)
                // Example: a width of 1080 gives (3 - 1) * 15 + 160 = 190 for an unpinned item, or
                // 160 when pinned, before dp2px converts it to pixels.
                val maxLength = (width/360 - 1) * 15 + (if (item.isPinned) 130f else 160f)
                holder.nameView.maxWidth = AppUtils.dp2px(context, maxLength)
            } else {
                holder.nameView.maxWidth = Integer.MAX_VALUE
                holder.suffixView.visibility = View.GONE
            }
        } else if (holder is FooterViewHolder) {
            // footer is non-null here, because view type 1, and so a FooterViewHolder, only arises
            // when hasFooter holds.
            holder.bind(footer!!)
            if (footer.hasClickListener()) {
                holder.container.setOnClickListener {
                    // The listener is read when the click happens, not when the row is bound.
                    val listener = footer.clickListener
                    listener?.onClick(it)
                }
            } else {
                holder.container.setOnClickListener(null)
            }
        }
    }
    
    override fun getItemViewType(position: Int): Int {
        // Example: with 4 items and a footer, the count is 5 and position 4 is type 1.
        return if (hasFooter() && position == itemCount - 1) 1 else 0
    }
    
    override fun getItemCount(): Int {
        return (items?.size ?: 0) + (if (hasFooter()) 1 else 0)
    }
    
    private fun hasFooter(): Boolean {
        return footer != null && (items?.size ?: 0) > 0
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType != 1) UserViewHolder.create(context, parent) else FooterViewHolder.create(context, parent)
    }
}
