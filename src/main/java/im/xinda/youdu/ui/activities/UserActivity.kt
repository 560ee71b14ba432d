/*
 * Shows one user's profile: an avatar header, an optional group of two switches (common contact
 * and online notice), and a details group of mobile, landline, email, custom-field and department
 * rows, with bottom buttons to chat or call. loadDataAndBindListeners builds every row with a
 * placeholder value and records where each contact row sits. initSecondaryIfOvermuch then asks the
 * models for fresh data, and the gid-filtered notification handlers fill the rows at those
 * recorded positions. Chats and calls both go through sessionModel.createSingleSession; the
 * CREATE_SINGLE_SESSION_SUCCESS handler reads the shared clickVideo flag to choose between opening
 * a chat and opening a two-party meeting. Other handlers keep the switches, avatar, watermark and
 * call button in step with model changes.
 */
package im.xinda.youdu.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONArray

import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.EntInfo
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.CustomField
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.utils.DeviceInfo
import im.xinda.youdu.map.ImageUtils
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.model.LoginSettingsManager
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.items.HeadItem
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.items.UserDepartmentItem
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.holder.HeadViewHolder
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.chatview.ShortcutHelper
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.preview.HeadPreviewFragment
import im.xinda.youdu.ui.widget.SwitchView
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.AvatarUtil
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.MessageTextParser
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.UiStyleHelper

class UserActivity : BaseActivity(), View.OnClickListener {
    /**
     * Enlarged-avatar preview. hideHint creates it lazily, and onKeyDown checks it so that Back
     * closes an open preview before leaving the activity.
     */
    var fragment: HeadPreviewFragment? = null

    lateinit var headViewHolder: HeadViewHolder
    var adapter: ItemListAdapter? = null
    /**
     * The activity itself, so anonymous listeners and tasks below can reach it without writing
     * this@UserActivity.
     */
    var context = this

    /**
     * The TAG_* values are localized labels for the contact-row action dialog. They are read from
     * string resources when the companion is first initialised, and initTags can be called again
     * to re-read them.
     */
    companion object {
        lateinit var TAG_EMAIL: String
        lateinit var TAG_COPY: String
        lateinit var TAG_SEND: String
        lateinit var TAG_CALL: String
        lateinit var TAG_SAVE: String
        private lateinit var TAG_CREATE: String
        private lateinit var TAG_EXIST: String
        /**
         * Gid of the most recent profile whose secondary load ran; only initSecondaryIfOvermuch
         * writes it.
         */
        var lastGid: Long = 0L
            private set

        init {
            initTags()
        }

        fun initTags() {
            TAG_EMAIL = ResourceUtils.getString(R.string.send_email)
            TAG_COPY = ResourceUtils.getString(R.string.ydcopy)
            TAG_SEND = ResourceUtils.getString(R.string.send_msgs)
            TAG_CALL = ResourceUtils.getString(R.string.call)
            TAG_SAVE = ResourceUtils.getString(R.string.save_contact)
            TAG_CREATE = ResourceUtils.getString(R.string.create_new_contact)
            TAG_EXIST = ResourceUtils.getString(R.string.add_to_contact)
        }
    }

    /**
     * True when the profile is the logged-in user's own. It hides the switch group and call button
     * and turns the bottom button into the file-transfer entry.
     */
    private var isSelf: Boolean = false

    /**
     * Shown user's id from the "gid" extra; it is 0 when the extra is missing.
     */
    var gid: Long = 0L
    lateinit var recyclerView: YDRecyclerView

    var deptId: Long = 0
    /**
     * When true, tapping a department row hands entId/deptId back to the caller instead of opening
     * a new preview. A successful session start then also always closes the listed activities.
     */
    var fromPreview = false

    override fun handleIntent(intent: Intent): Boolean {
        gid = intent.getLongExtra("gid", 0L)
        deptId = intent.getLongExtra("deptId", 0L)
        fromPreview = intent.getBooleanExtra("fromPreview", false)
        return false
    }

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {
        setting.title = getString(R.string.profile)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun getContentViewId(): Int = R.layout.activity_user

    /**
     * Either [switch group, details group] or just [details group]. The details group is therefore
     * always the last element, and the switch group exists only when size is at least 2, which
     * every switch handler checks.
     */
    lateinit var groups: MutableList<ItemList>

    override fun findViewsId() {
        recyclerView = findViewById(R.id.user_recyclerview)
        // Must follow the recyclerView assignment above, because updateWaterMark calls
        // recyclerView.setWaterMark.
        updateWaterMark()
        frameLayout = findViewById(R.id.user_fragment_fl)
        videoLayout = findViewById(R.id.video_rl)
        messageRl = findViewById(R.id.message_rl)
        videoProgressBar = findViewById(R.id.video_progressBar)
        chatProgressBar = findViewById(R.id.user_progressBar)
        bottomLl = findViewById(R.id.bottom_ll)
        messageTV = findViewById(R.id.message_ll_textview)
    }

    override fun loadDataAndBindListeners() {
        // Compared against the logged-in gid on every load. Later steps read it to decide which
        // rows and buttons exist.
        isSelf = gid == CurrentUser.getGid()

        val color = colorOf(R.color.logo_blue)
        headViewHolder = HeadViewHolder.create(context)
        // Tapping the header avatar opens the enlarged preview, animated outward from the avatar's
        // on-screen bounds.
        headViewHolder.setOnHeadClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideHint(v!!)
            }
        })

        val baseGroup = ItemList()

        // Each contact row is added only when its config does not hide it. Its position in
        // baseGroup is stored, or -1 when hidden. Example: mobile hidden, landline and email shown
        // gives mobileIndex -1, phoneIndex 0, emailIndex 1 and customFieldStart 2.
        if (isMobileHidden()) {
            mobileIndex = -1
        } else {
            mobileIndex = baseGroup.itemCount
            baseGroup.addItem(ListTextItem.TextItemBuilder(getString(R.string.mobile_phone))
                    .setShowArrow(false).setLabelColor(color)
                    .setIconRes(R.drawable.a12300_044).setValue(getString(R.string.not_filled)).setShowDivider(false).build())
        }
        if (isPhoneHidden()) {
            phoneIndex = -1
        } else {
            phoneIndex = baseGroup.itemCount
            baseGroup.addItem(ListTextItem.TextItemBuilder(getString(R.string.landline))
                    .setShowArrow(false).setLabelColor(color)
                    .setIconRes(R.drawable.a12300_045).setValue(getString(R.string.not_filled)).setShowDivider(false).build())
        }

        if (isEmailHidden()) {
            emailIndex = -1
        } else {
            emailIndex = baseGroup.itemCount
            baseGroup.addItem(ListTextItem.TextItemBuilder(getString(R.string.email))
                    .setShowArrow(false).setLabelColor(color)
                    .setIconRes(R.drawable.a12300_046).setValue(getString(R.string.not_filled)).setShowDivider(false).build())
        }

        // Custom-field rows come right after the contact rows. Row j corresponds to
        // customFieldList[j - customFieldStart], which fillCustomFields relies on. Each row starts
        // with the field name as its label and a not-filled value.
        customFieldStart = baseGroup.itemCount
        customFieldList = AppRuntime.getModelManager().cacheModel.getCustomFields()
        if (customFieldList != null) {
            for (i in customFieldList!!.indices) {
                baseGroup.addItem(ListTextItem.TextItemBuilder(customFieldList!![i].name ?: "").setShowArrow(false).setLabelColor(Color.BLACK).setIconRes(-1)
                        .setValue(getString(R.string.not_filled)).setShowDivider(false).build())
            }
        }

        // Kept in a field so the online-list handler can re-check it without looking up its
        // position.
        onlineNoticeItem = ListButtonItem.Builder(getString(R.string.online_notice)).setChecked(AppRuntime.getModelManager().pushEventHandler.isUserOnline(gid)).setShowDivider(false).build()

        // Item 0 is the common-contact switch and item 1 the online-notice switch. The click
        // handler, stateCallback and the online-list failure handler all address them by these
        // positions.
        val listGroup = ItemList().addItem(ListButtonItem.Builder(getString(R.string.common_contacts)).setChecked(MessageHelper.isStarredUser(gid)).setShowDivider(false).build())
                .addItem(onlineNoticeItem!!)
        groups = mutableListOf(listGroup, baseGroup)
        // Self and other-enterprise profiles get no call button and no switch group. baseGroup
        // then becomes groups[0], while the stored row indices stay valid because they are
        // positions within baseGroup.
        if (isSelf || UserInfo.isOtherEnt(gid)) {
            videoLayout!!.visibility = View.GONE
            groups.removeAt(0)
        }
        // A disabled VoIP setting also hides the call button. onVoipShowConfigChanged re-applies
        // these same three conditions when the setting changes.
        if (!AppRuntime.getModelManager().cacheModel.isVoipShown()) {
            videoLayout!!.visibility = View.GONE
        }
        // Runs after groups is final, because the avatar header is attached to whichever group is
        // first.
        initToolbarViews()
        messageTV.text = getString(if (isSelf) R.string.file_transfer else R.string.send_message)
        adapter = ItemListAdapter(this, groups)
        adapter!!.backgroundColor = colorOf(R.color.app_background)
        adapter?.setListener(object : OnItemClickListener {
            // i is the group index and j the item index within that group.
            override fun onItemClick(v: View, i: Int, j: Int) {
                // The last group holds the contact, custom-field and department rows. Department
                // rows either return their ids to the caller (fromPreview) or open the department
                // preview.
                if (i == groups.size - 1) {
                    if (groups[i].getItem(j) is UserDepartmentItem) {
                        val item = groups[i].getItem(j) as UserDepartmentItem
                        if (fromPreview) {
                            val intent = Intent()
                            intent.putExtra("entId", item.entId)
                            intent.putExtra("deptId", item.deptId)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        } else
                            ActivityNavigator.openDeptPreview(context, item.entId, item.deptId)
                    } else {
                        // label is the row's current value text. j is matched against the recorded
                        // indices, and a hidden row's -1 never matches. An empty action list means
                        // no dialog appears.
                        val list: MutableList<String> = mutableListOf()
                        val label = groups[i].getListTextItem(j).getValue().toString()
                        when (j) {
                            // Mobile row: values AppUtils.isDigits rejects give no dialog.
                            // Otherwise Call, Copy and Save are offered, plus Send only when
                            // MessageTextParser accepts the value as a mobile number.
                            mobileIndex -> {
                                if (!AppUtils.isDigits(label))
                                    return
                                if (label.isNotEmpty()) {
                                    list.add(TAG_CALL)
                                    if (MessageTextParser.isMobileNumber(label))
                                        list.add(TAG_SEND)
                                    list.add(TAG_COPY)
                                    list.add(TAG_SAVE)
                                }
                            }
                            // Landline row: values AppUtils.isAllStars accepts give no dialog.
                            // Otherwise the actions are the same as for the mobile row.
                            phoneIndex -> {
                                if (AppUtils.isAllStars(label)) {
                                    return
                                }
                                if (label.isNotEmpty()) {
                                    list.add(TAG_CALL)
                                    if (MessageTextParser.isMobileNumber(label))
                                        list.add(TAG_SEND)
                                    list.add(TAG_COPY)
                                    list.add(TAG_SAVE)
                                }
                            }
                            // Email row: a value without "@" gives no dialog. Otherwise Copy and
                            // Email are offered.
                            emailIndex -> {
                                if (!label.contains("@"))
                                    return
                                if (label.isNotEmpty()) {
                                    list.add(TAG_COPY)
                                    list.add(TAG_EMAIL)
                                }
                            }
                            else -> if (label.isNotEmpty())
                                list.add(TAG_COPY)
                        }


                        if (list.size > 0) {
                            val company = AppRuntime.getModelManager().orgModel.getEnterpriseName()
                            val name = MessageHelper.getNameOfGid(gid)
                            // Whether more than one action exists is passed as the first flag. The
                            // enterprise name and the user's display name go in as extra arguments
                            // for the chosen action.
                            UiStyleHelper.showItemListDialog(context, list.size > 1, label, list, *arrayOf(company, name))
                        }
                    }
                } else if (i == 0) {
                    if (j == 0) {
                        // The switch has already toggled, so its new state is copied into the item
                        // to survive rebinding. Then fileModel is asked to add or remove. Failures
                        // come back through ADD_FREQ_USER_RESULT or REMOVE_FREQ_USERS_RESULT,
                        // which revert the switch.
                        val add = (v as SwitchView).isOpened()
                        groups[i].getListButtonItem(j).setChecked(add)
                        if (add)
                            AppRuntime.getModelManager().fileModel.addFreqUser(gid)
                        else
                            AppRuntime.getModelManager().fileModel.removeFreqUser(gid)
                    } else if (j == 1) {
                        // Same pattern for online notice. A failure is reported by the
                        // kUserOnlineListChanged handler that takes an id and a result.
                        val add = (v as SwitchView).isOpened()
                        groups[i].getListButtonItem(j).setChecked(add)
                        if (add)
                            AppRuntime.getModelManager().pushEventHandler.setUserOnline(gid)
                        else
                            AppRuntime.getModelManager().pushEventHandler.setUserOffline(gid)
                    }
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter


        //bottom view
        messageRl.isClickable = true
        // Both bottom buttons are handled by onClick, which tells them apart by view id.
        messageRl.setOnClickListener(this)
        videoLayout!!.isClickable = true
        videoLayout!!.setOnClickListener(this)
    }

    /**
     * Set in loadDataAndBindListeners; -1 marks a hidden row. onUserDetail checks for -1 before
     * writing a value.
     */
    private var customFieldStart = 0
    private var emailIndex = 0
    private var phoneIndex = 0
    private var mobileIndex = 0

    /**
     * Chosen from the permission request code in showCallDialog and passed on to
     * openDoubleMeeting.
     */
    var isVideo: Boolean = false

    @NotificationHandler(name = "NOTIFICATION_VOIP_SHOW_PREFERENCE")
    fun onVoipShowConfigChanged() {
        // This follows the live VoIP setting whenever it changes, except where the call button is
        // always hidden.
        videoLayout?.visibility = if (isSelf || UserInfo.isOtherEnt(gid) || !AppRuntime.getModelManager().cacheModel.isVoipShown()) View.GONE else View.VISIBLE
    }

    @NotificationHandler(name = "kUserOnlineListChanged")
    fun onUserOnlineListChanged() {
        // Re-reads the online state from the push handler for this gid and redraws. A second
        // handler registered under the same notification name takes an id and a result.
        onlineNoticeItem?.setChecked(AppRuntime.getModelManager().pushEventHandler.isUserOnline(gid))
        adapter?.notifyDataSetChanged()
    }

    /**
     * Requests refreshed user info and the avatar image, keyed by the gid as a string. The
     * handlers below filter incoming results by that gid.
     */
    override fun initSecondaryIfOvermuch() {
        AppRuntime.getModelManager().orgModel.refreshUserInfo(gid)
        AppRuntime.getModelManager().attachmentModel.downloadImage("" + gid, false, true)
        lastGid = gid
    }

    /**
     * Rebuilds the department rows at the end of the details group. Old department rows are
     * removed only when the new list is non-empty, so an empty result keeps what was shown.
     * Iterating from the end keeps unvisited indices stable while removing.
     */
    private fun initTag() {
        val lastGroup = groups[groups.size - 1]
        val uiUserDepartmentInfos = AppRuntime.getModelManager().orgModel.getUserDeptList(gid)
        if (uiUserDepartmentInfos.size > 0) {
            run {
                for (i in lastGroup.itemCount - 1 downTo 0) {
                    if (i < lastGroup.itemCount && lastGroup.getItem(i) is UserDepartmentItem) {
                        lastGroup.removeItem(i)
                    }
                }
            }
        }
        // When positions are hidden by config, each department row gets an empty position. The
        // first row is flagged by i == 0. Example: two departments append two UserDepartmentItems
        // after the custom-field rows.
        val enable = isConfigEnabled()
        for (i in 0 until uiUserDepartmentInfos.size) {
            val au = uiUserDepartmentInfos[i]
            lastGroup.addItem(UserDepartmentItem.create(au.entId, au.deptId, au.name, if (enable) "" else au.position, au.name, i == 0, showDivider = false))
        }
    }

    private var customFieldList: List<CustomField>? = null
    lateinit private var frameLayout: FrameLayout
    lateinit private var bottomLl: LinearLayout
    lateinit private var messageRl: RelativeLayout
    private var videoLayout: RelativeLayout? = null
    lateinit private var videoProgressBar: ProgressBar
    lateinit private var chatProgressBar: ProgressBar

    private var onlineNoticeItem: ListButtonItem? = null
    lateinit private var messageTV: TextView

    /**
     * Fills each custom-field row from a JSON array of objects with key, name and value. A null
     * array leaves the rows untouched.
     */
    private fun fillCustomFields(array: JSONArray?) {
        if (array == null)
            return
        val lastGroup = groups[groups.size - 1]
        // The loop stops at the first department row, which initTag has already appended by the
        // time onUserDetail calls this method.
        for (j in customFieldStart until lastGroup.itemCount) {
            if (lastGroup.getItem(j) is UserDepartmentItem)
                break
            var found = false
            // Example: row customFieldStart + 1 looks up customFieldList[1]'s key. The first array
            // entry with that key supplies both the label and the value.
            val key = getCustomFieldValue(j - customFieldStart)
            for (i in 0 until array.size) {
                if (key == array.getJSONObject(i).getString("key")) {
                    found = true
                    (lastGroup.getItem(j) as ListTextItem).setLabel(array.getJSONObject(i).getString("name"))
                    (lastGroup.getItem(j) as ListTextItem).setValue(array.getJSONObject(i).getString("value"))
                    break
                }

            }
            // A field absent from the array gets an empty value, replacing the not-filled
            // placeholder.
            if (!found) {
                (lastGroup.getItem(j) as ListTextItem).setValue("")
            }
        }
    }

    /**
     * Attaches the avatar header to the current first group. The header view is rebound with a
     * non-clickable, non-editable HeadItem each time it is requested. onUserDetail calls this
     * again after dropping the switch group so the header moves to the new first group.
     */
    private fun initToolbarViews() {
        groups[0].setGroupHelper(object : ItemGroupHelper() {
            override fun getHeaderView(): View? {
                val item = HeadItem(gid, clickable = false)
                item.setEditable(false)
                headViewHolder.bindItem(item)
                return headViewHolder.itemView
            }
        }).setSpanCount(0)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.video_rl -> {
                showCallDialog()
            }
            R.id.message_rl -> {
                // Shows the chat spinner and disables both buttons. clickVideo is cleared so the
                // session result opens a chat rather than a meeting.
                showProgress(false)
                clickVideo = false
                if (gid != CurrentUser.getGid()) {
                    // For another user, the result arrives later through the
                    // CREATE_SINGLE_SESSION_SUCCESS notification.
                    AppRuntime.getModelManager().sessionModel.createSingleSession(gid)
                } else {
                    // For the user's own profile, the file-assistant session is opened and its
                    // callback forwards straight to the same handler. A null session counts as a
                    // failure.
                    AppRuntime.getModelManager().sessionModel.openAppSession(SessionInfo.fileAssistantPrefix, Callback {
                        t: SessionInfo? -> onCreateSingleSessionSuccess(t != null, t)
                    })
                }

            }
        }
    }

    /**
     * Reuses a fragment already registered under the tag, for example after the activity is
     * recreated, and adds a new one only if none exists.
     */
    private fun hideHint(v: View) {
        if (fragment == null) {
            fragment = supportFragmentManager.findFragmentByTag("UserActivity-HeadPreviewFragment") as HeadPreviewFragment?
            if (fragment == null) {
                fragment = HeadPreviewFragment()
                (context as FragmentActivity).supportFragmentManager
                        .beginTransaction()
                        .add(R.id.user_fragment_fl, fragment!!, "UserActivity-HeadPreviewFragment")
                        .commit()
            }
        }
        fragment?.let {
            if (it.isShown) {
            }
            it.setGid(gid)
            // The start rect is the tapped view's screen bounds shifted up by the status bar
            // height, so it lines up with the content area. Example: a 120x120 avatar at screen
            // (40, 200) with a 60 px status bar gives Rect(40, 140, 160, 260). The end rect fills
            // frameLayout.
            val location = IntArray(2)
            v.getLocationOnScreen(location)
            val x = location[0]
            val y = location[1] - AppUtils.getStatusBarHeight(context)
            val r = x + v.width
            val b = y + v.height
            val beginRect = Rect(x, y, r, b)
            val finalRect = Rect(0, 0, frameLayout.width, frameLayout.height)
            it.show(beginRect, finalRect)
        }
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(id: String) {
        // Only this profile's avatar, identified by the gid as a string, triggers a redraw.
        if(id == "" + gid)
            adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    fun stateCallback() {
        // Without the switch group there is no common-contact row to update. Otherwise the switch
        // is reset to the model's starred state, which is also how a failed add or remove gets
        // reverted.
        if (groups.size < 2) {
            return
        }
        groups[0].getListButtonItem(0).setChecked(MessageHelper.isStarredUser(gid))
        adapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the state watcher that onUserDetail registered under this.tag.
        AppRuntime.getModelManager().chatModel.removeStateWatcher(this.tag)
    }

    /**
     * True from choosing a call type until the session result arrives. It selects the spinner to
     * hide and whether a meeting or a chat opens.
     */
    private var clickVideo = false

    @SuppressLint("ResourceType")
    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    private fun onCreateSingleSessionSuccess(event: Boolean, session: SessionInfo?) {
        // Hides the same spinner that showProgress showed and re-enables both buttons.
        hideProgress(clickVideo)
        if (event && session != null) {
            // When a department preview is active and this screen was not opened from it, only
            // RESULT_OK is set and the activity stays. Otherwise close requests are posted for the
            // chat, detail, department and profile screens, the chat or meeting is opened, and
            // this activity finishes without animation.
            if (fromPreview || !DeptPreviewActivity.isActive()) {
                NotificationDispatcher.post("BaseActivity.CLOSE_ACTIVITY", MessageHelper.getSimpleClassName(ChatActivity::class.java))
                NotificationDispatcher.post("BaseActivity.CLOSE_ACTIVITY", MessageHelper.getSimpleClassName(ChatDetailActivity::class.java))
                NotificationDispatcher.post("BaseActivity.CLOSE_ACTIVITY", MessageHelper.getSimpleClassName(DeptActivity::class.java))
                NotificationDispatcher.post("BaseActivity.CLOSE_ACTIVITY", MessageHelper.getSimpleClassName(DeptPreviewActivity::class.java))
                NotificationDispatcher.post("BaseActivity.CLOSE_ACTIVITY", MessageHelper.getSimpleClassName(UserActivity::class.java))

                if (!clickVideo)
                    ActivityNavigator.gotoSession(context, session.sessionId)
                else {
                    // A meeting joins an existing call when one for this pair is open and already
                    // contains the logged-in gid; that case passes -1, otherwise the login gid is
                    // passed.
                    val callSession = AppRuntime.getModelManager().agoraModel.getMember(SessionInfo.build(gid, CurrentUser.getGid()))
                    val valid = callSession != null
                            && !callSession.isClosed()
                            && callSession.containsMember(LoginSettingsManager.getLoginGid())
                    ActivityNavigator.openDoubleMeeting(context, session.sessionId, (if (valid) -1 else LoginSettingsManager.getLoginGid()).toLong(), isVideo)
                }
                setResult(Activity.RESULT_OK)
                window.setWindowAnimations(R.anim.none_animation)
                finish()
            } else {
                setResult(Activity.RESULT_OK)
            }
        } else {
            showHint(getString(R.string.failed_to_start_up_conversation), false)
        }
    }

    /**
     * Disables both buttons so that a second session request cannot start while one is pending.
     * hideProgress re-enables them.
     */
    private fun showProgress(video: Boolean) {
        if (video)
            videoProgressBar.visibility = View.VISIBLE
        else
            chatProgressBar.visibility = View.VISIBLE

        messageRl.isClickable = false
        videoLayout!!.isClickable = false
    }

    private fun hideProgress(video: Boolean) {
        if (video)
            videoProgressBar.visibility = View.INVISIBLE
        else
            chatProgressBar.visibility = View.INVISIBLE

        messageRl.isClickable = true
        videoLayout!!.isClickable = true
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFields: JSONArray?) {
        // Ignores details for any other user.
        if (userInfo.gid != gid)
            return
        // For a deleted user the bottom buttons are hidden and the switch group is dropped. The
        // header is then re-attached to the remaining group. onCreateOptionsMenu also checks the
        // hidden bottom bar.
        if (userInfo.isDeleted) {
            bottomLl.visibility = View.GONE
            if(groups.size >= 2) {
                groups.removeAt(0)
                initToolbarViews()
            }
        }
        // The details group is always last. Its recorded row indices still hold after the removal
        // above because they count within that group.
        val index = groups.size - 1
        if (mobileIndex != -1)
            groups[index].getListTextItem(mobileIndex).setValue(userInfo.mobile ?: "")
        if (phoneIndex != -1)
            groups[index].getListTextItem(phoneIndex).setValue(userInfo.phone ?: "")
        if(emailIndex != -1)
            groups[index].getListTextItem(emailIndex).setValue(userInfo.email ?: "")
        // Department rows are rebuilt before custom fields are filled, because fillCustomFields
        // stops at the first department row.
        initTag()
        fillCustomFields(customFields)
        adapter?.notifyDataSetChanged()

        if (userInfo.isOtherEnt) {
            // For an other-enterprise user, that enterprise's data is loaded and the list redrawn
            // once it arrives.
            AppRuntime.getModelManager().orgModel.loadRacAsync(userInfo.entId, true, Callback{
                _: EntInfo? ->  adapter?.notifyDataSetChanged()
            })
        }
        // Watches chat state for this gid and redraws on each change. The watcher is removed in
        // onDestroy.
        AppRuntime.getModelManager().chatModel.addStateWatcher(this.tag, arrayListOf(gid), Callback {
            _: Boolean? -> adapter?.notifyDataSetChanged()
        })
    }

    private fun showCallDialog() {
        // Proceeds only when checkVoipConfigured reports true.
        UiStyleHelper.checkVoipConfigured(this, Callback {
            it: Boolean? ->
            if(!it!!) return@Callback
            val list = ArrayList<String>()
            list.add(getString(R.string.voice_call))
            list.add(getString(R.string.video_call))
            val dialog = ListDialog(context, list)
            dialog.setItemClickListener(object : ListDialog.ItemClickListener {
                override fun onItemClick(item: String) {
                    if ("/out_side" == item) return
                    dialog.dismiss()
                    // Set before permissions are requested so the later session result opens a
                    // meeting.
                    clickVideo = true
                    val handler = object : PermissionHelper.PermissionResultHandler() {
                        override fun getActivity(): BaseActivity = context

                        override fun onPermissionResult(requestCode: Int, previouslyDenied: Boolean) {
                            // Request code 7 is the one passed for audio plus camera (video call)
                            // and 5 for audio only (voice call). The code is mapped back to
                            // isVideo here.
                            when (requestCode) {
                                7 -> isVideo = true
                                5 -> isVideo = false
                            }
                            val callSession = AppRuntime.getModelManager().agoraModel
                                    .getMember(SessionInfo.build(gid, CurrentUser.getGid()))
                            // Without an open call for this pair that includes the logged-in gid,
                            // a new session is started.
                            if(callSession == null || callSession.isClosed() || !callSession.containsMember(LoginSettingsManager.getLoginGid())) {
                                showProgress(true)
                                AppRuntime.getModelManager().sessionModel.createSingleSession(gid)
                            }else {
                                // An existing call held by a different stored device id only shows
                                // an alert. A call on this device asks for confirmation before
                                // re-entering.
                                if(DeviceInfo.getStoredDeviceId(context) != callSession.getDeviceId()) {
                                    showAlterDialog(getString(R.string.calling_on_other_device))
                                    return
                                }
                                TextDialog(context)
                                        .setText(getString(R.string.video_calling))
                                        .setPositiveText(getString(R.string.enter))
                                        .setNegativeText(getString(R.string.cancel))
                                        .setClickListener(object : ButtonClickListener{
                                            override fun onClick(buttonName: String) {
                                                if(buttonName == getString(R.string.enter)) {
                                                    showProgress(true)
                                                    AppRuntime.getModelManager().sessionModel.createSingleSession(gid)
                                                }
                                            }
                                        }).show()
                            }
                        }
                    }
                    // The chosen label selects the permission set and request code. Labels match
                    // by text against the two entries added above.
                    if (list[1] == item) PermissionHelper.requestPermissions(handler, PermissionHelper.audioCameraPermissions, 7)
                    else if (list[0] == item) PermissionHelper.requestPermissions(handler, PermissionHelper.audioPermissions, 5)
                }
            })
            dialog.show()

        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val f = fragment
            // Back closes an open avatar preview and consumes the key. Otherwise normal Back
            // handling applies.
            if (f != null && f.isShown) {
                f.hide(false)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    @NotificationHandler(name="ADD_FREQ_USER_RESULT")
    fun addFreqUserCallback(id: Long, result: Boolean) {
        // Ignores other users, and does nothing when the switch group is absent.
        if (gid != id)
            return
        if(groups.size < 2) {
            return
        }
        // A failure shows a network hint. After 100 ms, success just redraws, while failure calls
        // stateCallback to reset the switch to the model's starred state.
        if(!result) {
            showHint(getString(R.string.fs_please_check_network, getString(R.string.failed_to_add_common_contact)), false)
        }
        val r = result
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                if(r) adapter?.notifyDataSetChanged()
                else stateCallback()
            }
        }, 100L)
    }

    @NotificationHandler(name="REMOVE_FREQ_USERS_RESULT")
    fun removeFreqUserCallback(id: Long, result: Boolean) {
        // Mirror of addFreqUserCallback for removal: failures show the hint and revert the switch
        // after 100 ms.
        if (gid != id)
            return
        if(groups.size < 2) {
            return
        }
        if(!result) {
            showHint(getString(R.string.fs_please_check_network, getString(R.string.failed_to_del_common_contact)), false)
        }
        val r = result
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                if(r) adapter?.notifyDataSetChanged()
                else stateCallback()
            }
        }, 100L)
    }


    @NotificationHandler(name="kUserOnlineListChanged")
    private fun onUserOnlineListChanged(id: Long, result: Boolean) {
        if (gid != id)
            return
        // Reacts only to failures for this gid. Success is left to the no-argument handler of the
        // same notification.
        if(result) return
        if(groups.size < 2) {
            return
        }

        // The switch is reset to the actual online state. That state also picks the message: still
        // online means cancelling failed, and not online means adding failed.
        val newValue = AppRuntime.getModelManager().pushEventHandler.isUserOnline(id)

        groups[0].getListButtonItem(1).setChecked(newValue)

        adapter?.notifyDataSetChanged()

        val prefix = if (newValue) R.string.failed_to_cancel_online_notice else R.string.failed_to_add_online_notice

        showHint(getString(R.string.fs_please_check_network, getString(prefix)), false)
    }


    /**
     * Returns the key, not the value, of the i-th custom field. A missing list, null entry or null
     * key all give an empty string.
     */
    private fun getCustomFieldValue(i: Int) : String {
        if(customFieldList == null) {
            return ""
        }
        val field = customFieldList!![i]
        if(field == null) return ""
        val s = field.key
        return s ?: ""
    }

    /**
     * A missing config counts as not hidden, so the row is shown. The phone and email checks below
     * work the same way.
     */
    private fun isMobileHidden() : Boolean {
        val config = AppRuntime.getModelManager().cacheModel.getMobileConfig()
        return config?.isHide ?: false
    }

    private fun isPhoneHidden() : Boolean {
        val config = AppRuntime.getModelManager().cacheModel.getPhoneConfig()
        return config?.isHide ?: false
    }

    private fun isEmailHidden() : Boolean {
        val config = AppRuntime.getModelManager().cacheModel.getEmailConfig()
        return config?.isHide ?: false
    }

    /**
     * True when positions are hidden by config. initTag then blanks each department row's
     * position.
     */
    private fun isConfigEnabled() : Boolean =
        AppRuntime.getModelManager().cacheModel.isPositionHidden()



    /**
     * Shows the profile summary as a watermark when enabled; otherwise null is passed.
     */
    @NotificationHandler(name="NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        recyclerView.setWaterMark(if (AppRuntime.getModelManager().cacheModel.isWaterMarkEnabled()) UiStyleHelper.getProfileSummary() else null, -1)
    }




    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // The shortcut menu appears only on API 25 and later, when the launcher supports pinned
        // shortcuts, the profile is not the account's own and the bottom bar is visible. Any
        // exception just leaves the menu without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try{
                val account = AppRuntime.getModelManager().accountInfo.getGid();
                val shortCutManager = getSystemService(ShortcutManager::class.java);
                if (shortCutManager != null && shortCutManager.javaClass.getMethod("isRequestPinShortcutSupported") != null &&
                        account != gid && bottomLl.visibility == View.VISIBLE && shortCutManager.isRequestPinShortcutSupported()) {
                    menuInflater.inflate(R.menu.menu_more, menu);
                }

            }catch (e: Exception){

            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.system_more) {
            val list = ArrayList<String>()
            list.add(getString(R.string.add_to_desktop))
            val dialog = ListDialog(context, list)
            dialog.setItemClickListener(object : ListDialog.ItemClickListener {
                override fun onItemClick(item: String) {
                    if (getString(R.string.add_to_desktop) == item){
                        TaskExecutors.getGlobalExecutor().post(object:Task(){
                            override fun run() {
                                // Runs off the main thread. The cached avatar file is tried first,
                                // and the user's avatar drawable is the fallback.
                                var largeBitmap = ImageUtils.loadHeadBitmap(AppRuntime.getModelManager().attachmentModel.getCachedPath("" + gid, false, false), true);
                                if(largeBitmap == null){
                                    var drawable = AvatarUtil.getAvatarForUser(gid) as BitmapDrawable;
                                    largeBitmap = drawable.bitmap;
                                }

                                // The corner radius is half the width, so a square bitmap becomes
                                // a circle. Example: a 96 px bitmap gets a 48 px radius.
                                var bitmap: Bitmap = ImageUtils.roundCorners(largeBitmap, largeBitmap.width / 2.0f);
                                TaskExecutors.getMainExecutor().post(object: Task(){
                                    override fun run() {
                                        // Posted back to the main thread, and skipped if the
                                        // activity is finishing by then.
                                        if(!isFinishing){
                                            ShortcutHelper.requestPinnedShortcut(context,AppRuntime.getModelManager().accountInfo.getBuin(),gid,MessageHelper.getNameOfGid(gid),bitmap);
                                        }
                                    }
                                })
                            }
                        })
                    }
                }
            })
            dialog.show()
        }
        return super.onOptionsItemSelected(item)
    }
}
