/*
 * Keeps two click listeners that callers set, then bindItem fills avatar, name and department for
 * a gid and decides per view whether a listener applies. The listeners are read only inside
 * bindItem, so they have to be set before it; a listener set afterwards takes effect at the next
 * bind.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.items.HeadItem
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.HeadPortraitView

/**
 * The profile head shown above a list: avatar, name and department. A clickable item sends clicks
 * on the whole head to the click listener, an editable one also clicks on the department line.
 */
class HeadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        fun create(context: Context): HeadViewHolder {
            // Inflated with a null parent, so the view is attached nowhere and the layout's root
            // params are not applied.
            val itemView = LayoutInflater.from(context).inflate(R.layout.profile_head_view, null)
            return HeadViewHolder(itemView)
        }
    }

    val container = view.findViewById(R.id.profile_head_main_cl) as RelativeLayout
    val headView = view.findViewById(R.id.profile_head_imageview) as HeadPortraitView
    val nameView = view.findViewById(R.id.profile_head_name_textview) as TextView
    val infoView = view.findViewById(R.id.profile_head_info_textview) as TextView

    private var clickListener: View.OnClickListener? = null
    private var headClickListener: View.OnClickListener? = null

    fun setOnClickListener(listener: View.OnClickListener?) {
        clickListener = listener
    }

    fun setOnHeadClickListener(listener: View.OnClickListener?) {
        headClickListener = listener
    }

    fun bindItem(item: HeadItem) {
        ImageLoader.getInstance().loadUserAvatar(headView, item.gid)
        nameView.text = MessageHelper.getNameOfGid(item.gid)
        infoView.text = MessageHelper.getUserDeptName(item.gid)
        container.setOnClickListener(if (item.isClickable) clickListener else null)
        // Set explicitly because setOnClickListener(null) does not clear clickable, which a
        // listener from a previous bind may have switched on.
        container.isClickable = item.isClickable
        infoView.setOnClickListener(if (item.isEditable()) clickListener else null)
        infoView.isClickable = item.isEditable()
        // An own head listener wins; otherwise the avatar follows the item. Example: clickable
        // false with no head listener leaves the avatar with no listener while an editable item's
        // department line still fires clickListener.
        headView.setOnClickListener(headClickListener ?: if (item.isClickable) clickListener else null)
    }
}
