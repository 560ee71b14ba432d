/*
 * Runs the one-to-one voice or video call screen on top of VoipBaseActivity: it binds the call
 * views, starts or joins the call through agoraModel, and redraws its panels from shared flags
 * such as isVideo, connected, called, opVisible, audioMuted and audioSpeaker. An outgoing call
 * goes through createRoomAndInitMode, which on success starts local media and a polling loop that
 * ends the call after about a minute without an answer. An incoming call shows a waiting panel
 * whose accept button leads to joinRoomAndInit. The local and remote SurfaceViews from voipEngine
 * move between a big and a small frame, and swapRenderViews records which view is in which frame
 * in remoteViewsSwapped. Notification handlers filtered by sessionId end the screen on a refusal
 * or certain joins, or turn the call into audio when the call type changes.
 */
package im.xinda.youdu.ui.activities

import android.graphics.Color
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
import im.xinda.youdu.lib.utils.DeviceInfo
import im.xinda.youdu.model.AgoraModel
import im.xinda.youdu.model.LoginSettingsManager
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.service.AppNotifier
import im.xinda.youdu.ui.utils.ViewAnimator
import im.xinda.youdu.ui.widget.AsyImageView
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.utils.Callback

/**
 * Call screen for a single peer (sessionInfo.peerGid); all view fields are lateinit and set in
 * findViewsId, so reading one before that runs throws UninitializedPropertyAccessException.
 */
class DoubleMeetingActivity : VoipBaseActivity(), View.OnClickListener {

    /**
     * Set once the call type changes to audio; it stops scheduleCallTimeoutCheck from showing its
     * 10-second tip.
     */
    private var videoDisabled = false
    private lateinit var videoLl: LinearLayout
    private lateinit var audioLl: LinearLayout
    private lateinit var timeTV: TextView
    private lateinit var videoToAudioIV: ImageView
    private lateinit var videoHangUpIV: ImageView
    private lateinit var videoSwitchCameraIV: ImageView
    private lateinit var audioMuteIV: ImageView
    private lateinit var audioHangUpIV: ImageView
    private lateinit var audioSpeakerIV: ImageView
    private lateinit var middleFloatTipTV: TextView
    private lateinit var backgroundIV: AsyImageView
    private lateinit var headView: HeadPortraitView
    private lateinit var headNameTV: TextView
    private lateinit var headLl: LinearLayout
    private lateinit var suspendIV: ImageView
    private lateinit var opLl: LinearLayout
    /**
     * Whether the bottom controls and suspend icon are meant to be shown; flipped by
     * initToolbarViews and reset to true by switchToAudioMode.
     */
    private var opVisible = true
    private lateinit var bigFrameLl: FrameLayout
    private lateinit var smallFrameLl: FrameLayout
    /**
     * False means the next swapRenderViews puts the local view in the big frame and the remote
     * view in the small one; true means the reverse.
     */
    private var remoteViewsSwapped = false
    private lateinit var waitingMainRl: RelativeLayout
    private lateinit var waitingHangupIV: ImageView
    private lateinit var waitingAcceptIV: ImageView
    private lateinit var waitingHeadView: HeadPortraitView
    private lateinit var waitingHeadTipTV: TextView
    private lateinit var waitingHeadNameTV: TextView
    private lateinit var waitingBackgroundIV: AsyImageView
    private lateinit var waitingSwitchToAudioLl: LinearLayout
    private lateinit var waitingSwitchToAudioIV: ImageView

    override fun findViewsId() {
        videoLl = findViewById(R.id.double_meeting_video_op_ll)
        audioLl = findViewById(R.id.double_meeting_audio_op_ll)
        suspendIV = findViewById(R.id.suspend_imageview)
        middleFloatTipTV = findViewById(R.id.double_meeting_middle_tip_textview)

        bigFrameLl = findViewById(R.id.double_meeting_big_surface_frame)
        smallFrameLl = findViewById(R.id.double_meeting_small_surface_frame)

        timeTV = findViewById(R.id.double_meeting_top_op_time_textview)
        videoToAudioIV = findViewById(R.id.double_meeting_video_op_to_audio_imageview)
        videoHangUpIV = findViewById(R.id.double_meeting_video_op_to_hang_up_imageview)
        videoSwitchCameraIV = findViewById(R.id.double_meeting_video_op_to_switch_camera_imageview)
        audioMuteIV = findViewById(R.id.double_meeting_audio_op_to_mute_imageview)
        audioHangUpIV = findViewById(R.id.double_meeting_audio_op_to_hang_up_imageview)
        audioSpeakerIV = findViewById(R.id.double_meeting_audio_op_to_speaker_imageview)
        backgroundIV = findViewById(R.id.audio_call_background_imageview)
        // 255 * 0.954 = 243.27, truncated to alpha 243, so the dark tint almost hides the avatar
        // that updateConnectingUI loads into this view.
        backgroundIV.setColorFilter(Color.argb((255 * 0.954).toInt(), 43, 51, 63))
        headView = findViewById(R.id.audio_call_head_middle_imageview)
        headNameTV = findViewById(R.id.audio_call_head_middle_name_textview)
        headLl = findViewById(R.id.audio_call_header_middle_ll)
        opLl = findViewById(R.id.double_meeting_op_ll)

        waitingMainRl = findViewById(R.id.video_call_waiting_main_rl)
        waitingHangupIV = findViewById(R.id.video_call_waiting_called_op_to_hang_up_imageview)
        waitingAcceptIV = findViewById(R.id.video_call_waiting_called_op_accept_imageview)
        waitingHeadView = findViewById(R.id.video_call_waiting_head_middle_imageview)
        waitingHeadNameTV = findViewById(R.id.video_call_waiting_head_middle_name_textview)
        waitingHeadTipTV = findViewById(R.id.video_call_waiting_head_middle_tip_textview)
        waitingBackgroundIV = findViewById(R.id.video_call_waiting_background_imageview)
        // Same nearly opaque tint as the audio background, applied over the inviter's avatar.
        waitingBackgroundIV.setColorFilter(Color.argb((255 * 0.954).toInt(), 43, 51, 63))
        waitingSwitchToAudioLl = findViewById(R.id.video_call_waiting_video_op_to_audio_ll)
        waitingSwitchToAudioIV = findViewById(R.id.video_call_waiting_video_op_to_audio_imageview)
        findViewById<View>(R.id.video_call_waiting_called_member_ll).visibility = View.GONE
    }

    override fun loadDataAndBindListeners() {
        // The call screen draws its own controls, so the inherited toolbar is made transparent and
        // hidden.
        toolbar.setBackgroundColor(Color.argb(0, 0, 0, 0))
        toolbar.visibility = View.GONE
        videoToAudioIV.setOnClickListener(this)
        videoHangUpIV.setOnClickListener(this)
        videoSwitchCameraIV.setOnClickListener(this)
        audioMuteIV.setOnClickListener(this)
        audioHangUpIV.setOnClickListener(this)
        audioSpeakerIV.setOnClickListener(this)
        waitingHangupIV.setOnClickListener(this)
        waitingAcceptIV.setOnClickListener(this)
        suspendIV.setOnClickListener(this)
        smallFrameLl.setOnClickListener(this)
        bigFrameLl.setOnClickListener(this)
        opLl.setOnClickListener(this)
        // Shown by default; updateWaitingUI hides it again for a voice invitation.
        waitingSwitchToAudioLl.visibility = View.VISIBLE
        waitingSwitchToAudioIV.setOnClickListener(this)
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_double_meeting
    }

    override fun initSecondaryIfOvermuch() {
        super.initSecondaryIfOvermuch()
        val chatInfo = agoraModel.chatInfo
        // Only re-attaches media when the engine already holds a live chat for this same session,
        // for example when the screen is reopened during a call.
        if (chatInfo.isConversational && sessionId == agoraModel.chatInfo.sessionId) {
            initLocalMedia()
            // Runs 200 ms later on the main executor, so the remote view is looked up after the
            // local media has been initialised.
            TaskExecutors.getMainExecutor().postDelayed(object : Task() {
                override fun run() {
                    // Long.toInt keeps only the low 32 bits of peerGid, and that value is used as
                    // the engine uid everywhere in this class.
                    val uid = sessionInfo!!.peerGid.toInt()
                    val sv = agoraModel.voipEngine.getRemoteSurfaceView(uid)
                    if (sv != null) {
                        val parent = sv.parent as ViewGroup?

                        parent?.removeView(sv)
                        sv.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        renderRemoteView(uid, agoraModel.voipEngine.getRemoteSurfaceView(uid))
                    }

                }
            }, 200)
        }
    }

    /**
     * shows the local video view in the big frame
     */
    override fun initLocalVideo() {
        if (!isVideo)
            return
        bigFrameLl.visibility = View.VISIBLE
        agoraModel.setVideoEnabled(isVideo, false)
        val v = agoraModel.voipEngine.localSurfaceView
        // Clears the big frame so it only ever holds the local surface at this point.
        bigFrameLl.removeAllViews()
        // the view may still sit in an earlier call screen's frame
        (v.parent as ViewGroup?)?.removeView(v)
        bigFrameLl.addView(v)
    }

    /**
     * shows the mute state on the mute button
     * and hides the video view (bigFrameLl)
     */
    override fun initLocalAudio() {
        if (isVideo)
            return
        turnOnSensor()
        agoraModel.setVideoEnabled(isVideo, false)
        // The _002 drawable marks the muted state; the same choice is repeated in onClick and
        // updateConnectingUI.
        audioMuteIV.setImageDrawable(drawableOf(if (audioMuted) R.drawable.a12300_036_002 else R.drawable.a12300_036))
        // Voice mode needs no video surface, so the big frame is hidden.
        bigFrameLl.visibility = View.GONE
    }

    /**
     * add surfaceView as video view to smallFrame
     * swap RenderViews
     */
    override fun renderRemoteView(uid: Int, surfaceView: SurfaceView) {
        if (!isVideo)
            return
        smallFrameLl.visibility = View.VISIBLE
        // The small frame is emptied before the add, so it never holds two surfaces;
        // swapRenderViews then rearranges both frames.
        smallFrameLl.removeAllViews()
        smallFrameLl.addView(surfaceView)
        swapRenderViews()
    }

    override fun updateForConnected(uid: Int) {
        middleFloatTipTV.visibility = View.GONE
        // Redraws both panels now that connected is true, which hides the waiting panel and shows
        // the timer and the enabled buttons.
        updateUI()
    }

    /**
     * setRingSeconds to chatInfo
     */
    override fun updateForUserJoined(uid: Int) {
        val chatInfo = agoraModel.chatInfo
        chatInfo.ringSeconds = uid
    }

    override fun updateForUserOffline(uid: Int) {
    }

    override fun updateForMutedVideo(uid: Long, muted: Boolean) {
    }

    override fun updateTimeTextView(timeString: String) {
        // Called with the formatted call duration; the view is only visible once connected.
        timeTV.text = timeString
    }

    override fun updateForFinished(msg: String) {
        // Leaves the final message (for example the end reason) in the middle of the screen.
        middleFloatTipTV.visibility = View.VISIBLE
        middleFloatTipTV.text = msg
    }

    override fun onRecover() {
    }

    override fun updateUI() {
        // Connecting UI runs first; updateWaitingUI may then overwrite timeTV's text for an
        // outgoing call that is not yet connected.
        updateConnectingUI()
        updateWaitingUI()
    }

    override fun createRoomAndInitMode() {
        // A finished screen must not start a new call.
        if (finished)
            return

        val peerGid = sessionInfo!!.peerGid
        agoraModel.createChatWithUser(sessionId, peerGid, isVideo, object : Callback<Int> {
            override fun onResult(id: Int?) {
                // Result 0 is the only success path: media starts, callStartTime is stored and the
                // 5-second timeout loop begins from it.
                if (id != null && id == 0) {
                    initLocalMedia()
                    callStartTime = System.currentTimeMillis()
                    scheduleCallTimeoutCheck()
                } else if (id != null && id == 1102) {
                    val msg = getString(R.string.subscriber_busy)
                    finishForMessage(msg)
                } else if (id != null && id == 1104) {
                    val msg = getString(R.string.video_chating_please_try_again)
                    finishForMessage(msg)
                } else {
                    // The failure text depends on isVideo, for example start_voice_call_failed for
                    // an audio call.
                    val failedHint = getString(if (isVideo) R.string.start_video_call_failed else R.string.start_voice_call_failed)
                    finishForMessage(failedHint)
                }
            }

        })
    }

    override fun joinRoomAndInit(add: Boolean) {
        // initTag returns false while an earlier join is still pending, so a second accept tap is
        // dropped.
        if (finished || !initTag())
            return
        agoraModel.checkJoin(sessionId, object : Callback<Boolean> {
            override fun onResult(res: Boolean?) {
                delayJoinRoomCheck(object : Callback<Boolean> {
                    override fun onResult(value: Boolean?) {
                        // The decision uses res from checkJoin; the value passed by
                        // delayJoinRoomCheck is always true and is ignored.
                        if (res!!) {
                            initLocalMedia()
                            joinChannel()
                        } else {
                            val msg = getString(if (isVideo) R.string.join_video_call_failed else R.string.join_voice_call_failed)
                            // When add is true the screen closes with the message; otherwise it
                            // stays open and shows a dialog.
                            if (add) {
                                finishForMessage(msg)
                            } else {
                                showAlterDialog(msg)
                            }
                        }
                    }
                })
            }
        })
    }

    private fun initTag(): Boolean {
        // joinRoomTime above zero marks a join in progress; delayJoinRoomCheck sets it back to 0.
        if (joinRoomTime > 0)
            return false
        joinRoomTime = System.currentTimeMillis()
        // Shows the connecting tip that delayJoinRoomCheck hides again.
        middleFloatTipTV.visibility = View.VISIBLE
        middleFloatTipTV.text = getString(R.string.connecting)
        return true
    }

    /**
     * waits until 500 ms after the join started, then clears the join time,
     * hides middleFloatTipTV and calls back
     */
    private fun delayJoinRoomCheck(callback: Callback<Boolean>) {
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                this@DoubleMeetingActivity.joinRoomTime = 0
                this@DoubleMeetingActivity.middleFloatTipTV.visibility = View.GONE
                callback.onResult(true)
            }
        }, Math.max(0L, 500 - (System.currentTimeMillis() - joinRoomTime)))
    }

    override fun onClick(v: View) {
        // While finished or earClose is set, every button and frame tap is ignored.
        if (finished || earClose)
            return
        when (v.id) {
            R.id.double_meeting_audio_op_to_mute_imageview -> {
                // Mute and speaker buttons stay inactive (drawn at alpha 0.5) until the call
                // connects.
                if (!connected)
                    return
                mutedAudio()
                audioMuteIV.setImageDrawable(drawableOf(if (audioMuted) R.drawable.a12300_036_002 else R.drawable.a12300_036))
            }
            R.id.double_meeting_audio_op_to_hang_up_imageview, R.id.double_meeting_calling_op_to_hang_up_imageview, R.id.double_meeting_video_op_to_hang_up_imageview ->
                leave(if (v.id == R.id.double_meeting_calling_op_to_hang_up_imageview || !connected) AgoraModel.Reason.Cancel else AgoraModel.Reason.Leave, R.string.conversation_end)
            R.id.double_meeting_audio_op_to_speaker_imageview -> {
                if (!connected)
                    return
                switchSpeaker()
                audioSpeakerIV.setImageDrawable(drawableOf(if (audioSpeaker) R.drawable.a12300_037_002 else R.drawable.a12300_037))
                // The middle tip holds the earpiece hint set in updateConnectingUI, so it is shown
                // only while the speaker is off.
                middleFloatTipTV.visibility = if (audioSpeaker) View.GONE else View.VISIBLE
            }
            R.id.double_meeting_video_op_to_audio_imageview, R.id.video_call_waiting_video_op_to_audio_imageview -> requestSwitchToAudio()
            R.id.double_meeting_video_op_to_switch_camera_imageview -> switchCamera()
            // finished takes the result of minimizeCall, so a true result makes later taps on this
            // screen do nothing.
            R.id.suspend_imageview -> finished = AppNotifier.getInstance().minimizeCall(this, AT_SYSTEM_SETTING)
            // Accepting an incoming call joins the room; switching to audio reuses this path
            // through performClick.
            R.id.video_call_waiting_called_op_accept_imageview -> joinRoomAndInit()
            R.id.video_call_waiting_called_op_to_hang_up_imageview -> leave(AgoraModel.Reason.Refuse, R.string.rejected_call_end)
            R.id.double_meeting_big_surface_frame, R.id.double_meeting_op_ll -> {//Toggle ToolView
                // Tapping the video area toggles the controls only during a connected video call.
                if (!connected || !isVideo)
                    return
                initToolbarViews()
            }

            R.id.double_meeting_small_surface_frame -> {
                //Swap Views
                val uid = sessionInfo!!.peerGid.toInt()
                val remoteView = agoraModel.voipEngine.getRemoteSurfaceView(uid)
                val localView = agoraModel.voipEngine.localSurfaceView
                // Both surfaces lose their top and overlay order before the swap, which then gives
                // it back to whichever view lands in the small frame.
                localView.setZOrderOnTop(false)
                localView.setZOrderMediaOverlay(false)
                remoteView.setZOrderOnTop(false)
                remoteView.setZOrderMediaOverlay(false)
                swapRenderViews()
            }
            else -> {
            }
        }
    }

    private fun initToolbarViews() {
        opVisible = !opVisible
        if (opVisible) {
            opLl.visibility = View.VISIBLE
            suspendIV.visibility = View.VISIBLE
            ViewAnimator.fadeIn(opLl, 150)
            ViewAnimator.fadeInIcon(suspendIV, 150)
        } else {
            ViewAnimator.fadeOut(opLl, 150)
            ViewAnimator.fadeOutIcon(suspendIV, 150)
        }
    }

    private fun swapRenderViews() {
        // Both frames must already hold a surface; otherwise nothing moves and remoteViewsSwapped
        // keeps its value.
        if (smallFrameLl.childCount <= 0)
            return
        if (bigFrameLl.childCount <= 0)
            return

        val uid = sessionInfo!!.peerGid.toInt()
        val remoteView = agoraModel.voipEngine.getRemoteSurfaceView(uid)
        val localView = agoraModel.voipEngine.localSurfaceView
        // The view placed in the small frame gets setZOrderOnTop and setZOrderMediaOverlay,
        // because overlapping SurfaceViews otherwise have no defined drawing order and the small
        // preview could be hidden behind the big one.
        if (remoteViewsSwapped) {
            bigFrameLl.removeAllViews()
            smallFrameLl.removeAllViews()
            bigFrameLl.addView(remoteView)
            smallFrameLl.addView(localView)
            localView.setZOrderOnTop(true)
            localView.setZOrderMediaOverlay(true)
            remoteView.setZOrderOnTop(false)
            remoteView.setZOrderMediaOverlay(false)
        } else {
            bigFrameLl.removeAllViews()
            smallFrameLl.removeAllViews()
            bigFrameLl.addView(localView)
            smallFrameLl.addView(remoteView)
            remoteView.setZOrderOnTop(true)
            remoteView.setZOrderMediaOverlay(true)
            localView.setZOrderOnTop(false)
            localView.setZOrderMediaOverlay(false)
        }
        // Each completed swap flips the flag, so the first call from renderRemoteView gives
        // local-big/remote-small and a tap on the small frame then gives remote-big/local-small.
        remoteViewsSwapped = !remoteViewsSwapped
    }


    // waiting state
    private val isWaitingIncomingCall: Boolean
        get() = called && !connected && inviter != -1L

    private fun updateWaitingUI() {
        // The waiting panel with accept and reject appears only for such a pending incoming call.
        waitingMainRl.visibility = if (isWaitingIncomingCall) View.VISIBLE else View.GONE
        if (connected)
            return
        if (!called) {
            // On the caller's side the time view, still invisible before connection, gets the
            // waiting-for-call text.
            timeTV.text = getString(R.string.waiting_for_call)
        } else if (isWaitingIncomingCall) {
            // Name and both avatars come from the inviter's gid, not from sessionInfo.peerGid.
            waitingHeadNameTV.text = MessageHelper.getNameOfGid(inviter)
            ImageLoader.getInstance().loadUserAvatar(waitingHeadView, inviter)
            ImageLoader.getInstance().loadUserAvatar(waitingBackgroundIV, inviter)
            waitingHeadTipTV.text = getString(if (isVideo) R.string.invite_you_to_video_call else R.string.invite_you_to_voice_call)
            // The switch-to-voice option is offered only when the invitation is a video call.
            waitingSwitchToAudioLl.visibility = if (isVideo) View.VISIBLE else View.GONE
        }
    }

    /**
     * sets the views according to isVideo and the connection state:
     * in audio mode the peer's head, name and background are shown,
     * mute and speaker buttons are dimmed until connected,
     * and the earpiece tip is shown while the speaker is off;
     * in video mode the video frames are shown
     */
    private fun updateConnectingUI() {
        headLl.visibility = if (isVideo) View.GONE else View.VISIBLE
        backgroundIV.visibility = if (isVideo) View.GONE else View.VISIBLE
        if (!isVideo) {
            headNameTV.text = MessageHelper.getNameOfGid(sessionInfo!!.peerGid)
            ImageLoader.getInstance().loadUserAvatar(headView, sessionInfo!!.peerGid)
            ImageLoader.getInstance().loadUserAvatar(backgroundIV, sessionInfo!!.peerGid)
        }
        // The in-call buttons are hidden only while an incoming invitation is pending. For
        // example, called = true, connected = false and inviter = 42 give GONE here, while
        // waitingMainRl is VISIBLE.
        videoLl.visibility = if (isVideo && (connected || !called || inviter == -1L)) View.VISIBLE else View.GONE
        audioLl.visibility = if (!isVideo && (connected || !called || inviter == -1L)) View.VISIBLE else View.GONE
        timeTV.visibility = if (connected) View.VISIBLE else View.INVISIBLE
        opLl.visibility = if (opVisible) View.VISIBLE else View.GONE
        // The suspend icon needs both a connected call and visible controls.
        suspendIV.visibility = if (connected && opVisible) View.VISIBLE else View.GONE
        // The small preview frame appears only once a connected video call has a remote side.
        smallFrameLl.visibility = if (connected && isVideo) View.VISIBLE else View.GONE
        bigFrameLl.visibility = if (isVideo) View.VISIBLE else View.GONE

        audioMuteIV.setImageDrawable(drawableOf(if (audioMuted) R.drawable.a12300_036_002 else R.drawable.a12300_036))
        audioSpeakerIV.setImageDrawable(drawableOf(if (audioSpeaker) R.drawable.a12300_037_002 else R.drawable.a12300_037))

        // Half transparency marks the mute and speaker buttons as not yet usable; onClick ignores
        // them until connected.
        audioMuteIV.alpha = if (connected) 1f else 0.5f
        audioSpeakerIV.alpha = if (connected) 1f else 0.5f

        if (!isVideo && connected && !finished) {
            // After connection in voice mode the tip reminds the user to use the earpiece whenever
            // the speaker is off.
            middleFloatTipTV.visibility = if (!audioSpeaker) View.VISIBLE else View.GONE
            middleFloatTipTV.text = getString(R.string.please_use_earpiece)
        }
    }

    //not connected: checks every 5s and gives up after 60s without response
    private fun scheduleCallTimeoutCheck() {
        // The loop stops by itself once the call connects or the activity is finishing.
        if (isFinishing || connected)
            return
        val timeout = 60000
        val now = System.currentTimeMillis()
        // Elapsed time is measured from callStartTime, set when createChatWithUser succeeded. A
        // check at 62 s finishes with the no-response message; one at exactly 60 s does not.
        if (now - callStartTime > timeout) {
            val noResponse = getString(R.string.no_response)
            finishForMessage(noResponse)
            return
        }
        // Between 20 and 60 s the tip is hidden; between 10 and 20 s the not-around hint shows
        // unless video was disabled; for example, a check at 12 s shows the hint and one at 25 s
        // hides it.
        if (now - callStartTime >= 20000) {
            middleFloatTipTV.visibility = View.GONE
        } else if (now - callStartTime >= 10000 && !videoDisabled) {
            middleFloatTipTV.visibility = View.VISIBLE
            middleFloatTipTV.text = getString(R.string.phone_may_not_be_arount_try_again_later)
        } else {
            val tip = middleFloatTipTV.text
            // Before 10 s an existing tip is kept, and only an empty one is filled with the
            // waiting prompt.
            if (tip.length == 0) {
                middleFloatTipTV.visibility = View.VISIBLE
                middleFloatTipTV.text = getString(R.string.waiting_prompt)
            }
        }

        // Reposts itself every 5 s on the main executor until one of the exits above is taken.
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                scheduleCallTimeoutCheck()
            }
        }, 5000)
    }

    private fun switchToAudioMode() {
        // isVideo must be false before initLocalAudio runs, because that method returns at once
        // while isVideo is true. audioSpeaker = false selects the earpiece, and opVisible = true
        // brings back the controls.
        isVideo = false
        audioSpeaker = false
        opVisible = true
        updateUI()
        initLocalAudio()
    }

    /**
     * asks to switch the call to voice only
     */
    private fun requestSwitchToAudio() {
        if (finished)
            return
        agoraModel.checkChatType(sessionId, object : Callback<Boolean> {
            override fun onResult(res: Boolean?) {
                // res!! throws if the callback passes null.
                if (res!!) {
                    switchToAudioMode()
                    if (called) {
                        // For an incoming call the switch also accepts it by simulating a tap on
                        // the accept button, which calls joinRoomAndInit.
                        waitingAcceptIV.performClick()
                    }
                } else {
                    // No hint is shown on a screen that is already closing.
                    if (!isFinishing) {
                        showHint(getString(R.string.switch_to_voice_call_failed), false)
                    }
                }
            }
        })
    }

    @NotificationHandler(name = "kVoipInfoChanged")
    private fun onVoipInfoChanged(sid: String) {
        // Notifications for other sessions are ignored by every handler here.
        if (sid != sessionId)
            return
        if (agoraModel.getMember(sid).isConnecting) {
            // The end message depends on called, and the call is left with Reason.Leave when the
            // member reports isConnecting.
            val msg = if (!called) R.string.conversation_end else R.string.hand_up_conversation_end
            leave(AgoraModel.Reason.Leave, msg)
        }

    }

    @NotificationHandler(name = "kVoipTypeChanged")
    private fun onDisableVideo(sid: String) {
        if (sessionId == sid) {
            // Setting videoDisabled before the switch stops the timeout loop from showing its
            // 10-second hint afterwards.
            videoDisabled = true
            switchToAudioMode()
        }
    }

    @NotificationHandler(name = "kVoipUserReuse")
    private fun onRefuse(sid: String, gid: Long, deviceId: String) {
        if (sessionId == sid) {
            // The peer refusing closes the screen with the rejected message; the same account
            // refusing from a device whose id differs from the stored one closes it with the
            // other-device message.
            if (gid == sessionInfo!!.peerGid) {
                val msg = getString(R.string.video_call_rejected)
                finishForMessage(msg)
            } else if (gid == LoginSettingsManager.getLoginGid() && DeviceInfo.getStoredDeviceId(this@DoubleMeetingActivity) != deviceId) {
                val msg = getString(R.string.reject_by_other_device)
                finishForMessage(msg)
            }
        }
    }

    @NotificationHandler(name = "kVoipUserJoin")
    private fun onUserJoin(sid: String, gid: Long) {
        // When gid equals chatInfo.callMode as a Long and this screen is not joining, it finishes
        // with the answered-elsewhere message; in every other case it joins the channel.
        if (gid == agoraModel.chatInfo.callMode.toLong() && !joining) {
            val msg = getString(R.string.answered_by_other_device)
            finishForMessage(msg)
            return
        }
        joinChannel()
    }

}
