/*
 * Shows a chat's member list as one header row followed by one row per RecentSessionItem. Position
 * 0 always has view type 0 and becomes a GroupMemberHolder, and every later position is a
 * UserViewHolder bound to members[position - 1]. The collapsed flag hides all member rows and
 * switches the header icon. The context must be a ChatDetailActivity, because header binding and
 * every click cast it to that type and hand add, remove and expand to it.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.RecentSessionItem
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.activities.ChatDetailActivity
import im.xinda.youdu.ui.adapter.holder.GroupMemberHolder
import im.xinda.youdu.ui.adapter.holder.UserViewHolder
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.ResourceUtils

class GroupMemberAdapter(val context: Context, var members: List<RecentSessionItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    var collapsed = false

    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): RecyclerView.ViewHolder {
        if (itemViewType == 0) {
            return GroupMemberHolder.create(context, parent)
        } else {
            return UserViewHolder.create(context, parent)
        }
    }

    /**
     * The header is always counted: collapsed or null members gives 1, and 4 members while
     * expanded gives 5.
     */
    override fun getItemCount(): Int = (if (collapsed) 0 else (members?.size ?: 0)) + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GroupMemberHolder) {
            // Member and count rows show only when the activity allows it and the list is
            // expanded, and the remove button also needs adminIsMe.
            if ((context as ChatDetailActivity).canShowMemberLl() && !collapsed) {
                holder.memberRow.visibility = View.VISIBLE
                holder.memberCountRow.visibility =  View.VISIBLE
                holder.removeButton.visibility = if (context.adminIsMe()) View.VISIBLE else View.GONE
            } else {
                holder.memberRow.visibility = View.GONE
                holder.memberCountRow.visibility = View.GONE
            }

            holder.avatarView.setImageDrawable(ResourceUtils.getDrawable(if (collapsed) R.drawable.a12303_003 else R.drawable.a12303_003_1))
            holder.removeButton.setOnClickListener(this)
            holder.addButton.setOnClickListener(this)
            holder.expandRow.setOnClickListener(this)
        } else if (holder is UserViewHolder) {
            // Shift by one to skip the header row, so position 1 binds members[0].
            val session = members!![position - 1]
            holder.nameView.text = session.sessionId
            holder.assistantBadge.visibility = if (session.isPinned) View.VISIBLE else View.GONE


            val orgName = MessageHelper.getOrgName(session.sortTime)
            holder.deptView.text = if (StringUtils.isEmpty(orgName)) session.title else "[" + orgName + "] " + session.title
            ImageLoader.getInstance().loadUserAvatar(holder.avatarView, session.sortTime)
            // session is captured at bind time, so a tap opens the user of the item this row was
            // last bound to.
            holder.container.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    ActivityNavigator.openUserForResult(context, session.sortTime, 1, 0)
                }

            })

            if (UserInfo.isOtherEnt(session.sortTime)) {
                holder.suffixView.visibility = View.VISIBLE
                holder.suffixView.text = " · " + session.lastMessage

                // Leave room for the suffix; the width grows with the screen width
                var scaleFactor = (AppUtils.getScreenWidth(context) / 360 - 1)
                holder.nameView.maxWidth = AppUtils.dp2px(context, 160f + 15 * scaleFactor - if (session.isPinned) 30f else 0f)

            } else {
                // Without a suffix the name has no width cap, which also clears a cap left over on
                // a recycled row.
                holder.nameView.maxWidth = Integer.MAX_VALUE
                holder.suffixView.visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View?) {
        // Clicks are dispatched by view id, and clicks from any other view are ignored.
        when (v?.id) {
            R.id.group_member_add_imageview -> (context as ChatDetailActivity).onAddMember()
            R.id.group_member_remove_imageview -> (context as ChatDetailActivity).onRemoveMember()
            R.id.people_expand_rl -> (context as ChatDetailActivity).toggleMember()
        }
    }
}
