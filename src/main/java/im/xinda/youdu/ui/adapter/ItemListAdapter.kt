/*
 * Renders a sectioned RecyclerView list of settings-style rows. Each section either holds Item
 * objects bound here or hands its rows to an inner adapter taken from the section's group helper.
 * For those delegated sections, getChildViewType packs the section index and the inner adapter's
 * view type into one negative number, and createChildViewHolder decodes it so creation is routed
 * back to that inner adapter. Positive types map to the holders named in the companion object, and
 * bindChildViewHolder dispatches on the holder class to one bind method per row kind, each wiring
 * clicks to the single OnItemClickListener with the row's section and position. Switch rows keep
 * their last known checked state per section and position, so a rebind can tell a real change from
 * a redraw.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.items.AnnouncementItem
import im.xinda.youdu.ui.adapter.items.UserDepartmentItem
import im.xinda.youdu.ui.adapter.items.ListFileItem
import im.xinda.youdu.ui.adapter.items.ListLoginItem
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.adapter.items.ListHeadItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.base.Item
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.base.SectionedRecyclerAdapter
import im.xinda.youdu.ui.adapter.holder.AnnouncementHolder
import im.xinda.youdu.ui.adapter.holder.ExpandableHolder
import im.xinda.youdu.ui.adapter.holder.FileItemHolder
import im.xinda.youdu.ui.adapter.holder.GroupHeadHolder
import im.xinda.youdu.ui.adapter.holder.LoginViewHolder
import im.xinda.youdu.ui.adapter.holder.TextHolder
import im.xinda.youdu.ui.adapter.holder.UserDepartmentHolder
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.utils.ResourceUtils

class ItemListAdapter (context: Context, groups: List<ItemList>) : SectionedRecyclerAdapter(context, groups) {

    /**
     * Read inside each click lambda at click time, so a listener set after binding still receives
     * clicks from rows already on screen. While it is null, clicks are ignored.
     */
    private var listener: OnItemClickListener? = null

    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Last checked state seen for each switch row, keyed "section:position". Entries are written
     * on every bind and every switch click and are never removed.
     */
    private val openStates = HashMap<String, Boolean>()

    /**
     * One instance is registered on every inner adapter. Only the whole-data-set callback is
     * overridden, so that kind of change in any inner adapter re-renders all sections, while
     * range-level notifications fall through to the empty defaults.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            notifyDataSetChanged()
        }
    }

    // View types of sections backed by a group helper are encoded as -(section * 1000 + type + 1)
    private fun decodePosition(type: Int): Pair<Int, Int>? {
        // Positive values are the fixed row types and are left to the when in
        // createChildViewHolder. Example: -2006 gives t = 2006, section 2, and 2006 % 1000 - 1 =
        // 5, the inner adapter's own view type. A decoded section without a group helper also
        // yields null.
        if (type > 0) return null
        val t = -type
        val section = t / 1000
        val position = (t % 1000) - 1
        if (sections[section].hasGroupHelper()) {
            return Pair(section, position)
        }
        return null
    }

    /**
     * Inverse of decodePosition, where position is the inner adapter's view type rather than a row
     * index. Example: section 2, type 5 gives -(2000 + 5 + 1) = -2006. The +1 keeps section 0 with
     * type 0 from encoding to 0.
     */
    private fun encodePosition(section: Int, position: Int): Int {
        return -(section * 1000 + position + 1)
    }

    override fun createChildViewHolder(parent: RecyclerView, type: Int): RecyclerView.ViewHolder? {
        val p = decodePosition(type)
        if (p != null) {
            // The inner adapter receives its own view type, so it creates the same holder it would
            // create outside this list.
            return sections[p.first].getGroupHelper()?.getAdapter()?.onCreateViewHolder(parent, p.second)
        }

        return when (type) {
            VIEW_TYPE_TEXT -> ExpandableHolder.create(context, parent)
            VIEW_TYPE_MIDDLE_TEXT -> TextHolder.create(context, parent)
            VIEW_TYPE_HEAD -> GroupHeadHolder.create(context, parent)
            VIEW_TYPE_LOGIN -> LoginViewHolder.create(context, parent)
            VIEW_TYPE_USER_DEPARTMENT -> UserDepartmentHolder.create(context, parent)
            VIEW_TYPE_ANNOUNCEMENT -> AnnouncementHolder.create(context, parent)
            VIEW_TYPE_FILE -> FileItemHolder.create(context, parent)
            else -> null
        }
    }

    override fun bindChildViewHolder(holder: RecyclerView.ViewHolder, section: Int, position: Int) {
        if (sections[section].hasGroupHelper()) {
            val adapter = sections[section].getGroupHelper()?.getAdapter()
            // Delegated rows are bound entirely by the inner adapter, using the row's position
            // within the section.
            adapter?.onBindViewHolder(holder, position)
            // The observer is attached only while adapter.hasObservers() returns false, so
            // rebinding rows does not add it again.
            if (adapter != null && !adapter.hasObservers()) {
                adapter.registerAdapterDataObserver(dataObserver)
            }
            return
        }

        val item = sections[section].getItem(position)

        when (holder) {
            is ExpandableHolder -> bindExpandableHolder(holder, item, section, position)

            is TextHolder -> {
                holder.textView.text = item.tag
                // Middle-text rows take clicks on the text view itself rather than on a container.
                holder.textView.setOnClickListener {
                    if (listener != null) {
                        listener!!.onItemClick(it, section, position)
                    }
                }
            }

            is GroupHeadHolder -> bindListHeadHolder(holder, item, section, position)

            is LoginViewHolder -> bindLoginHolder(holder, item, section, position)

            is UserDepartmentHolder -> bindUserDepartmentHolder(holder, item, section, position)

            is AnnouncementHolder -> bindAnnouncementHolder(holder, item, section, position)

            is FileItemHolder -> bindFileHolder(holder, item, section, position)
        }
    }

    override fun getChildViewType(section: Int, position: Int): Int {
        if (sections[section].hasGroupHelper()) {
            // If the helper or its adapter is missing, type -1 is encoded instead.
            val type = sections[section].getGroupHelper()?.getAdapter()?.getItemViewType(position) ?: -1
            return encodePosition(section, type)
        } else {
            // Button and Text items share the expandable row layout, and bindExpandableHolder
            // tells them apart by class.
            return when (sections[section].getItem(position).type) {
                Item.Type.Head -> VIEW_TYPE_HEAD
                Item.Type.Login -> VIEW_TYPE_LOGIN
                Item.Type.MiddleText -> VIEW_TYPE_MIDDLE_TEXT
                Item.Type.UserDepartment -> VIEW_TYPE_USER_DEPARTMENT
                Item.Type.Announcement -> VIEW_TYPE_ANNOUNCEMENT
                Item.Type.File -> VIEW_TYPE_FILE
                Item.Type.Button, Item.Type.Text -> VIEW_TYPE_TEXT
            }
        }
    }

    private fun bindExpandableHolder(holder: ExpandableHolder, item: Item, section: Int, position: Int) {
        // Button items never get the row-wide click background or listener, even when clickable,
        // because the switch inside the row takes their clicks instead. isVisible picks a white or
        // a transparent background in both branches.
        if (item.isClickable && item !is ListButtonItem) {
            holder.main.setBackgroundResource(if (item.isVisible) {
                R.drawable.selector_white
            } else {
                R.drawable.selector_none_white
            })
            holder.main.isClickable = true
            holder.main.setOnClickListener {
                if (listener != null) {
                    listener!!.onItemClick(it, section, position)
                }
            }
        } else {
            holder.main.setBackgroundResource(if (item.isVisible) {
                R.color.white
            } else {
                R.color.none
            })
            // The arrow is hidden here for every non-clickable row, and for ListTextItem it is set
            // again further down.
            holder.arrowView.visibility = View.GONE
            holder.main.isClickable = false
        }

        // Disabled items are dimmed to 40% opacity on every child view, but the row stays
        // clickable if isClickable is set.
        for (i in 0 until holder.main.childCount) {
            val child = holder.main.getChildAt(i)
            child.alpha = if (item.isEnabled) 1f else 0.4f
        }

        // item.size is used as a drawable resource id for the leading icon, and zero or a negative
        // value hides the icon.
        if (item.size > 0) {
            holder.iconView.visibility = View.VISIBLE
            holder.iconView.setImageDrawable(ResourceUtils.getDrawable(item.size))
        } else {
            holder.iconView.visibility = View.GONE
        }

        holder.titleView.text = item.tag

        holder.tipView.visibility = if (item.isSelected) View.VISIBLE else View.GONE

        holder.badgeView.visibility = if (item.isExpanded) View.VISIBLE else View.GONE

        if (item is ListTextItem) {
            // A negative iconRes hides the arrow, 0 selects the default arrow drawable and a
            // positive value is used as the drawable itself. The arrow shows only for clickable
            // items.
            holder.arrowView.visibility = if (item.iconRes >= 0 && item.isClickable) {
                View.VISIBLE
            } else {
                View.GONE
            }
            if (holder.arrowView.visibility == View.VISIBLE) {
                holder.arrowView.setImageDrawable(ResourceUtils.getDrawable(if (item.iconRes == 0) {
                    R.drawable.a100_002
                } else {
                    item.iconRes
                }))
            }

            // The value slot is hidden only when there is neither a value nor a default text. An
            // empty value shows defaultText in grey, otherwise the value is drawn in valueColor.
            holder.valueView.visibility = if (item.value == "" && StringUtils.isEmpty(item.defaultText)) {
                View.GONE
            } else {
                View.VISIBLE
            }
            if (item.value == "") {
                holder.valueView.setTextColor(ResourceUtils.getColor(R.color.text_gary))
                holder.valueView.text = item.defaultText
            } else {
                holder.valueView.setTextColor(item.valueColor)
                holder.valueView.text = item.value
            }
            holder.valueView.gravity = if (item.isAlignEnd) {
                Gravity.END
            } else {
                Gravity.START
            }

            holder.toggleView.visibility = View.GONE
        } else if (item is ListButtonItem) {
            holder.valueView.visibility = View.GONE
            holder.toggleView.visibility = View.VISIBLE
            // The key is the place in the list, so a stored state belongs to whatever item is
            // bound at that section and position.
            val stateKey = "$section:$position"
            if (openStates[stateKey] != null) {
                // toggle() is used only when the item's checked state differs both from the state
                // stored for this slot and from what the switch currently shows; otherwise
                // isOpened is set directly. Example: stored false, item now true and switch
                // showing false goes through toggle(true), while a rebind with an unchanged item
                // just sets isOpened.
                if (openStates[stateKey]!! xor item.isChecked && holder.toggleView.isOpened xor item.isChecked) {
                    holder.toggleView.toggle(item.isChecked)
                } else {
                    holder.toggleView.isOpened = item.isChecked
                }
            } else {
                holder.toggleView.isOpened = item.isChecked
            }
            // Recorded after every bind, so the next bind of this slot compares against it.
            openStates[stateKey] = item.isChecked
            holder.toggleView.isClickable = item.isClickable
            if (item.isClickable) {
                // A click stores the switch's own isOpened, so a later rebind whose item agrees
                // with it counts as no change. When the item is not clickable only isClickable is
                // cleared, and no earlier listener is removed.
                holder.toggleView.setOnClickListener {
                    openStates[stateKey] = holder.toggleView.isOpened
                    if (listener != null) {
                        listener!!.onItemClick(it, section, position)
                    }
                }
            }
        }
    }

    private fun bindListHeadHolder(holder: GroupHeadHolder, item: Item, section: Int, position: Int) {
        // The cast throws if an item of type Head is not a ListHeadItem.
        val headItem = item as ListHeadItem
        if (item.isClickable) {
            holder.container.setBackgroundResource(R.drawable.selector_white)
            holder.goView.visibility = View.VISIBLE
            holder.container.isClickable = true
            holder.container.setOnClickListener {
                if (listener != null) {
                    listener!!.onItemClick(it, section, position)
                }
            }
        } else {
            holder.container.setBackgroundResource(R.color.white)
            holder.goView.visibility = View.GONE
            holder.container.isClickable = false
        }
        holder.tagView.text = item.tag
        ImageLoader.getInstance().loadUserAvatar(holder.headView, headItem.userId)
        // The avatar reports its own click with the same section and position, so the listener
        // must look at the clicked view to tell the avatar from the row.
        holder.headView.setOnClickListener {
            if (listener != null) {
                listener!!.onItemClick(it, section, position)
            }
        }
    }

    private fun bindLoginHolder(holder: LoginViewHolder, item: Item, section: Int, position: Int) {
        val headItem = item as ListLoginItem
        // A clickable login row takes clicks on the whole container and turns off the avatar's own
        // clicks. Otherwise only the avatar is clickable.
        if (item.isClickable) {
            holder.container.setBackgroundResource(R.drawable.selector_white)
            holder.goView.visibility = View.VISIBLE
            holder.container.isClickable = true
            holder.headView.isClickable = false
            holder.container.setOnClickListener {
                if (listener != null) {
                    listener!!.onItemClick(it, section, position)
                }
            }
        } else {
            holder.container.setBackgroundResource(R.color.white)
            holder.goView.visibility = View.GONE
            holder.container.isClickable = false
            holder.headView.isClickable = true
            holder.headView.setOnClickListener {
                if (listener != null) {
                    listener!!.onItemClick(it, section, position)
                }
            }
        }
        holder.nameView.text = MessageHelper.getNameOfGid(headItem.userId)
        // Online users show the connection status text, and others show the organisation name
        // looked up by userId.
        holder.stateView.text = if (headItem.isOnline) {
            MessageHelper.getConnectionStatusText()
        } else {
            MessageHelper.getOrgName(headItem.userId)
        }
        ImageLoader.getInstance().loadUserAvatar(holder.headView, headItem.userId)
    }

    private fun bindUserDepartmentHolder(holder: UserDepartmentHolder, item: Item, section: Int, position: Int) {
        val d = item as UserDepartmentItem
        holder.titleView.text = ResourceUtils.getString(R.string.departments)
        // isLeftAligned sets the gravity of title and subtitle together. The subtitle collapses
        // when it is null or empty, while titleView only turns invisible and keeps its space.
        holder.leftView.gravity = if (d.isLeftAligned) { Gravity.START } else { Gravity.END }
        holder.leftView.text = d.title
        holder.subView.gravity = if (d.isLeftAligned) { Gravity.START } else { Gravity.END }
        holder.subView.text = d.subtitle
        holder.subView.visibility = if (d.subtitle.isNullOrEmpty()) { View.GONE } else { View.VISIBLE }
        holder.titleView.visibility = if (d.showIndicator) { View.VISIBLE } else { View.INVISIBLE }
        holder.actionView.visibility = if (item.isClickable) { View.VISIBLE } else { View.GONE }
        if (item.isClickable) {
            holder.container.setBackgroundResource(if (item.isVisible) { R.drawable.selector_white } else { R.drawable.selector_none_white })
            holder.container.isClickable = true
            holder.container.setOnClickListener {
                if (listener != null) {
                    listener!!.onItemClick(it, section, position)
                }
            }
        } else {
            holder.container.setBackgroundResource(if (item.isVisible) { R.color.white } else { R.color.none })
            holder.container.isClickable = false
        }
    }

    private fun bindAnnouncementHolder(holder: AnnouncementHolder, item: Item, section: Int, position: Int) {
        val a = item as AnnouncementItem

        holder.titleView.text = item.tag
        // Content and title each collapse when StringUtils.isEmpty reports them empty, but their
        // text is assigned either way.
        holder.contentView.visibility = if (StringUtils.isEmpty(a.content)) {
            View.GONE
        } else {
            View.VISIBLE
        }
        holder.contentView.text = a.content

        holder.extraView.visibility = if (StringUtils.isEmpty(a.title)) {
            View.GONE
        } else {
            View.VISIBLE
        }
        holder.extraView.text = a.title

        holder.actionView.visibility = if (item.isClickable) { View.VISIBLE } else { View.GONE }
        holder.container.isClickable = item.isClickable
        if (item.isClickable) {
            holder.container.setBackgroundResource(R.drawable.selector_white)
            holder.container.setOnClickListener {
                if (listener != null) {
                    listener!!.onItemClick(it, section, position)
                }
            }
        } else {
            holder.container.setBackgroundResource(R.color.white)
        }
    }

    private fun bindFileHolder(holder: FileItemHolder, item: Item, section: Int, position: Int) {
        val f = item as ListFileItem

        // item.size again serves as the icon's drawable resource id.
        holder.fileNameView.text = item.tag
        holder.fileSizeView.text = f.sizeText
        holder.fileIconView.setImageDrawable(ResourceUtils.getDrawable(item.size))

        // Only the delete control reports clicks. Clearing its listener when the item is not
        // clickable keeps a recycled holder from carrying an earlier row's listener.
        if (item.isClickable) {
            holder.deleteView.setOnClickListener {
                if (listener != null) {
                    listener!!.onItemClick(it, section, position)
                }
            }
        } else {
            holder.deleteView.setOnClickListener(null)
        }
    }

    companion object {
        /**
         * These are positive fixed row types. Delegated sections use the negative encoding from
         * encodePosition instead, so the two ranges stay apart for non-negative inner types.
         */
        private const val VIEW_TYPE_TEXT = 1
        private const val VIEW_TYPE_HEAD = 2
        private const val VIEW_TYPE_LOGIN = 3
        private const val VIEW_TYPE_MIDDLE_TEXT = 4
        private const val VIEW_TYPE_USER_DEPARTMENT = 5
        private const val VIEW_TYPE_ANNOUNCEMENT = 6
        private const val VIEW_TYPE_FILE = 7
    }
}
