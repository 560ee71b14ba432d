/*
 * Drives a voice or video call screen as an RTC event handler, leaving layout and per-call UI to
 * subclasses through abstract hooks. handleIntent reads the call setup from the intent, sets the
 * engine parameters and picks the chat type. initSecondaryIfOvermuch then takes one of three
 * paths: it recovers a call already in progress, places an outgoing call, or handles an incoming
 * one by ringing or joining at once. Engine callbacks are mostly posted to the main executor
 * before reaching the update hooks. Mute, speaker and camera flags are mirrored into
 * agoraModel.chatInfo so a later instance can restore them, and the finished flag stops the call
 * from being ended twice.
 */
package im.xinda.youdu.ui.activities

import media.rtc.engine.AgoraEventHandler
import media.rtc.engine.CallActionType
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import android.support.annotation.CallSuper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.WindowManager
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.item.MediaChatInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.AgoraModel
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.service.AppNotifier
import im.xinda.youdu.utils.AppUtils
import permissions.dispatcher.PermissionUtils
import java.text.DecimalFormat

abstract class VoipBaseActivity : BaseActivity(), AgoraEventHandler {

    var connected = false //init false when each conversation starts.
    var finished = false
    var audioMuted = false
    var audioSpeaker = false     //会话过程中用于记录扬声器开关状态
    var callStartTime = 0L     // when each conversation starts.
    private var audioRoute = 0  //记录蓝牙输出
    /**
     * Caller id from the intent; -1 makes an incoming call join the room straight away instead of
     * ringing.
     */
    var inviter: Long = 0

    var joining = false

    var sessionId: String? = null    // unique ID when from each conversation
    var sessionInfo: SessionInfo? = null
    var joinRoomTime = 0L

    var sensorManager: SensorManager? = null
    var sensor: Sensor? = null
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * True while the proximity reading is below the sensor's maximum range; cleared on every
     * resume.
     */
    var earClose = false

    var turnOnSensor: Boolean = false
    /**
     * Set by turnOnSensor; when true the proximity wake lock blanks the screen and
     * proximityListener ignores events.
     */
    var supportProximity: Boolean = false
    /**
     * True between onPause and onResume; turnOnSensor does nothing while it is set.
     */
    var pause = false

    /**
     * False means this side places the call and creates the room; true means it receives one.
     */
    var called = false
    /**
     * Seeds both isVideo and audioSpeaker, so a video call starts with the speakerphone on.
     */
    var defaultVideo = false
    var isVideo = false

    /**
     * Sorted member gids with the current account's gid moved to the end; see updateMembers.
     */
    lateinit var members: MutableList<Long>
    lateinit var agoraModel: AgoraModel

    /**
     * Request code that onActivityResult matches when returning from system settings.
     */
    var AT_SYSTEM_SETTING = 1000

    /**
     * Returns true early, before any engine parameters or chat type are set, when there are no
     * members, the session is unknown or it is of the ten-or-eleven type; otherwise it returns
     * false after configuring the call.
     */
    final override fun handleIntent(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        called = intent.getBooleanExtra("called", false)
        updateMembers(intent.getSerializableExtra("members") as MutableList<Long>)
        defaultVideo = intent.getBooleanExtra("defaultVideo", false)
        inviter = intent.getLongExtra("inviter", 0)
        agoraModel = AppRuntime.instance.modelManager.agoraModel
        audioSpeaker = defaultVideo
        isVideo = defaultVideo
        sessionInfo = AppRuntime.instance.modelManager.sessionModel.findSession(sessionId)
        // members must already be assigned by updateMembers, because this reads its size.
        if (members.size == 0 || sessionInfo == null) return true
        if (sessionInfo!!.isTenOrElevenType) {
            return true
        }

        if (LogUtils.isDebugBuild) {
            LogUtils.debug("member size: " + members.size + "," + sessionId + "," + agoraModel.chatInfo.sessionId)
        }

        val isgroup = !sessionInfo!!.isP2PSession
        val fz = ""
        // The first entry of the encryption mode resource array is passed to the engine as its
        // mode.
        val mode = resources.getStringArray(R.array.encryption_mode_values)[0]
        sendCallAction(isgroup, fz, mode)
        val info = agoraModel.chatInfo;
        // A P2P session becomes a DoubleMeeting; any other session becomes a VideoConference.
        info.setType(if (sessionInfo!!.isP2PSession) MediaChatInfo.Type.DoubleMeeting else MediaChatInfo.Type.VideoConference)
        return false
    }

    /**
     * Chooses among three paths: recover an ongoing conversation, place an outgoing call, or
     * handle an incoming one. It then refreshes the UI, hides the floating window and keeps the
     * screen on in every path except the session-mismatch exit.
     */
    @CallSuper
    override fun initSecondaryIfOvermuch() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // Registered before branching so every engine callback reaches this activity; onDestroy
        // removes it.
        agoraModel.addListener(this)
        initTag()
        // Only one conversation can run at a time. A different session is refused, and the same
        // session copies its flags back from chatInfo.
        if (agoraModel.chatInfo.isConversational) {
            if (sessionId != agoraModel.chatInfo.sessionId) {
                showToast(getString(R.string.video_chating_please_try_again))
                finish()
                return
            }
            connected = true
            isVideo = !agoraModel.chatInfo.isMutedVideo
            audioMuted = agoraModel.chatInfo.isMutedAudio
            audioSpeaker = agoraModel.chatInfo.isSpeakerOn
            onRecover()
            refreshTimeTextView()
        } else {
            // On mobile data the user must confirm before the room is created; Cancel ends the
            // screen with the conversation-end message.
            if (!called) {
                AppNotifier.getInstance().stopRingtone()
                if (AppUtils.isMobileNetworkConnected()) {
                    val dialog = TextDialog(this).setText(getString(R.string.video_call_quality_prompt)).setPositiveText(getString(R.string.proceed)).setNegativeText(getString(R.string.cancel))
                    dialog.setClickListener { btn_name ->
                        if (getString(R.string.cancel) == btn_name) {
                            finishForMessage(getString(R.string.conversation_end))
                        } else if (getString(R.string.proceed) == btn_name) {
                            createRoomAndInitMode()
                        }
                    }
                    dialog.setCancelable(false)
                    dialog.show()
                } else {
                    createRoomAndInitMode()
                }
                // Runs as soon as the dialog is shown, not after the user answers it.
                agoraModel.chatInfo.startCalled(sessionId, !isVideo)
            } else {
                agoraModel.chatInfo.startCalling(sessionId, !isVideo)
                // With inviter -1 the video state comes from chatInfo and the room is joined as an
                // external join; otherwise ringtone and invite notice are shown.
                if (inviter == -1L) {
                    isVideo = !agoraModel.chatInfo.isMutedVideo
                    joinRoomAndInit(true)
                } else {
                    AppNotifier.getInstance().startRingtone()
                    AppNotifier.getInstance().showCallInvite(sessionId, inviter, isVideo)
                }
                if (AppUtils.isScreenLocked()) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                }
            }
        }
        updateUI()
        AppNotifier.getInstance().hideFloatWindow()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        overridePendingTransition(R.anim.in_from_top, R.anim.none_animation)
        LogUtils.info("on voip:" + sessionId)
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, so permissions revoked while in the background end the call with
        // the Refuse reason.
        if (!checkPermission()) {
            leave(AgoraModel.Reason.Refuse, R.string.rejected_call_end)
        }
    }

    override fun onResume() {
        super.onResume()
        earClose = false
        pause = false
        turnOnSensor()
    }

    override fun onPause() {
        super.onPause()
        turnOffSensor()
        pause = true
    }

    /**
     * Acts only for audio-only DoubleMeetingActivity calls. A non-null wakeLock means the sensor
     * is already on. If the proximity screen-off wake lock is unsupported, wakeLock stays null and
     * the registered listener dims the screen itself.
     */
    fun turnOnSensor() {
        if (pause) return
        if (!isVideo && this is DoubleMeetingActivity) {
            if (wakeLock != null) return
            sensorManager?.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_UI)
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            supportProximity = powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
            if (supportProximity)
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "VoipAT")
            wakeLock?.acquire()
        }
    }

    /**
     * Setting wakeLock to null lets the next turnOnSensor acquire a fresh one.
     */
    fun turnOffSensor() {
        sensorManager?.unregisterListener(proximityListener)
        wakeLock?.release()
        wakeLock = null
    }

    private val proximityListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        override fun onSensorChanged(event: SensorEvent) {
            if (supportProximity) return
            // For example, with a maximum range of 5.0, a reading of 0.0 gives earClose true and
            // brightness 0.0. A reading of 5.0 gives -1.0, which returns brightness to the system
            // default.
            earClose = event.values[0] < sensor!!.maximumRange
            val dis = if (earClose) 0.0f else -1.0f
            // Window attributes are reassigned only when the value changes, which avoids a window
            // update for every sensor event.
            if (dis != window.attributes.screenBrightness) {
                val lp = window.attributes
                lp.screenBrightness = dis
                window.attributes = lp
            }
        }
    }

    /**
     * Posted to the main executor because rendering touches views.
     */
    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        TaskExecutors.getMainExecutor().execute(object : Task() {
            override fun run() {
                renderRemoteUi(uid)
            }
        })
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        //主线程
        TaskExecutors.getMainExecutor().execute(object : Task() {
            override fun run() {
                // The join can complete after the call has ended or the activity is closing;
                // nothing is updated in that case.
                if (finished || isFinishing) {
                    return
                }
                turnOnSensor()
                connected = true
                // Must run before refreshTimeTextView, which stops at once unless chatInfo is
                // conversational.
                agoraModel.chatInfo.startConversation()
                updateForConnected(uid)
                AppNotifier.getInstance().cancelCallNotice()
                AppNotifier.getInstance().releaseRingtone()
                refreshTimeTextView()

                NotificationDispatcher.post("kVoipInfoChanged", sessionId)
            }
        })
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        // Unlike onUserJoined, this forwards to the subclass without posting to the main executor.
        updateForUserOffline(uid)
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        TaskExecutors.getMainExecutor().execute(object : Task() {
            public override fun run() {
                if (finished) return
                updateForUserJoined(uid)
            }
        })
    }

    /**
     * Type 6 carries (uid, muted) for a remote video mute, 18 carries the audio route and 9
     * carries a (key, message) warning. Only warning key 101 ends the call with Leave and
     * finishes; other types are ignored.
     */
    override fun onExtraCallback(type: Int, vararg data: Any?) {
        when (type) {
            6 -> {
                val uid = data[0] as Int
                val muted = data[1] as Boolean
                TaskExecutors.getMainExecutor().execute(object : Task() {
                    override fun run() {
                        updateForMutedVideo(uid.toLong(), muted)
                    }
                })
            }
            // Kept for switchSpeaker.
            18 -> audioRoute = data[0] as Int
            9 -> {
                val key = data[0] as Int
                val warning = data[1] as String
                LogUtils.error("$warning:$key")
                if (key != 101) return
                agoraModel.endCall(AgoraModel.Reason.Leave)
                finish()
            }
        }
    }

    fun renderRemoteUi(uid: Int) {
        if (isFinishing) return
        val surfaceV = agoraModel.voipEngine.getRemoteSurfaceView(uid)
        renderRemoteView(uid, surfaceV)
    }

    abstract fun renderRemoteView(uid: Int, view: SurfaceView)

    /**
     * Sorts in place, removes the first occurrence of the current gid and appends it. For example,
     * [30, 10, 20] with gid 20 becomes [10, 20, 30] and then [10, 30, 20]; a gid not in the list
     * is still appended.
     */
    fun updateMembers(newMembers: MutableList<Long>) {
        members = newMembers
        members!!.sort();
        val uid = AppRuntime.instance.modelManager.accountInfo.gid
        members!!.remove(uid)
        members!!.add(uid)
    }

    private fun sendCallAction(groupMode: Boolean, extra: String, encryptionMode: String) {
        // Group mode takes code index 3 and P2P takes index 5.
        val index = CallActionType.codes[if (groupMode) 3 else 5]
        AppRuntime.instance.modelManager.agoraModel.setEngineParams(index, extra, encryptionMode)
    }

    /**
     * Unmutes local and remote video, then reapplies a camera switch recorded in chatInfo so a
     * recovered screen uses the same camera.
     */
    private fun initTag() {
        agoraModel.rtcEngine.muteLocalVideoStream(false)
        agoraModel.rtcEngine.muteAllRemoteVideoStreams(false)
        if (agoraModel.chatInfo.isCameraSwitched) {
            agoraModel.rtcEngine.switchCamera()
        }
    }

    /**
     * Formats elapsed seconds as minutes and seconds, so 125 gives "02:05" and 3725 gives "62:05"
     * because minutes are not capped. It reschedules itself every 1000 ms until the activity
     * finishes or the conversation stops.
     */
    fun refreshTimeTextView() {
        if (isFinishing || !agoraModel.chatInfo.isConversational) return
        val interval = agoraModel.chatInfo.elapsedSeconds
        val df = DecimalFormat("00")
        updateTimeTextView(df.format(interval / 60) + ":" + df.format(interval % 60))
        TaskExecutors.getMainExecutor().executeDelayed(object : Task() {
            override fun run() {
                refreshTimeTextView()
            }
        }, 1000)
    }

    /**
     * Shows the message through the subclass, marks finished so leave and the join callback return
     * early, ends the call with no reason and closes one second later so the message stays
     * visible.
     */
    fun finishForMessage(msg: String) {
        updateForFinished(msg)
        finished = true
        AppRuntime.instance.modelManager.agoraModel.endCall(null)
        TaskExecutors.getMainExecutor().executeDelayed(object : Task() {
            public override fun run() {
                finish()
            }
        }, 1000)
    }

    /**
     * Audio permission is always required; camera permission is skipped only for an audio-only
     * DoubleMeetingActivity.
     */
    fun checkPermission(): Boolean {
        if (!PermissionUtils.hasSelfPermissions(this, *PermissionHelper.audioPermissions)) {
            showToast(getString(R.string.no_access_to_recorder))
            return false
        }
        if (this is DoubleMeetingActivity && !isVideo) return true
        if (!PermissionUtils.hasSelfPermissions(this, *PermissionHelper.cameraPermissions)) {
            showToast(getString(R.string.no_access_to_cammer))
            return false
        }
        return true
    }

    /**
     * Does nothing once finished. If the activity is already finishing, it only ends the call,
     * with no message.
     */
    fun leave(reason: AgoraModel.Reason, messageId: Int) {
        if (finished) return
        agoraModel.endCall(reason)
        if (isFinishing) return
        finishForMessage(getString(messageId))
    }

    /**
     * The flag is mirrored into chatInfo so a recovered screen restores the mute.
     */
    fun mutedAudio() {
        audioMuted = !audioMuted
        agoraModel.rtcEngine.muteLocalAudioStream(audioMuted)
        agoraModel.chatInfo.setMutedAudio(audioMuted)
    }

    fun switchSpeaker() {
        // This does not toggle: the speaker is on unless the last route reported by callback 18
        // equals 3. chatInfo is toggled only when it disagrees with the new value.
        audioSpeaker = !(audioRoute == 3)
        agoraModel.rtcEngine.setEnableSpeakerphone(audioSpeaker)
        if (agoraModel.chatInfo.isSpeakerOn != audioSpeaker) agoraModel.chatInfo.toggleSpeakerOn()
    }

    fun switchCamera() {
        agoraModel.rtcEngine.switchCamera()
        // Recorded so initTag can reapply the switch on recovery.
        agoraModel.chatInfo.setCameraSwitched(!agoraModel.chatInfo.isCameraSwitched)
    }

    fun openCamera() {
        // Toggles local video and passes the new chatInfo mute state to the subclass for the
        // current user.
        isVideo = !isVideo
        agoraModel.chatInfo.setMutedVideo(!isVideo)
        if (isVideo) agoraModel.rtcEngine.muteLocalVideoStream(false)
        else agoraModel.rtcEngine.muteLocalVideoStream(true)
        updateForMutedVideo(CurrentUser.getGid(), agoraModel.chatInfo.isMutedVideo)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Swallowing Back keeps the call screen from being dismissed by the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Final and empty, so no call screen configures the toolbar.
     */
    final override fun initSetting(setting: BaseActivity.ToolbarConfig) {}

    abstract override fun findViewsId()

    abstract override fun getContentViewId(): Int

    abstract override fun loadDataAndBindListeners()

    abstract fun updateTimeTextView(timeStr: String)

    abstract fun updateUI()

    abstract fun updateForUserJoined(uid: Int)

    abstract fun updateForUserOffline(uid: Int)

    abstract fun updateForMutedVideo(uid: Long, muted: Boolean)

    abstract fun updateForConnected(uid: Int)

    abstract fun onRecover()

    abstract fun updateForFinished(msg: String)

    /**
     * The channel name joins org id and session id with a dash; for example, org 12 and session
     * "abc" give "12-abc".
     */
    fun joinChannel() {
        val orgId = AppRuntime.instance.modelManager.accountInfo.orgId
        val engine = agoraModel.voipEngine
        val channelName = "$orgId-$sessionId"
        engine.joinChannel(channelName, agoraModel.chatInfo.channelKey)
    }

    /**
     * Marks joining and starts video or audio capture according to isVideo.
     */
    fun initLocalMedia() {
        joining = true
        if (isVideo) initLocalVideo() else initLocalAudio()
    }

    abstract fun createRoomAndInitMode()

    abstract fun joinRoomAndInit(externalJoin: Boolean = false)

    abstract fun initLocalVideo()

    abstract fun initLocalAudio()

    /**
     * Also tells the member selector screen to close, and slides out to the top to mirror the
     * in_from_top entry.
     */
    override fun finish() {
        super.finish()
        NotificationDispatcher.post("BaseActivity.CLOSE_ACTIVITY", MessageHelper.getSimpleClassName(SessionMemberSelectorActivity::class.java))
        overridePendingTransition(R.anim.none_animation, R.anim.out_to_top)
    }

    /**
     * Pairs with addListener in initSecondaryIfOvermuch.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppRuntime.instance.modelManager.agoraModel.removeListener(this)
    }

    /**
     * Runs only for the AT_SYSTEM_SETTING request code. After returning from system settings, the
     * call is minimized 500 ms later through AppNotifier; super is not called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AT_SYSTEM_SETTING) {
            val at = this
            TaskExecutors.getMainExecutor().executeDelayed(object : Task() {
                override fun run() {
                    AppNotifier.getInstance().minimizeCall(at, AT_SYSTEM_SETTING)
                }
            }, 500)
        }
    }

}
