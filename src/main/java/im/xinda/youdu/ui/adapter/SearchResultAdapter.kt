/*
 * Turns a flat list of SearchResult entries into a RecyclerView of section headers, "more"
 * footers, dividers and result rows for users, sessions, apps, departments, grouped message
 * history and single messages. getItemViewType maps each entry's class to a view type,
 * onCreateViewHolder builds the holder for that type, and onBindViewHolder checks the class again
 * to fill the holder. The adapter is its own click listener. Footers open a search limited to
 * their scope with the current keyword, and rows either toggle selection through the SelectHelper
 * in select mode or open the matching screen. setItems, setKeyword and enableSelection only store
 * values and never notify, so callers must refresh the list themselves.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.search.AppItem
import im.xinda.youdu.datastructure.search.ChatItem
import im.xinda.youdu.datastructure.search.DepartmentItem
import im.xinda.youdu.datastructure.search.DividerItem
import im.xinda.youdu.datastructure.search.FooterItem
import im.xinda.youdu.datastructure.search.HeaderItem
import im.xinda.youdu.datastructure.search.HistoryGroup
import im.xinda.youdu.datastructure.search.SearchResult
import im.xinda.youdu.datastructure.search.SessionItem
import im.xinda.youdu.datastructure.search.UserItem
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.MatchResultInfo
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.adapter.holder.SearchFooterHolder
import im.xinda.youdu.ui.adapter.holder.SearchHeaderHolder
import im.xinda.youdu.ui.adapter.holder.SearchItemHolder
import im.xinda.youdu.ui.adapter.holder.SearchNoIndexHolder
import im.xinda.youdu.ui.helper.SelectHelper
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.ui.widget.SearchFooterView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.ResourceUtils

/**
 * items may be null, and then getItemCount returns 0, so the two methods that read items with !!
 * are not reached for a null list.
 */
class SearchResultAdapter(private val context: Context, private var items: List<SearchResult>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    private var selectMode: Boolean = false
    private var selectHelper: SelectHelper<SearchResult>? = null
    /**
     * Used only when a click navigates: footer searches and multi-message history groups.
     * Highlighting in rows uses each entry's own matchInfo.keyword instead.
     */
    private var keyword = ""

    fun setItems(items: List<SearchResult>?) {
        this.items = items
    }

    fun setKeyword(keyword: String) {
        this.keyword = keyword
    }

    /**
     * The helper is kept even when selectMode is false, so checkbox icons are still set but stay
     * hidden.
     */
    fun enableSelection(selectMode: Boolean, selectFileHelper: SelectHelper<SearchResult>) {
        this.selectMode = selectMode
        this.selectHelper = selectFileHelper
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // index is the SearchResult itself, not a number. The holder casts below rely on
        // getItemViewType having picked a matching holder for the same class.
        val index = items!![position]
        if (index is HeaderItem) {
            val headerHolder = holder as SearchHeaderHolder
            headerHolder.headerView.setTitle(index.title)
            headerHolder.headerView.setIcon(ResourceUtils.getDrawable(index.icon))
        } else if (index is FooterItem) {
            val footerHolder = holder as SearchFooterHolder
            footerHolder.footerView.tag = index.resultType
            footerHolder.footerView.setOnClickListener(this)
        } else if (index is DividerItem) {
            // Dividers have nothing to bind.
        } else {
            // Every row type other than header, footer and divider shares SearchItemHolder, which
            // matches the default branch of onCreateViewHolder.
            val itemHolder = holder as SearchItemHolder

            itemHolder.checkBox.visibility = if (selectMode) View.VISIBLE else View.GONE
            selectHelper?.let {
                itemHolder.checkBox.setImageResource(getCheckboxIcon(selectHelper!!.contain(index)))
            }

            // Holders are recycled, so views that only some row types use are reset here.
            // interView is left alone for sessions because updateNameWidth sets it either way, and
            // contentView is shown again only by the branches that fill it.
            val sessionItem = index is SessionItem
            if (!sessionItem) itemHolder.interView.visibility = View.GONE
            itemHolder.contentView.visibility = View.GONE
            itemHolder.main.setOnClickListener(this)
            // The item itself is the tag, and onClick casts it back to SearchResult.
            itemHolder.main.tag = index

            if (index is UserItem) {
                ImageLoader.getInstance().loadUserAvatar(itemHolder.headPortrait as ImageTarget, index.user.gid)
                // If the name itself matched, it is highlighted in the title. Otherwise the match
                // was in another field, so the plain name becomes the title and a label line is
                // shown, e.g. account text "abc" gives the account string + ": abc".
                if (index.matchInfo.hasMatch) {
                    itemHolder.titleView.text = MessageHelper.highlightMatch(index.name, index.status, index.matchInfo)
                } else {
                    itemHolder.titleView.text = index.name
                    val title = getMatchLabel(index.matchInfo)
                    itemHolder.contentView.text = MessageHelper.highlightMatch(title, index.status, index.matchInfo)
                    itemHolder.contentView.visibility = View.VISIBLE
                }
            } else if (sessionItem) {
                index as SessionItem
                ImageLoader.getInstance().loadSessionAvatar(itemHolder.headPortrait as ImageTarget, index.session.sessionId)

                // For a match on a member, the title is the session title and the content line
                // shows the fs_contain string formatted with the matched name. Any other match
                // highlights the keyword inside the matched text in the title.
                if (index.matchInfo.type == MatchResultInfo.Type.Member) {
                    itemHolder.titleView.text = MessageHelper.buildSessionTitle(index.session)
                    val title = ResourceUtils.getString(R.string.fs_contain, index.name)
                    itemHolder.contentView.text = MessageHelper.highlightMatch(title, index.status, index.matchInfo)
                    itemHolder.contentView.visibility = View.VISIBLE
                } else {
                    itemHolder.titleView.text = MessageHelper.highlightKeyword(context, index.matchInfo.keyword, index.matchInfo.text)
                }
                updateNameWidth(itemHolder, index.session.isTenOrElevenType)
            } else if (index is AppItem) {
                itemHolder.titleView.text = MessageHelper.highlightKeyword(context, index.matchInfo.keyword, index.matchInfo.text)
                ImageLoader.getInstance().loadAppIcon(itemHolder.headPortrait as ImageTarget, index.appInfo.appId)
            } else if (index is DepartmentItem) {
                itemHolder.headPortrait.setImageDrawable(ResourceUtils.getDrawable(R.drawable.list_department))
                itemHolder.titleView.text = MessageHelper.highlightKeyword(context, index.matchInfo.keyword, index.matchInfo.text)
            } else if (index is HistoryGroup) {
                itemHolder.contentView.text = index.summary
                itemHolder.titleView.text = MessageHelper.getSessionNameById(index.name)
                ImageLoader.getInstance().loadSessionAvatar(itemHolder.headPortrait as ImageTarget, index.name)
                val sessionInfo = AppRuntime.modelManager.sessionModel.findSession(index.name)
                updateNameWidth(itemHolder, sessionInfo.isTenOrElevenType)
                itemHolder.contentView.visibility = View.VISIBLE
            } else if (index is ChatItem) {
                ImageLoader.getInstance().loadUserAvatar(itemHolder.headPortrait as ImageTarget, index.item.sender)
                updateNameWidth(itemHolder, UserInfo.isOtherEnt(index.item.sender))
                itemHolder.contentView.visibility = View.VISIBLE
                // If the name matched, the highlighted name with count is the title and item.key
                // is the content. Otherwise the sender's display name is the title and the keyword
                // is highlighted in the matched text below.
                if (index.matchInfo.hasMatch) {
                    itemHolder.titleView.text = MessageHelper.highlightMatch(index.name, index.count, index.matchInfo)
                    itemHolder.contentView.text = index.item.key
                } else {
                    val userModel = AppRuntime.modelManager.orgModel
                    val userInfo = userModel.getUser(index.item.sender)
                    itemHolder.titleView.text = MessageHelper.getDisplayName(userInfo)
                    itemHolder.contentView.text = MessageHelper.highlightKeyword(context, index.matchInfo.keyword, index.matchInfo.text)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_TITLE) return SearchHeaderHolder.create(context, parent)
        else if (viewType == TYPE_FOOTER) return SearchFooterHolder.create(context, parent)
        else if (viewType == TYPE_DIVIDER) return SearchNoIndexHolder.create(context, parent)
        return SearchItemHolder.create(context, parent)
    }

    /**
     * Classes that match none of these checks fall back to TYPE_TITLE.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items!![position]
        if (item is HeaderItem) return TYPE_TITLE
        if (item is FooterItem) return TYPE_FOOTER
        if (item is UserItem) return TYPE_USER
        if (item is SessionItem) return TYPE_SESSION
        if (item is AppItem) return TYPE_APP
        if (item is DepartmentItem) return TYPE_DEPARTMENT
        if (item is HistoryGroup) return TYPE_CHAT_GROUP
        if (item is ChatItem) return TYPE_MESSAGE
        if (item is DividerItem) return TYPE_DIVIDER
        return TYPE_TITLE
    }

    override fun onClick(v: View) {
        // Footers must be handled first because their tag is a String, not a SearchResult.
        if (v is SearchFooterView) {
            // The tag is the resultType set in onBindViewHolder and is passed as the search scope.
            val scope = v.tag as String
            ActivityNavigator.openSearchWithKey(context, scope, keyword)
            return
        }

        val item = v.tag as SearchResult
        // In select mode a click never navigates. Selected removes, No adds, and Fix or a missing
        // helper changes nothing. The whole list redraws only when the helper reports a change.
        var needRefresh = false
        when {
            selectMode -> {
                val type = selectHelper?.contain(item)
                when (type) {
                    SelectHelper.Type.Selected -> needRefresh = selectHelper?.onRemove(item) == true
                    SelectHelper.Type.No -> needRefresh = selectHelper?.onSelect(item) == true
                    else -> {}
                }
                if (needRefresh) notifyDataSetChanged()
            }
            item is UserItem -> ActivityNavigator.openUserForResult(context, item.gid, 3, 0L)
            item is SessionItem -> ActivityNavigator.gotoSession(context, item.session.sessionId)
            item is AppItem -> ActivityNavigator.openApp(context, item.appInfo)
            item is DepartmentItem -> ActivityNavigator.openDept(context, 0, item.dept.deptId)
            item is HistoryGroup -> {
                // A group with one message opens the chat at that message. Larger groups open the
                // session's message list filtered by the adapter keyword.
                if (item.isSingle) {
                    val message = item.items[0]
                    ActivityNavigator.openChatAtMessage(context, message.sessionId, message.msgId)
                } else {
                    ActivityNavigator.openSessionMessages(context, keyword, item.name)
                }
            }
            item is ChatItem -> {
                val messageIndex = item.item
                val messageModel = AppRuntime.modelManager.messageModel
                // If the message can no longer be found, the click does nothing. Otherwise the
                // chat message is marked not uploaded and given the collect time as ackTime before
                // the detail screen opens.
                val message = messageModel.getMessage(messageIndex.sessionId, messageIndex.msgId) ?: return
                val chatMsg = MessageHelper.toChatMessage(message)
                chatMsg.setUploaded(false)
                chatMsg.ackTime = messageIndex.collectTime
                ActivityNavigator.openCollectDetailForResult(context, chatMsg, 1)
            }
        }
    }

    /**
     * Shows interView and caps the title at the screen width minus the px value of 120dp. For
     * example, if dp2px gives 360 on a 1080px-wide screen, titles stop at 720px. Without the tag,
     * the title may use the full screen width.
     */
    private fun updateNameWidth(itemHolder: SearchItemHolder, interTag: Boolean) {
        itemHolder.interView.visibility = if (interTag) View.VISIBLE else View.GONE
        val maxWidth = AppUtils.getScreenWidth(context) - AppUtils.dp2px(context, if (interTag) 120f else 0f)
        itemHolder.titleView.maxWidth = maxWidth
    }

    /**
     * Account, Mobile and Phone matches get their own label string, and every other type is
     * labelled as a name.
     */
    private fun getMatchLabel(result: MatchResultInfo): String {
        val type: String
        when (result.type) {
            MatchResultInfo.Type.Account -> type = ResourceUtils.getString(R.string.account)
            MatchResultInfo.Type.Mobile -> type = ResourceUtils.getString(R.string.phone_num)
            MatchResultInfo.Type.Phone -> type = ResourceUtils.getString(R.string.landline)
            else -> type = ResourceUtils.getString(R.string.name_str)
        }
        return type + ": " + result.text
    }

    /**
     * Fix shows the banned checkbox, Selected the checked one, and any other state the plain one.
     */
    private fun getCheckboxIcon(type: SelectHelper.Type): Int {
        when (type) {
            SelectHelper.Type.Selected -> return R.drawable.checkbox_click
            SelectHelper.Type.Fix -> return R.drawable.checkbox_ban
            else -> return R.drawable.checkbox
        }
    }

    companion object {

        /**
         * Every constant here has a distinct value, so each row class maps to its own holder
         * choice.
         */
        private val TYPE_TITLE = 0
        private val TYPE_FOOTER = 1
        private val TYPE_USER = 2
        private val TYPE_SESSION = 3
        private val TYPE_APP = 4
        private val TYPE_DEPARTMENT = 5
        private val TYPE_CHAT_GROUP = 6
        private val TYPE_MESSAGE = 7
        private val TYPE_DIVIDER = 8
    }
}
