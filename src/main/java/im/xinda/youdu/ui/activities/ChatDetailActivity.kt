/*
 * Shows and edits the settings of one chat session as a sectioned list. `handleIntent` loads the
 * session and its flags, then `loadDataAndBindListeners` builds the sections in `groups`, which
 * `ItemListAdapter` renders and whose click handler routes each row by section and index.
 * `loadMembers` runs later on a background executor and posts the results to `bindChatMemberView`
 * on the main executor, which rebuilds the list and the title. Notification handlers re-read
 * `sessionInfo` when the server reports changes and refresh the list. `onActivityResult` finishes
 * the flows started on selector screens, using the request codes in the companion object.
 */
package im.xinda.youdu.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.View
import com.alibaba.fastjson.JSONArray
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.Announcement
import im.xinda.youdu.item.RecentSessionItem
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.service.SessionSyncService
import im.xinda.youdu.ui.adapter.GroupMemberAdapter
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.items.AnnouncementItem
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.InputDialog
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.widget.SwitchView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.EmojiUtil
import java.util.ArrayList
import java.util.Collections

class ChatDetailActivity : BaseActivity() {

    /**
     * Bound in `findViewsId` and given its adapter and layout manager in
     * `loadDataAndBindListeners`.
     */
    lateinit var recyclerView: RecyclerView

    /**
     * The app-wide silent mode, read once in `handleIntent` and used only to choose the title
     * icons.
     */
    private var isGlobalMuted = false
    /**
     * Whether the session is starred. The switch sets it at once, and `onRemoveSessionResult`
     * rolls it back if the server rejects the change.
     */
    private var isFreq = false
    /**
     * Per-session mute state. It changes before the server confirms and is reverted in the mute
     * callback on failure.
     */
    private var isMuted = false
    private var isSticky = false
    /**
     * From right bit 2 of the session; `canShowMemberLl` uses it for non-admins.
     */
    private var canAddMember = false
    /**
     * From right bit 4 of the session; it decides whether the exit-group section is added.
     */
    private var canExitGroup = false
    /**
     * From right bit 1 of the session; together with `adminIsMe` it enables the group-name row.
     */
    private var canEditName = false
    /**
     * True only for a group chat whose initiator is the current user, as computed in `initTag`.
     */
    private var adminIsMe = false
    /**
     * Starts true, so the first build shows the management row. `loadMembers` then sets it to
     * whether the initiator is among the listed members; when false, the row becomes "apply to be
     * an admin".
     */
    private var existManager = true

    /**
     * Assigned in `handleIntent` only when the intent carries a session id, so `onDestroy` must
     * check `isInitialized`.
     */
    lateinit var sessionInfo: SessionInfo

    /**
     * Stays empty until `bindChatMemberView` fills it, so a title update before the members load
     * shows only the mute icons.
     */
    private var titleText = ""

    /**
     * Cached in `loadMembers` and reused by `onUserDetail`, so late detail updates also leave
     * positions blank.
     */
    private var hidePosition = false

    /**
     * Kept so that `onPause` can hide its keyboard.
     */
    private var renameDialog: InputDialog? = null

    var adapter: ItemListAdapter? = null

    /**
     * The list sections in display order. Click handling and the notification handlers address
     * rows by their section index, so the order in `initToolbarViews` must stay in step with them.
     */
    var groups: MutableList<ItemList> = mutableListOf()

    var context: ChatDetailActivity = this@ChatDetailActivity

    /**
     * Supplies the rows of the member section through the group helper built in
     * `initToolbarViews`.
     */
    var chatMemberAdapter: GroupMemberAdapter? = null

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {
        setting.title = getString(R.string.group_detail)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    /**
     * Returns true when the intent has no session id or the id matches no known session, and false
     * once the session and its flags are loaded.
     */
    override fun handleIntent(intent: Intent?): Boolean {
        val sessionId = intent?.getStringExtra("sessionId") ?: ""
        if (sessionId.isEmpty()) {
            return true
        }
        // A missing session becomes a blank `SessionInfo`, and the id check below then rejects it.
        sessionInfo = AppRuntime.getModelManager().sessionModel.findSession(sessionId)?:SessionInfo()

        if (sessionInfo.sessionId.isEmpty()) {
            return true
        }

        isGlobalMuted = AppRuntime.getModelManager().cacheModel.isSilentMode
        isFreq = MessageHelper.isStarredSession(sessionInfo.sessionId)
        isMuted = AppRuntime.getModelManager().cacheModel.isSessionMuted(sessionId)
        isSticky = AppRuntime.getModelManager().fileModel.isSticky(sessionId)
        return false
    }

    /**
     * `initTag` must run before `initToolbarViews` because the rows depend on the rights flags. On
     * this first build `adapter` is still null, so its refresh inside `initToolbarViews` is
     * skipped.
     */
    override fun loadDataAndBindListeners() {
        initTag()
        initToolbarViews()
        chatMemberAdapter = GroupMemberAdapter(this@ChatDetailActivity, null)
        adapter = ItemListAdapter(this@ChatDetailActivity, groups)
        adapter?.setListener(object: OnItemClickListener {

            // Section 0 is dispatched by the row's tag, which is the localized label text, so the
            // labels here must match those used in `initToolbarViews`.
            override fun onItemClick(view: View, section: Int, index: Int) {
                if (section == 0) {
                    val item = groups[section].getItem(index)
                    val tag = item.tag
                    when (tag) {
                        getString(R.string.group_name) -> {
                            showRenameDialog(sessionInfo.title)
                        }
                        getString(R.string.common_groups) -> {
                            if(!AppRuntime.getModelManager().cacheModel.isServerSupported){
                                showAlterDialog(getString(R.string.server_too_old_please_contact_admin_to_upgrade))
                                return
                            }
                            // The switch has already flipped when the click arrives, so the row
                            // item and the flag copy the view's new state.
                            val isChecked = (view as SwitchView).isOpened
                            groups[section].getListButtonItem(index).isChecked = isChecked
                            isFreq = isChecked
                            // The server's answer comes back later as an
                            // ADD/REMOVE_FREQ_SESSION_RESULT notification, which
                            // `onRemoveSessionResult` handles.
                            if (isFreq) {
                                AppRuntime.getModelManager().fileModel.addFreqSession(sessionInfo.sessionId)
                            } else {
                                AppRuntime.getModelManager().fileModel.removeFreqSession(sessionInfo.sessionId)
                            }
                        }
                        getString(R.string.msg_mute) -> {
                            val isChecked = (view as SwitchView).isOpened
                            groups[section].getListButtonItem(index).isChecked = isChecked
                            isMuted = isChecked
                            // The title icon changes at once, before the server confirms the
                            // change.
                            updateTitle()
                            // The section index is captured for use inside the asynchronous
                            // callback.
                            val p = section
                            AppRuntime.getModelManager().cacheModel.setSessionMuted(sessionInfo.sessionId, isMuted, object : Callback<Pair<Boolean, Boolean>> {
                                override fun onResult(result: Pair<Boolean, Boolean>) {
                                    // On failure `result.second` is the state that was requested,
                                    // so the flag is set to its opposite. For example, a failed
                                    // attempt to turn mute on gives second = true, so `isMuted`
                                    // becomes false again and the switch and title are redrawn.
                                    if (!result.first) {
                                        showHint(getString(R.string.fs_please_check_network, if (result.second) getString(R.string.fail_to_turn_on_mute_notificaiton) else getString(R.string.fail_to_turn_off_mute_notification)), false)
                                        isMuted = !result.second
                                        groups[p].getListButtonItem(index).isChecked = isMuted
                                        adapter?.notifyDataSetChanged()
                                        updateTitle()
                                    }
                                }
                            })
                        }
                        getString(R.string.sticky_session) -> {
                            val isChecked = (view as SwitchView).isOpened
                            groups[section].getListButtonItem(index).isChecked = isChecked
                            isSticky = isChecked
                            AppRuntime.getModelManager().fileModel.setSticky(sessionInfo.sessionId, isSticky, 0L)
                        }
                        getString(R.string.group_management) -> {
                            ActivityNavigator.openGroupManagement(context, sessionInfo.sessionId)
                        }
                        getString(R.string.apply_to_be_an_admin) -> {
                            showConfirmDialog(getString(R.string.confirm_to_be_an_admin), object : ButtonClickListener {
                                override fun onClick(buttonName: String) {
                                    if (buttonName == getString(R.string.determine)) {
                                        applySessionAdmin()
                                    }
                                }
                            }, getString(R.string.determine), getString(R.string.cancel))
                        }
                        else -> {
                        }
                    }
                    return
                }
                // In a group chat section 1 holds the single announcement row. Existing content
                // opens the viewer. Empty content gives non-admins only a hint, and admins go
                // straight to the editor.
                if (sessionInfo.isGroupChat && section == 1) {
                    val item = groups[section].getItem(index)
                    val info = item as AnnouncementItem
                    val content = info.content
                    if (content != null && content.isNotEmpty()) {
                        ActivityNavigator.openAnnouncement(context, sessionInfo.sessionId, adminIsMe)
                    } else if (!adminIsMe) {
                        showAlterDialog(getString(R.string.edit_announcement_but_not_admin_tip))
                    } else {
                        ActivityNavigator.openAnnouncementModify(context, sessionInfo.sessionId, info.title, info.content)
                    }
                    return
                }
                // This handler does not return here, but the offset check below still runs.
                if (sessionInfo.isGroup && section == 2) {
                    ActivityNavigator.openSessionSpaceFiles(context, sessionInfo.sessionId)
                }
                // The optional announcement and session space groups shift the later sections
                var offset = if (sessionInfo.isGroupChat) 1 else 0
                offset += if (sessionInfo.isGroup) 1 else 0
                // Example: a session that is both a group chat and a group has offset 2, so the
                // search section at index 3 gives 1, clear history at 5 gives 3, and exit at 6
                // gives 4. The member section, at offset + 2, has no click case here.
                if(section - offset == 1){
                    // Row 0 is the content search, which returns through `SEARCH_AT`. Row 1 is the
                    // session background screen.
                    if (index == 0) {
                        ActivityNavigator.openSearchSession(context, sessionInfo.sessionId, SEARCH_AT)
                    } else if (index == 1) {
                        ActivityNavigator.openSessionManage(context, sessionInfo.sessionId)
                    }
                }else if(section - offset == 3){
                    val list = ArrayList<String>()
                    list.add(getString(R.string.clear_all_msgs_in_session_locally))
                    val dialog = ListDialog(context, list)
                    dialog.setItemClickListener(object : ListDialog.ItemClickListener {
                        override fun onItemClick(string: String) {

                            // A "/out_side" selection returns before `dismiss`, so the dialog is
                            // left as it is.
                            if (string == "/out_side")
                                return

                            dialog.dismiss()

                            if (getString(R.string.clear_all_msgs_in_session_locally) == string) {
                                // The outcome arrives as the DELETE_MESSAGE notification, which
                                // `onDeleteMessageInfo` turns into a hint.
                                AppRuntime.getModelManager().messageModel.deleteSession(sessionInfo.sessionId)
                            }
                        }
                    })
                    dialog.show()
                }else if(section - offset == 4){
                    // The initiator cannot leave directly; instead a member is picked
                    // (`SELECT_AT`), confirmed in `onActivityResult` and passed to
                    // `transferAdmin`. Other members confirm and then call `exitSession`.
                    if(adminIsMe){
                        showConfirmDialog(getString(R.string.transfer_prompt), object : ButtonClickListener {
                            override fun onClick(buttonName: String) {
                                if (getString(R.string.transfer) == buttonName) {

                                    ActivityNavigator.openSelectorForTransfer(context, sessionInfo.sessionId, getString(R.string.transfer_this_group), false, SELECT_AT)
                                }
                            }
                        }, getString(R.string.transfer), getString(R.string.cancel))
                    }else{
                        showConfirmDialog(getString(R.string.exit_session_prompt), object : ButtonClickListener {
                            override fun onClick(buttonName: String) {
                                if (getString(R.string.determine) == buttonName) {
                                    exitSession()
                                }
                            }
                        }, getString(R.string.determine), getString(R.string.cancel))
                    }
                }
            }


        })

        // The rows are fixed in size, so `setHasFixedSize` lets the RecyclerView skip relayout
        // when its items change.
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter
    }

    /**
     * The member list is loaded here rather than during setup; the results reach the UI through
     * `bindChatMemberView`.
     */
    override fun initSecondaryIfOvermuch() {
        loadMembers()
    }

    override fun onPause() {
        super.onPause()
        // The keyboard of an open rename dialog is hidden when the screen is paused.
        if (renameDialog != null && renameDialog!!.isShowing) {
            renameDialog?.hideKeyboard()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This removes the watcher that `bindChatMemberView` registers under the same tag. It runs
        // before the initialization check because it does not depend on the session.
        AppRuntime.getModelManager().chatModel.removeStateWatcher(tag)
        if (!::sessionInfo.isInitialized) {
            return
        }

        // A group chat requests images by session id. Any other session uses the peer's gid, and
        // is skipped when that gid is 0.
        if (sessionInfo.isGroupChat) {
            AppRuntime.getModelManager().attachmentModel.downloadImage(sessionInfo.sessionId, false, true)
        } else {
             val gid = sessionInfo.peerGid

             if (gid != 0L){
                 AppRuntime.getModelManager().attachmentModel.downloadImage(gid.toString(), false, true)
             }

        }
    }

    /**
     * This must run again whenever `sessionInfo` is replaced, as the change handlers do, because
     * every rights flag and the admin flag are derived from it.
     */
    private fun initTag() {
        canEditName = sessionInfo.hasRightBit1()
        canAddMember = sessionInfo.hasRightBit2()
        canExitGroup = sessionInfo.hasRightBit4()
        val gid = CurrentUser.getGid()
        adminIsMe = sessionInfo.isGroupChat && gid == sessionInfo.initiator
    }

    /**
     * `groups` is rebuilt from scratch on each call. The order is: settings, then the announcement
     * (group chat only), the session space (group only), search/background, members, clear
     * history, and exit (only for a group chat where the user is admin or `canExitGroup` is true).
     * In a group chat, section 0 has name, starred, mute, sticky and management rows; otherwise it
     * has only mute and sticky.
     */
    private fun initToolbarViews() {
        groups.clear()
        // A null or empty title shows the undefined label. The name can be edited by the initiator
        // or when the group's rights allow it.
        groups.add(if(sessionInfo.isGroupChat) ItemList().addItem(ListTextItem.TextItemBuilder(getString(R.string.group_name)).setValue(if (sessionInfo.title != null) if (sessionInfo.title.length != 0) sessionInfo.title else getString(R.string.undefined) else getString(R.string.undefined)).setEnabled(canEditName||adminIsMe).build()).addCheckItem(getString(R.string.common_groups), isFreq).addCheckItem(getString(R.string.msg_mute), isMuted).addCheckItem(getString(R.string.sticky_session), isSticky).addTagItem(if(existManager) getString(R.string.group_management) else getString(R.string.apply_to_be_an_admin)) else
            ItemList().addCheckItem(getString(R.string.msg_mute), isMuted).addCheckItem(getString(R.string.sticky_session), isSticky))

        // A blank placeholder that the announcement callback below fills in through
        // `onAnnouncementUpdated`, which writes to `groups[1]`.
        if (sessionInfo.isGroupChat){
            groups.add(ItemList().addItem(AnnouncementItem.create(null, null)))
        }

        if(sessionInfo.isGroup)
            groups.add(ItemList().addItem(ListTextItem.TextItemBuilder(getString(R.string.session_space)).build()))

        groups.add(ItemList().addItem(ListTextItem.TextItemBuilder(getString(R.string.search_session_content)).build()).addItem(ListTextItem.TextItemBuilder(getString(R.string.current_session_background)).build())
        )

        // The helper fetches `chatMemberAdapter` when it is asked for it. This matters because the
        // field is still null the first time this list is built.
        groups.add(ItemList().setGroupHelper(object : ItemGroupHelper() {
            override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                return chatMemberAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            }
        }))

        groups.add(ItemList().addItem(ListTextItem.TextItemBuilder(getString(R.string.clear_history)).setSize(-1).build()))

        if(sessionInfo.isGroupChat && (adminIsMe || canExitGroup))
            groups.add(ItemList().addItem(ListTextItem.TextItemBuilder(getString(R.string.exit_group)).setSize(-1).build()))

        // Nothing is refreshed on the very first call, because `adapter` is created only after
        // this method returns.
        adapter?.notifyDataSetChanged()

        if (sessionInfo.isGroupChat) {
            val model = AppRuntime.getModelManager().fileModel
            // Each rebuild reloads the announcement, so the placeholder created above never stays
            // empty once the load answers.
            model.loadAnnouncement(sessionInfo.sessionId, true, object : Callback<Announcement?> {
                override fun onResult(info: Announcement?) {
                    onAnnouncementUpdated(sessionInfo.sessionId, info?.title, info?.content)
                }
            })
        }
    }

    /**
     * The current gid and `hidePosition` are read on the calling thread, and the member rows are
     * built on the global executor.
     */
    private fun loadMembers() {
        val gid = CurrentUser.getGid()
        hidePosition = AppRuntime.getModelManager().cacheModel.isPositionHidden
        TaskExecutors.getGlobalExecutor().execute(object : Task() {
            override fun run() {
                var detailExists = false
                val detailItems = ArrayList<RecentSessionItem>()
                val gids = sessionInfo.members
                AppUtils.normalizeMembers(gids)
                val ims = AppRuntime.getModelManager().orgModel.getUsers(gids)
                for (im in ims) {
                    // The `&&` binds tighter than the `||`, so this skips the current user in a
                    // non-group chat and skips deleted users in every session. In a group chat the
                    // current user stays in the list.
                    if (im.gid == gid && !sessionInfo.isGroupChat || im.isDeleted) {
                        continue
                    }
                    val detail = MessageHelper.toContactItem(im)
                    if (hidePosition) {
                        detail.title = ""
                    }
                    // The sort key and pin flag set here feed the sort in `bindChatMemberView`.
                    detail.sortKey = AppUtils.toPinyinUpper(detail.sessionId)
                    // Only the initiator of a group chat is pinned, and finding that user is what
                    // sets `existManager`.
                    if (im.gid == sessionInfo.initiator && sessionInfo.isGroupChat) {
                        detail.isPinned = true
                        detailExists = true
                    }else{
                        detail.isPinned = false
                    }
                    detailItems.add(detail)
                }
                // This is written on the worker thread and read later on the main thread, when
                // `bindChatMemberView` calls `initToolbarViews`.
                existManager = detailExists
                TaskExecutors.getMainExecutor().execute(object : Task() {
                    override fun run() {
                        bindChatMemberView(detailItems)
                    }
                })
                // `requestClear` runs for every gid in the session, including members skipped
                // above.
                for (i in gids.indices) {
                    SessionSyncService.getInstance().requestClear(context, gids[i].toString())
                }
            }
        })
    }

    /**
     * The rows are sorted before they are assigned to the member adapter, and then the list is
     * rebuilt so that it picks up the new `existManager`. For a group chat with 5 listed members
     * the title becomes the group-detail label followed by "(5)".
     */
    fun bindChatMemberView(uiPeopleInfos: ArrayList<RecentSessionItem>) {
        Collections.sort(uiPeopleInfos)
        chatMemberAdapter?.members = uiPeopleInfos
        initToolbarViews()
        titleText = if (sessionInfo.isGroupChat) (getString(R.string.group_detail) + "(" + uiPeopleInfos.size + ")") else getString(R.string.conversation_detail)
        val gids: MutableList<Long> = mutableListOf()
        for (item in uiPeopleInfos) {
            // `sortTime` is treated as the member's gid here, as it is in `findMember` and
            // `onSessionAdminChanged`.
            gids.add(item.sortTime)
        }
        // Whenever the watched members' state changes, the rows are sorted again and redrawn. Each
        // call registers under the same tag that `onDestroy` removes.
        AppRuntime.getModelManager().chatModel.addStateWatcher(tag, gids, object : Callback<Boolean?> {
            override fun onResult(result: Boolean?) {
                if (chatMemberAdapter?.members != null) {
                    Collections.sort(chatMemberAdapter?.members)

                    adapter?.notifyDataSetChanged()
                }
            }
        })
        updateTitle()
    }

    private fun updateTitle() {
        val withDrawableTitle = getDrawableTitle(isMuted)
        supportActionBar?.title = withDrawableTitle
    }

    /**
     * With global silence and session mute both on, the title has icons on both sides. Global
     * silence alone adds a prefix icon, session mute alone adds a suffix icon, and with neither
     * the plain text is used.
     */
    private fun getDrawableTitle(isMuted: Boolean): CharSequence {
        return if (isGlobalMuted && isMuted) {
            EmojiUtil.wrapIconSpans(titleText)
        } else if (isGlobalMuted) {
            EmojiUtil.prefixIconSpan(titleText)
        } else if (isMuted) {
            EmojiUtil.suffixIconSpan(titleText)
        } else titleText
    }

    /**
     * Always true for a P2P session. Any other session must be a group chat where the user is
     * admin or has `canAddMember`, so for example a non-P2P, non-group-chat session gives false.
     */
    fun canShowMemberLl(): Boolean {
        return if (!sessionInfo.isP2PSession && (!sessionInfo.isGroupChat || !adminIsMe && !canAddMember)) {
            false
        } else true
    }

    fun adminIsMe(): Boolean {
        return adminIsMe
    }

    fun onAddMember() {
        // A copy of the member list is passed to the selector, whose result returns through
        // `MEMBER_AT`.
        val gids = ArrayList(sessionInfo.members)
        ActivityNavigator.openUserSelector(context, gids, MEMBER_AT)
    }

    fun onRemoveMember() {
        // The chosen gids come back under "select" with `MULTI_SELECT_AT`.
        ActivityNavigator.openSessionMemberSelectorMulti(context, sessionInfo.sessionId, getString(R.string.remove_member), getString(R.string.remove), false, MULTI_SELECT_AT)
    }

    /**
     * This flips the member adapter between collapsed and expanded and redraws the list. It does
     * nothing before the adapter exists.
     */
    fun toggleMember() {
        if (chatMemberAdapter != null) {
            val isCollapsed = chatMemberAdapter!!.collapsed
            chatMemberAdapter!!.collapsed = !isCollapsed
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * An empty name gives only a hint. A non-empty name is sent to the server, where failure opens
     * an alert with the server's message. On success, the new title reaches the list through
     * `onSessionTitleChanged`.
     */
    fun showRenameDialog(title: String?) {
        renameDialog = InputDialog(context).withTitle(getString(R.string.group_name))
        if (renameDialog != null) {
            renameDialog!!.setCallback(object : InputDialog.InputCallback {
                override fun onConfirm(string: String) {
                    if (string.length > 0) {
                        AppRuntime.getModelManager().sessionModel.setSessionTitle(sessionInfo.sessionId, string, object : Callback<Pair<Boolean, String?>> {
                            override fun onResult(result: Pair<Boolean, String?>) {
                                if (!result.first) {
                                    showAlterDialogForOperation(getString(R.string.modify_group_name), result.second)
                                }
                            }
                        })
                    } else {
                        showHint(getString(R.string.group_name_cannot_be_blank), false)
                    }
                }

                override fun onCancel() {

                }
            })?.showWithText(title)
        }
    }

    /**
     * The loading dialog is closed in every callback. Only failure shows an alert; on success the
     * screen is updated by `onSessionAdminChanged`.
     */
    fun transferAdmin(gid: Long) {
        showLoadingDialog(getString(R.string.group_being_transfered))
        AppRuntime.getModelManager().sessionModel.setSessionAdmin(sessionInfo.sessionId, gid, object : Callback<Pair<Boolean, String?>> {
            override fun onResult(result: Pair<Boolean, String?>) {
                dismissLoadingDialog()
                if (!result.first) {
                    showAlterDialogForOperation(getString(R.string.transfer_this_group), result.second)
                }
            }
        })
    }

    /**
     * This uses the same admin call as a transfer, but names the current user as the new admin.
     */
    fun applySessionAdmin() {
        showLoadingDialog(getString(R.string.applying))
        AppRuntime.getModelManager().sessionModel.setSessionAdmin(sessionInfo.sessionId, CurrentUser.getGid(), object : Callback<Pair<Boolean, String?>> {
            override fun onResult(result: Pair<Boolean, String?>) {
                dismissLoadingDialog()
                if (!result.first) {
                    showAlterDialogForOperation(getString(R.string.apply_to_be_an_admin), result.second)
                }
            }
        })
    }

    /**
     * A result code of 0 asks the open chat screen to close and then finishes this one. Any other
     * code shows an alert with the server's message.
     */
    fun exitSession() {
        showLoadingDialog(getString(R.string.exiting))
        AppRuntime.getModelManager().sessionModel.quitSession(sessionInfo.sessionId, object : Callback<Pair<Int, String?>> {
            override fun onResult(result: Pair<Int, String?>) {
                dismissLoadingDialog()
                if (result.first != null && result.first == 0) {
                    NotificationDispatcher.post("BaseActivity.CLOSE_ACTIVITY", MessageHelper.getSimpleClassName(ChatActivity::class.java))
                    finish()
                } else {
                    showAlterDialogForOperation(getString(R.string.exit_group), result.second)
                }
            }
        })
    }

    /**
     * Results other than `RESULT_OK` are ignored.
     */
    @SuppressLint("ResourceType")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) 
        when (requestCode) {
            // Returning from the search screen closes this screen as well
            USER_AT, SEARCH_AT -> {
                // The "key"="user" result goes back to the caller, and this screen closes without
                // animation.
                val intent = Intent()
                intent.putExtra("key", "user")
                setResult(Activity.RESULT_OK, intent)
                window.setWindowAnimations(R.anim.none_animation)
                finish()
            }
            // In a non-group session, the picked users plus the current members start a new
            // session, and `onCreateMultiSessionSuccess` handles the outcome. In a group chat the
            // picked users are added in place.
            MEMBER_AT -> {
                if (data == null)
                    return
                val gids = data.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>
                if (gids.isEmpty())
                    return
                if (!sessionInfo.isGroupChat) {
                    val gidList: MutableList<Long> = mutableListOf()
                    gidList.addAll(sessionInfo.members)
                    gidList.addAll(gids)
                    AppRuntime.getModelManager().sessionModel.createSession(gidList)
                } else {
                    AppRuntime.getModelManager().sessionModel.addSessionMembers(sessionInfo.sessionId, gids, object : Callback<Pair<Boolean, String?>> {
                        override fun onResult(result: Pair<Boolean, String?>) {
                            if (!result.first) {
                                showAlterDialogForOperation(getString(R.string.add_member), result.second)
                            }
                        }
                    })
                }
            }
            SELECT_AT -> {
                if (data == null)
                    return
                // A missing gid defaults to 0. The confirmation cannot be cancelled by tapping
                // outside it, so only its buttons close it.
                val gid = data.getLongExtra("gid", 0L)
                val name = data.getStringExtra("name")
                val dialog = TextDialog(context).setText(getString(R.string.fs_transfer_confirm_prompt, name)).setTitle(getString(R.string.transfer_this_group)).setPositiveText(getString(R.string.determine)).setNegativeText(getString(R.string.cancel)).setClickListener(object : ButtonClickListener {
                    override fun onClick(buttonName: String) {
                        if (buttonName == getString(R.string.determine)) {
                            transferAdmin(gid)
                        }
                    }
                })
                dialog.setCancelable(false)
                dialog.show()
            }
            MULTI_SELECT_AT -> {
                if (data == null)
                    return
                showLoadingDialog(getString(R.string.removing_member))
                // The loading dialog opened above is closed in the removal callback.
                val gids = data.getSerializableExtra("select") as ArrayList<Long>
                AppRuntime.getModelManager().sessionModel.removeSessionMembers(sessionInfo.sessionId, gids, object : Callback<Pair<Boolean, String?>> {
                    override fun onResult(result: Pair<Boolean, String?>) {
                        dismissLoadingDialog()
                        if (!result.first) {
                            showAlterDialogForOperation(getString(R.string.remove_member), result.second)
                        }
                    }
                })
            }
        }
    }

    /**
     * On success, this screen reports "create" with the new session id, switches itself to the new
     * session and reloads its rights and members. Any other result code is shown as a hint.
     */
    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    fun onCreateMultiSessionSuccess(result: Int, sessionInfo: SessionInfo?) {
        if (result == 0 && sessionInfo != null) {
            val intent = Intent()
            intent.putExtra("key", "create")
            intent.putExtra("sessionId", sessionInfo.sessionId)
            setResult(Activity.RESULT_OK, intent)
            this.sessionInfo = sessionInfo
            initTag()
            loadMembers()
        } else {
            showHint(AppUtils.getConversationErrorMessage(result), false)
        }
    }

    /**
     * Only group chats react here; item 0 of section 0 is the group-name row.
     */
    @NotificationHandler(name = "kSessionTitleChange")
    fun onSessionTitleChanged(sessionId: String, newTitle: String) {
        if (sessionId == sessionInfo.sessionId) {
            if (sessionInfo.isGroupChat) {
                sessionInfo = AppRuntime.getModelManager().sessionModel.findSession(sessionId)
                val titleItem = groups[0].getListTextItem(0)
                titleItem.setValue(sessionInfo.title)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * The session is re-read and the members are reloaded, which in turn rebuilds the list and the
     * title.
     */
    @NotificationHandler(name = "kSessionMemberChange")
    private fun onSessionMemberChanged(sessionId: String) {
        if (sessionInfo.sessionId != sessionId) {
            return
        }
        sessionInfo = AppRuntime.getModelManager().sessionModel.findSession(sessionId)
        initTag()
        loadMembers()
    }

    /**
     * The session is re-read and the list is rebuilt, because rights decide which rows exist and
     * whether they are enabled.
     */
    @NotificationHandler(name = "kSessionRightChange")
    private fun onSessionRightChanged(sessionId: String) {
        if (sessionInfo.sessionId != sessionId) {
            return
        }
        sessionInfo = AppRuntime.getModelManager().sessionModel.findSession(sessionId)
        initTag()
        initToolbarViews()
        adapter?.notifyDataSetChanged()
    }

    /**
     * The new initiator is pinned and every other member is unpinned, and the rows are sorted
     * again. `existManager` is set to true so that the rebuild shows the management row.
     */
    @NotificationHandler(name = "kSessionAdminChange")
    private fun onSessionAdminChanged(sessionId: String) {
        if (sessionInfo.sessionId != sessionId) {
            return
        }
        sessionInfo = AppRuntime.getModelManager().sessionModel.findSession(sessionId)
        val members: List<RecentSessionItem> = chatMemberAdapter?.members!!
        existManager = true
        for (item in members) {
            val gid = item.sortTime
            item.isPinned = if (gid == sessionInfo.initiator) sessionInfo.isGroupChat else false
        }
        Collections.sort(members)
        initTag()
        initToolbarViews()
    }

    /**
     * The hint depends on whether any messages were deleted.
     */
    @NotificationHandler(name = "DELETE_MESSAGE")
    private fun onDeleteMessageInfo(result: Boolean, sessionId: String) {
        if (sessionInfo.sessionId != sessionId) {
            return
        }
        showHint(if (result) getString(R.string.msgs_in_this_session_has_been_moved_locally) else getString(R.string.no_msgs_to_remove_in_this_sesison), true)
    }

    /**
     * Add and remove results are handled the same way, so this forwards to the remove handler.
     */
    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private fun onAddSessionResult(sessionId: String, result: Boolean) {
        onRemoveSessionResult(sessionId, result)
    }

    /**
     * On failure `isFreq` is re-read from storage. If the session is still not starred, the add
     * failed, so the add-failure text is used; otherwise the remove-failure text is used. The
     * switch is then reset to match.
     */
    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private fun onRemoveSessionResult(sessionId: String, result: Boolean) {
        if (sessionId != sessionInfo.sessionId) {
            return
        }
        if (!result) {
            isFreq = MessageHelper.isStarredSession(sessionInfo.sessionId)
            showHint(getString(R.string.fs_please_check_network, if (!isFreq) getString(R.string.failed_to_add_common_group) else getString(R.string.failed_to_remove_common_group)), false)
            // If no starred row exists, as in a non-group chat, it returns before redrawing.
            val item = groups[0].findItemByTag(getString(R.string.common_groups))?:return
            (item as ListButtonItem).isChecked = isFreq

            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only successful results cause a redraw.
     */
    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    internal fun onAddFreqUsers(gid: Long, result: Boolean) {
        if (!result) {
            return
        }

        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    internal fun onRemoveFreqUsers(gid: Long, result: Boolean) {
        if (!result) {
            return
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * A linear scan of the member rows, matching on `sortTime`. It returns null when no member
     * matches or the adapter has no members yet.
     */
    private fun findMember(gid: Long): RecentSessionItem? {
        val details = chatMemberAdapter?.members
        if (details != null) {
            for (detail in details) {
                if (detail.sortTime == gid) {
                    return detail
                }
            }
        }
        return null
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // Any error, such as a gid that fails to parse as a number, is only logged.
        try {
            if (findMember(gid.toLong()) != null) {
                adapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            LogUtils.debug(e.toString())
        }

    }

    /**
     * The name is always refreshed, while the position is left blank when positions are hidden.
     * Users who are not listed members are ignored.
     */
    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFields: JSONArray?) {
        val detail = findMember(userInfo.gid)
        if (detail != null) {
            detail.name = MessageHelper.getChsNameOrAccount(userInfo.gid)
            if (!hidePosition) {
                detail.title = userInfo.displayPosition
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * When this session is exited from anywhere, the screen closes.
     */
    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sessionId: String) {
        if (sessionInfo.sessionId != sessionId) {
            return
        }
        finish()
    }

    @NotificationHandler(name = "ANNOUNCEMENT_UPDATE_NOTIFICATION")
    private fun onAnnouncementUpdated(sessionId: String, title: String?, content: String?) {
        // `groups[1]` is the announcement section only for group chats, and the null check on
        // `adapter` covers callbacks that arrive before setup ends.
        if (sessionInfo.sessionId != sessionId || adapter == null) {
            return
        }
        val item = groups[1].getItem(0) as AnnouncementItem
        item.title = title
        item.content = content
        adapter?.notifyDataSetChanged()
    }

    /**
     * A background change for this session closes the screen; a null id is ignored.
     */
    @NotificationHandler(name = "kSessionBackgroundChanged")
    private fun setBackground(sessionId: String?) {
        if (sessionId == null) {
            return
        }
        if (sessionId != sessionInfo.sessionId) {
            return
        }
        finish()
    }

    /**
     * The request codes that `onActivityResult` switches on. `USER_AT` is 1, and the others run
     * 4099 to 4102, each one more than the last.
     */
    companion object {

        const val USER_AT = 1
        const val MEMBER_AT = 4099
        const val SEARCH_AT = MEMBER_AT + 1
        const val SELECT_AT = SEARCH_AT + 1
        const val MULTI_SELECT_AT = SELECT_AT + 1

    }
}
