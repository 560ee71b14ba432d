package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.util.LongSparseArray
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.AgoraModel
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.model.LoginSettingsManager
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.service.AppNotifier
import im.xinda.youdu.ui.widget.AsyImageView
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.ui.widget.LargeHeadPortraitView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.lib.utils.DeviceInfo

/**
 * Full-screen grid of square tiles, one per member, plus an incoming-call overlay. Tiles are
 * cached by uid in views and re-attached to surfaceRl on each layout pass.
 */
class VideoConferenceActivity : VoipBaseActivity(), View.OnClickListener {

    private lateinit var suspendIV: ImageView
    private lateinit var timeTV: TextView
    private lateinit var addMemberIV: ImageView
    private lateinit var hangupTV: TextView
    private lateinit var waitingBackgroundIV: AsyImageView
    private lateinit var handFreeIV: ImageView
    private lateinit var muteAudioIV: ImageView
    private lateinit var hangupIV: ImageView
    private lateinit var muteVideoIV: ImageView
    private lateinit var surfaceRl: RelativeLayout
    lateinit var middleFloatTV: TextView
    private lateinit var headNameTV: TextView
    private lateinit var headTipTV: TextView
    private lateinit var headView: HeadPortraitView
    private lateinit var waitingHangupIV: ImageView
    private lateinit var waitingAcceptIV: ImageView
    private lateinit var waitingMainRl: RelativeLayout
    private lateinit var memberLl: LinearLayout

    // 每个成员对应的视图缓存
    var views: LongSparseArray<FrameLayout> = LongSparseArray()

    override fun getContentViewId(): Int {
        return R.layout.activity_video_conference
    }

    //展示会议成员的头像
    private fun showMemberHeads() {
        // Heads are shown only while an incoming call is unanswered and not finished. Each run
        // clears and rebuilds the row.
        if (!connected && called && finished == false) {
            memberLl.removeAllViews()
            for (uid in members) {
                // The inviter is left out because the large head view above already shows the
                // inviter.
                if (uid == inviter) {
                    continue
                }
                val margin = AppUtils.dp2px(this, 4f)
                val size = AppUtils.dp2px(this, 32f)
                val headView = HeadPortraitView(this)
                val lp = LinearLayout.LayoutParams(size, size)
                lp.setMargins(margin, margin, margin, margin)
                headView.layoutParams = lp
                memberLl.addView(headView)
                ImageLoader.getInstance().loadUserAvatar(headView, uid)
            }
        }
    }

    companion object {
        //添加成员的请求码
        private val AT_ADD_MEMBER = 1
    }

    //等待对方应答，超时则结束
    fun waitCalling() {
        // This stops the 5 s polling chain. Nothing else cancels the posted task.
        if (isFinishing || connected) {
            return
        }

        val now = System.currentTimeMillis()
        //等待时间超过60s，发起者取消会议，未接受着无应答
        if (now - callStartTime > 60 * 1000) {
            finishForMessage(getString(R.string.no_response))
            return
        }
        if (now - callStartTime < 20 * 1000 && now - callStartTime >= 10 * 1000) {
        }

        //5秒后再次检查
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                waitCalling()
            }
        }, 5000)
    }

    /**
     * 移除无效的view
     */
    private fun removeStaleViews() {
        // Stale keys are collected first, because removing entries while walking keyAt indices
        // would shift them and skip entries.
        val stale = ArrayList<Long>(0)
        for (index in 0 until views.size()) {
            val uid = views.keyAt(index)
            if (members.indexOf(uid) == -1) {
                stale.add(uid)
            }
        }
        for (uid in stale) {
            views.remove(uid)
        }

        // 为所有成员创建视图
        for (uid in members) {
            // Every current member gets a tile, including ones whose media has not arrived yet.
            getOrCreateLayout(uid)
        }
    }

    /**
     * 展示视图排列
     */
    private fun layoutSurfaces() {
        removeStaleViews()
        surfaceRl.removeAllViews()
        for (i in 0 until members.size) {
            val view = getOrCreateLayout(members[i])
            // Cached tiles may still sit in a parent, and addView would throw for a view that
            // already has one.
            val parent = view.parent as ViewGroup?
            if (parent != null) {
                parent.removeView(view)
            }
            // This must come before bindMemberView, because placeRemoteView reads this tile's
            // RelativeLayout params.
            surfaceRl.addView(view)
            // 绑定头像和视频视图
            bindMemberView(view, i)
        }
    }

    @NotificationHandler(name = "kVoipInfoChanged")
    private fun onVoipInfoChanged(sessionId: String) {
        if (sessionId != this.sessionId) {
            return
        }

        val session = this.agoraModel.getMember(sessionId)
        // This leaves when the session has ended or the current user is no longer listed in it.
        if (session.isClosed() || !session.containsMember(CurrentUser.getGid())) {
            leave(AgoraModel.Reason.Leave, R.string.conversation_end)
            return
        }

        var uids = session.getMembers()
        // A null member list is treated as empty.
        if (uids == null) {
            uids = ArrayList(0)
        }

        updateMembers(uids)
        this.updateUI()
    }

    /**
     * 有人拒绝通话
     */
    @NotificationHandler(name = "kVoipUserReuse")
    private fun onUserRefuse(sessionId: String, uid: Long, device: String) {
        if (sessionId != this.sessionId) {
            return
        }

        // A refusal from this account on another device ends the call here. The same device id
        // returns without finishing.
        if (uid == LoginSettingsManager.getLoginGid()) {
            // 确定是否是当前设备
            val deviceId = DeviceInfo.getStoredDeviceId(this)
            if (deviceId != device) {
                finishForMessage(getString(R.string.reject_by_other_device))
            }

            return
        }

        // A refusal by another member is handled as a membership change.
        this.onVoipInfoChanged(sessionId)
    }

    /**
     * 未加入的成员显示等待视图
     */
    private fun updateWaitingOverlay(uid: Long) {
        val index = members.indexOf(uid)
        if (index == -1) {
            return
        }

        val root = this.getOrCreateLayout(uid)
        val waitingOverlay = root.findViewById<View>(R.id.video_conference_head_waiting_ll) as LinearLayout
        waitingOverlay.visibility =
            if (CurrentUser.getGid() != uid && !hasUserJoined(uid))
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * 有人加入
     */
    @NotificationHandler(name = "kVoipUserJoin")
    private fun onUserJoin(sessionId: String, uid: Long) {
        val mediaChatInfo = this.agoraModel.chatInfo
        // 已经在其他设备接听
        if (uid.toInt() == mediaChatInfo.callMode && !joining) {
            finishForMessage(getString(R.string.answered_by_other_device))
            return
        }
        joinChannel()
    }

    override fun updateUI() {
        // Waiting views and buttons still refresh after finished, but tile layout is skipped.
        updateWaitingViews()
        updateControlButtons()
        if (finished) {
            return
        }

        layoutSurfaces()
    }

    override fun findViewsId() {
        suspendIV =
            findViewById<View>(R.id.video_conference_suspend_imageview) as ImageView
        hangupIV =
            findViewById<View>(R.id.video_conference_hang_up_imageview) as ImageView
        handFreeIV =
            findViewById<View>(R.id.video_conference_hand_free_imageview) as ImageView
        muteAudioIV =
            findViewById<View>(R.id.video_conference_audio_op_to_mute_imageview) as ImageView
        muteVideoIV =
            findViewById<View>(R.id.video_conference_open_camera_imageview) as ImageView
        timeTV =
            findViewById<View>(R.id.video_conference_time_textview) as TextView
        surfaceRl =
            findViewById<View>(R.id.video_conference_surface_rl) as RelativeLayout
        addMemberIV =
            findViewById<View>(R.id.video_conference_add_member_imageview) as ImageView
        hangupTV =
            findViewById<View>(R.id.video_conference_hand_up_textview) as TextView
        middleFloatTV =
            findViewById<View>(R.id.video_conference_middle_tip_textview) as TextView

        waitingMainRl =
            findViewById<View>(R.id.video_call_waiting_main_rl) as RelativeLayout
        waitingHangupIV =
            findViewById<View>(R.id.video_call_waiting_called_op_to_hang_up_imageview) as ImageView
        waitingAcceptIV =
            findViewById<View>(R.id.video_call_waiting_called_op_accept_imageview) as ImageView

        headView =
            findViewById<View>(R.id.video_call_waiting_head_middle_imageview) as HeadPortraitView
        headNameTV =
            findViewById<View>(R.id.video_call_waiting_head_middle_name_textview) as TextView
        headTipTV =
            findViewById<View>(R.id.video_call_waiting_head_middle_tip_textview) as TextView
        waitingBackgroundIV =
            findViewById<View>(R.id.video_call_waiting_background_imageview) as AsyImageView
        // Alpha 243 of 255 lays a nearly opaque dark tint over the inviter avatar used as the
        // background.
        this.waitingBackgroundIV.setColorFilter(Color.argb(243, 43, 51, 63))

        memberLl =
                findViewById<View>(R.id.video_call_waiting_member_ll) as LinearLayout
    }

    override fun loadDataAndBindListeners() {
        // The toolbar is hidden so the video grid can use the whole screen.
        this.toolbar.setBackgroundColor(0x0)
        this.toolbar.setVisibility(View.GONE)
        suspendIV.setOnClickListener(this)
        muteAudioIV.setOnClickListener(this)
        muteVideoIV.setOnClickListener(this)
        handFreeIV.setOnClickListener(this)
        hangupIV.setOnClickListener(this)
        addMemberIV.setOnClickListener(this)
        waitingHangupIV.setOnClickListener(this)
        waitingAcceptIV.setOnClickListener(this)
    }

    override fun onRecover() {
    }

    override fun initLocalVideo() {
        if (!isVideo) {
            return
        }

        this.setLocalVideo(true)
    }

    override fun initLocalAudio() {
        if (isVideo) {
            return
        }

        this.setLocalVideo(false)
    }

    override fun renderRemoteView(uid: Int, surfaceView: SurfaceView) {
        // The engine reports uids as Int, and members are matched as Long.
        placeRemoteView(surfaceView, uid.toLong())
    }

    /**
     * 更新成功链接
     */
    public override fun updateForConnected(uid: Int) {
        this.updateUI()
    }

    public override fun updateForUserJoined(uid: Int) {
        this.updateWaitingOverlay(uid.toLong())
    }

    public override fun updateForUserOffline(uid: Int) {
    }

    public override fun updateTimeTextView(timeString: String) {
        timeTV.text = timeString
    }

    public override fun updateForMutedVideo(uid: Long, muted: Boolean) {
        val index = members.indexOf(uid)
        if (index == -1) {
            return
        }

        val view = this.getOrCreateLayout(uid)
        this.bindMemberView(view, index)
    }

    public override fun updateForFinished(msg: String) {
        this.middleFloatTV.visibility = View.VISIBLE
        this.middleFloatTV.text = msg
    }

    /**
     * 创建视频并进入mode
     */
    public override fun createRoomAndInitMode() {
        if (finished) {
            return
        }

        this.agoraModel.createChat(
            this.sessionId, members, isVideo,
            object : Callback<Int> {
                override fun onResult(retCode: Int?) {
                    // A null result falls to the else branch, giving the generic start-failed
                    // message.
                    when (retCode) {
                        0 -> {
                            initLocalMedia()
                            // This is set before waitCalling, which measures elapsed time from it.
                            callStartTime = System.currentTimeMillis()
                            hangupTV.text = getString(R.string.cancel)
                            waitCalling()
                        }
                        // 创建失败
                        1104 -> finishForMessage(getString(R.string.video_chating_please_try_again))

                        else -> finishForMessage(getString(if (isVideo) R.string.start_video_call_failed else R.string.start_voice_call_failed))
                    }
                }
            }
        )
    }

    /**
     * 加入聊天室
     */
    public override fun joinRoomAndInit(showAlert: Boolean) {
        if (finished || !initTag()) {
            return
        }

        this.agoraModel.checkJoin(
            this.sessionId,
            object : Callback<Boolean> {
                override fun onResult(success: Boolean?) {
                    runAfterDelay(
                        object : Callback<Boolean> {
                            override fun onResult(v: Boolean?) {
                                if (success!!) {
                                    initLocalMedia()
                                    joinChannel()
                                } else {
                                    val message =
                                        getString(if (isVideo) R.string.join_video_call_failed else R.string.join_voice_call_failed)
                                    if (showAlert) {
                                        finishForMessage(message)
                                    } else {
                                        showAlterDialog(message)
                                    }
                                }
                            }
                        }
                    )
                }
            }
        )
    }

    private fun initTag(): Boolean {
        // A non-zero joinRoomTime means a join is in flight, so repeated accept taps return here.
        // runAfterDelay resets it to 0.
        if (joinRoomTime > 0) {
            return false
        }

        joinRoomTime = System.currentTimeMillis()

        this.middleFloatTV.visibility = View.VISIBLE
        this.middleFloatTV.text = getString(R.string.connecting)
        return true
    }

    private fun runAfterDelay(b: Callback<Boolean>) {
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                joinRoomTime = 0
                middleFloatTV.visibility = View.GONE
                b.onResult(true)
            }
        }, Math.max(0L, 500 - (System.currentTimeMillis() - this.joinRoomTime)))
    }

    private fun addMembers(select: ArrayList<Long>) {
        if (finished) {
            return
        }

        // Only the newly selected uids are sent, using defaultVideo rather than isVideo.
        this.agoraModel.createChat(
            sessionId,
            select,
            defaultVideo,
            object : Callback<Int> {
                override fun onResult(retCode: Int?) {
                    // A failed add finishes the whole call, not just the add. A null result counts
                    // as failure.
                    if (retCode == null || retCode != 0) {
                        finishForMessage(getString(R.string.add_members_failed))
                    }
                }
            }
        )
    }

    override fun onClick(v: View) {
        // All buttons do nothing once finished is set. That includes after a minimize that returns
        // true.
        if (finished) {
            return
        }

        when (v.id) {
            //挂断
            R.id.video_conference_hang_up_imageview -> {
                val info = this.agoraModel.chatInfo
                // Multi-party calls use Leave and others use Cancel.
                leave(
                    if (info.type == im.xinda.youdu.item.MediaChatInfo.Type.VideoConference) AgoraModel.Reason.Leave else AgoraModel.Reason.Cancel,
                    R.string.conversation_end
                )
            }
            //开启/禁止 关闭摄像头
            R.id.video_conference_open_camera_imageview -> {
                openCamera()
                updateControlButtons()
            }
            //切换摄像头
            R.id.video_conference_hand_free_imageview -> {
                switchCamera()
            }
            //开启/禁止 静音
            R.id.video_conference_audio_op_to_mute_imageview -> {
                mutedAudio()
                updateControlButtons()
            }
            //开始会议
            R.id.video_call_waiting_called_op_accept_imageview ->
                //更新会议状态，加入房间
                this.joinRoomAndInit()
            //拒绝会议
            R.id.video_call_waiting_called_op_to_hang_up_imageview -> {
                leave(AgoraModel.Reason.Refuse, R.string.rejected_call_end)

            }
            //成员添加
            R.id.video_conference_add_member_imageview -> {
                // Current members are passed as the initial selection.
                val init = ArrayList<Long>()
                init.addAll(members)
                ActivityNavigator.openSessionMemberSelectorMulti(
                    this, sessionId, getString(R.string.add_members),
                    getString(R.string.determine), init,
                    7,
                    AT_ADD_MEMBER
                )
            }
            //隐藏当前视图
            R.id.video_conference_suspend_imageview -> {
                // The minimizeCall result becomes finished, which also stops updateUI from laying
                // out tiles.
                finished = AppNotifier.getInstance().minimizeCall(
                    this,
                    AT_SYSTEM_SETTING
                )
            }
        }
    }

    private fun setLocalVideo(enabled: Boolean) {
        this.agoraModel.setVideoEnabled(enabled, true)
        this.muteVideoIV.setImageDrawable(this.drawableOf(if (enabled) R.drawable.a12300_038_002 else R.drawable.a12300_038))
        placeRemoteView(agoraModel.voipEngine.localSurfaceView, CurrentUser.getGid())
    }

    private fun getOrCreateLayout(uid: Long): FrameLayout {
        var root = this.views.get(uid)
        if (root == null) {
            root = View.inflate(this, R.layout.video_conference_surface_item, null) as FrameLayout
            views.put(uid, root)
        }

        return root!!
    }

    /*
     * 根据xy确定位置
     */
    private fun getGridPosition(index: Int): Point {
        // Example with 5 members: n = 3, rows = 1, and index 4 gives row 1, column 1. Row 1 equals
        // rows, and the last row holds 5 % 3 = 2 tiles, so xDelta = itemWidth / 2 to centre those
        // two. Five members also get yDelta = itemWidth / 2, so x = screenWidth / 3 + itemWidth /
        // 2.
        val screenWidth = AppUtils.getScreenWidth(this)
        val n = if (members.size > 4) 3 else 2
        val rows = members.size / n

        val itemWidth = screenWidth / n

        val row = index / n
        val column = index % n

        // 水平居中处理
        var xDelta = 0
        // Only a partial last row can match. When members.size is a multiple of n, the highest
        // index (size - 1) / n is below rows, so no shift applies.
        if (row == rows) {
            xDelta = itemWidth * (n - this.getLastRowCount(n)) / 2
        }
        // 垂直居中处理
        var yDelta = 0
        // This reduces to 5 or 6 members. Three or four members fill two rows of two with no
        // vertical offset, and more than six get none either.
        if (this.members.size >= 3 && 5 <= this.members.size && 6 >= this.members.size) {
            yDelta = itemWidth / 2
        } else if (this.members.size < 3) {
            yDelta = itemWidth / 2
        }
        // y also steps by screenWidth / n, so rows are as tall as columns are wide and tiles stay
        // square.
        return Point(screenWidth * column / n + xDelta, screenWidth * row / n + yDelta)
    }

    /*
     * 获取我们拍中最后一行的人数
     */
    private fun getLastRowCount(n: Int): Int {
        // A full last row counts as n, not 0. For example, 7 members with n = 3 gives 1, and 6
        // members gives 3.
        return if (members.size % n != 0) members.size % n else n
    }

    private fun hasUserJoined(uid: Long): Boolean {
        val session = this.agoraModel.getMember(sessionId)

        return session != null && session.hasJoined(uid)
    }

    private fun placeRemoteView(view: SurfaceView?, uid: Long) {
        val index = this.members.indexOf(uid)
        if (index == -1) {
            return
        }

        val screenWidth = AppUtils.getScreenWidth(this)
        val itemWidth = if (this.members.size > 4)
            screenWidth / 3
        else
            screenWidth / 2
        val corner = this.getGridPosition(index)
        // 添加顺序，根据index定位置
        val surfaceLayout = getOrCreateLayout(uid)
        // A surface added below goes after the tile's own children, so index 2 is treated as the
        // previous surface's slot and cleared first.
        if (surfaceLayout.childCount > 2) {
            surfaceLayout.removeViews(2, 1)
        }
        if (view != null) {
            // 清除原有视图
            val viewParent = view.parent as ViewGroup?
            if (viewParent != null) {
                viewParent.removeView(view)
            }
            val myGid = CurrentUser.getGid()
            // 只有是自己或已加入的成员才添加视图
            if (!isVideoEnabled(uid) && (myGid == uid || hasUserJoined(uid))) {
                surfaceLayout.addView(view)
            }
        }

        // 更新等待视图
        updateWaitingOverlay(uid)
        // The cast needs layout params from surfaceRl, so the tile must already be added there.
        // Otherwise the params are null or of another type and the cast throws.
        val lp = surfaceLayout.layoutParams as RelativeLayout.LayoutParams
        lp.width = itemWidth
        lp.height = itemWidth
        lp.topMargin = corner.y
        lp.leftMargin = corner.x
        surfaceLayout.layoutParams = lp
    }

    private fun isVideoEnabled(uid: Long): Boolean {
        return this.agoraModel.isAudioEnabled(uid, this.defaultVideo)
    }

    private fun bindMemberView(view: View, index: Int) {
        val headView =
            view.findViewById<View>(R.id.video_conference_head_imageview) as LargeHeadPortraitView
        headView.isAnononymousChatted = false
        ImageLoader.getInstance().loadUserAvatar(
            headView,
            members[index]
        )
        // The engine looks up surfaces by Int, so the Long member id is narrowed with toInt().
        this.placeRemoteView(
            this.agoraModel.voipEngine.getRemoteSurfaceView(members[index].toInt()),
            members[index]
        )
    }

    private fun updateWaitingViews() {
        this.waitingMainRl.visibility = if (this.isWaitingState()) View.VISIBLE else View.GONE
        if (this.connected) {
            return
        }

        if (!this.called) {
            // When called is false, the time field shows a waiting text instead of a duration.
            this.timeTV.text = getString(R.string.waiting_for_call)
            return
        }

        if (!this.isWaitingState()) {
            return
        }

        this.headNameTV.text = MessageHelper.getNameOfGid(inviter)
        ImageLoader.getInstance().loadUserAvatar(this.headView, inviter)
        ImageLoader.getInstance().loadUserAvatar(this.waitingBackgroundIV, inviter)
        this.headTipTV.setText(if (isVideo) R.string.invite_you_to_video_call else R.string.invite_you_to_voice_call)

        this.showMemberHeads()
    }

    private fun isWaitingState(): Boolean {
        // An inviter of -1L never counts as waiting.
        return this.called && !this.connected && this.inviter != -1L
    }

    /**
     * 更新是否静音
     */
    private fun updateControlButtons() {
        muteAudioIV.setImageDrawable(drawableOf(if (audioMuted) R.drawable.a12300_036_002 else R.drawable.a12300_036))
        muteVideoIV.setImageDrawable(drawableOf(if (isVideo) R.drawable.a12300_038_002 else R.drawable.a12300_038))
        hangupTV.text =
            if (connected || called) getString(R.string.hang_up) else getString(R.string.cancel)
    }

    /**
     * 添加会议成员：多选类型确定方式
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed selector result changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == AT_ADD_MEMBER) {
            val select = data?.getSerializableExtra("select") as ArrayList<Long>
            this.addMembers(select)
        }
    }

}
