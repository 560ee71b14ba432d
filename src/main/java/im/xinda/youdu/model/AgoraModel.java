/*
 * Tracks voice and video call rooms for chat sessions and drives the Agora RTC engine for the
 * local user's call. Server state arrives two ways: refreshSessions and getMemberInfo pull it over
 * HTTP on the global executor, and onVoipInfoChange applies batches of pushed VoipEvent objects.
 * Both write the shared sessionMembers map, keyed by session id, and post notifications. chatInfo
 * holds the local call, and startCall, leaveSession and endCall move it in and out of a call.
 * Pushed events are ignored until a valid config is loaded and the user is logged in, and
 * background results return to callers on the main executor.
 */
package im.xinda.youdu.model;

import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import media.rtc.engine.AgoraEventHandler;
import media.rtc.engine.AgoraVideoManager;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.analytics.YDAnalytics;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.LoginHandler;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.AppCertificate;
import im.xinda.youdu.item.CallSession;
import im.xinda.youdu.item.MediaChatInfo;
import im.xinda.youdu.item.VoipEvent;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.DeviceInfo;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.ResourceUtils;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AgoraModel extends BaseModel {

    /**
     * Only the ordinal of these values reaches the server, as the leave reason in
     * requestLeaveRoom: Leave sends 0, Cancel sends 1 and Refuse sends 2. Reordering the constants
     * therefore changes what is sent.
     */
    public enum Reason {
        Leave,
        Cancel,
        Refuse
    }

    /**
     * Kinds of pushed call events; onVoipInfoChange switches on them. Invite, Join, TimeOut, Leave
     * and Refuse all end up in one shared branch, while TypeChange is handled alone.
     */
    public enum Action {
        Invite(0),
        Refuse(1),
        Join(2),
        Leave(3),
        TypeChange(0x04),
        TimeOut(0x05);

        private int code;

        Action(int code) {
            this.code = code;
        }
    }

    /**
     * State of the local user's current call; leaveSession resets it, and the same instance is
     * given to the engine when getVoipEngine first creates it.
     */
    private MediaChatInfo chatInfo = new MediaChatInfo();
    private AppModelManager2 appContext;
    /**
     * Latest known state of each call room, keyed by session id. Pushed events overwrite entries,
     * and refreshSessions replaces the whole map.
     */
    private HashMap<String, CallSession> sessionMembers = new HashMap<>();

    /**
     * Engine credentials from fetchConfig. A failed fetch leaves the previous value in place, and
     * a null or invalid config makes onVoipInfoChange and refreshSessions do nothing.
     */
    private AppCertificate agoraConfig;
    public MediaChatInfo getChatInfo(){
        // The call mode is overwritten with the user's own gid on every read, so isAudioEnabled
        // compares callIds against that gid. The int cast keeps only the low 32 bits of the long.
        chatInfo.setCallMode((int) appContext.getAccountInfo().getGid());
        return chatInfo;
    }

    public AppCertificate getAgoraConfig() {
        return agoraConfig;
    }

    /**
     * True only when a config exists and reports itself valid.
     */
    public boolean isConfigReady() {
        return agoraConfig != null && agoraConfig.isValid();
    }

    public void leave(final Callback<Boolean> cb) {

        // Hides the float window before leaving, so that leaveSession's float-window check sees
        // the window's new state.
        AppRuntime.instance.getLoginHandler().onFloatHide();

        leaveSession(Reason.Leave, cb);
    }

    /**
     * While the float window is showing this returns at once: no request is sent, chatInfo is kept
     * and cb is never called. A null reason skips the server leave request and the callback, but
     * the channel is still left and chatInfo is still reset.
     */
    private void leaveSession(final Reason reason, final Callback<Boolean> cb) {

        if (chatInfo.isFloatWindow()) {
            return;
        }

        AppRuntime.instance.getLoginHandler().onLoginPrepare();

        // getRtcEngine goes through getVoipEngine, so this check may create and start the engine
        // before it finds no RtcEngine. With no engine, the local state is cleared and cb gets
        // false.
        if (null == getRtcEngine()) {
            chatInfo.reset();
            if (null != cb) {
                cb.onResult(false);
            }
            return;
        }

        getVoipEngine().preview(false, null, 0);

        if (null != reason) {
            if (!StringUtils.isEmpty(chatInfo.getSessionId())) {
                // The wrapper reports true whatever the server answered, and it runs later on the
                // main thread, after chatInfo has already been reset below.
                leaveWithReason(chatInfo.getSessionId(), reason, null == cb ? null : new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean value) {
                        cb.onResult(true);
                    }
                });
            } else {
                if (null != cb) {
                    cb.onResult(false);
                }
            }
        }

        // The channel is left only when a remote name was recorded; chatInfo is reset in either
        // case.
        if (!StringUtils.isEmpty(chatInfo.getRemoteName())){
            getVoipEngine().leaveChannel(chatInfo.getRemoteName());
        }
        chatInfo.reset();
    }

    /**
     * Ends the local call and records one analytics event for it. The event counts as a success
     * only for Reason.Leave, so Cancel, Refuse and null are all reported as failures.
     */
    public void endCall(Reason reason) {
        // The id is read first because leaveSession resets chatInfo, and the id is still needed
        // afterwards to look up the member count.
        String sessionId = chatInfo.getSessionId();
        leaveSession(reason, null);

        YDAnalytics.MsgEventInfo msgEventInfo = new YDAnalytics.MsgEventInfo();

        msgEventInfo.setContentType(YDAnalytics.EventContentType.VOIP);

        msgEventInfo.setErr_co(0);

        msgEventInfo.setIs_receipt(false);
        msgEventInfo.setIs_success(reason == Reason.Leave);

        // The participant count comes from the cached room when there is one; otherwise the
        // session's pending count is used, and if neither exists no number is set.
        CallSession caller = sessionMembers.get(sessionId);
        if (null != caller) {
            msgEventInfo.setNumber(caller.getMembers().size());
        } else {
            SessionInfo session = AppRuntime.instance.getModelManager().getSessionModel().findSession(sessionId);

            if (null != session) {
                msgEventInfo.setNumber(session.getPendingCount());
            }
        }
        msgEventInfo.setSize(0);
        msgEventInfo.setSubtype("");


        msgEventInfo.setEventType(YDAnalytics.EventType.MESSAGE);
        msgEventInfo.setContentType(YDAnalytics.EventContentType.VOIP);

        // The trace id comes from startCall or a successful createChat, so the event joins the
        // trace begun when the call started.
        YDAnalytics.getInstance().track(voipRoomId, msgEventInfo);
    }

    /**
     * Runs on the main thread because it shows a Toast. The float window is hidden first so that
     * endCall's leaveSession does not return early.
     */
    public void hangUp() {//用户小窗口挂断
        TaskExecutors.getMainExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                AppRuntime.instance.getLoginHandler().onFloatHide();
                endCall(Reason.Leave);

                Toast.makeText(AppRuntime.instance.getContext(),
                        ResourceUtils.getString(AppResources.StringRes.hand_up_conversation_end) , Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Analytics trace id of the current call; set when a call is started or created and passed to
     * track in endCall.
     */
    private String voipRoomId;
    private boolean videoEnabled;

    /**
     * Hands the channel, app id and token to the engine, creating the engine first if needed.
     */
    public void setEngineParams(int channel, final String appId, final String token) {
        getVoipEngine().configEngine(channel, appId, token);
    }

    public void addListener(AgoraEventHandler handler) {
        getVoipEngine().getEventHandler().addListener(handler);
    }

    public void removeListener(AgoraEventHandler handler) {
        getVoipEngine().getEventHandler().removeListener(handler);
    }

    public RtcEngine getRtcEngine() {
        return getVoipEngine().getRtcEngine();
    }

    /**
     * Created on first use by getVoipEngine; isAudioEnabled reads this field directly, without
     * creating the engine.
     */
    private AgoraVideoManager voipEngine;

    /**
     * Synchronized, so concurrent first calls create only one manager. The first call also blocks
     * in waitForReady until the engine has started; later calls return the same instance.
     */
    public synchronized AgoraVideoManager getVoipEngine() {
        if (null == voipEngine) {
            voipEngine = new AgoraVideoManager(AppRuntime.instance.getContext(), chatInfo);
            voipEngine.start();
            voipEngine.waitForReady();
        }
        return voipEngine;
    }

    public CallSession getMember(String roomId) {
        return sessionMembers.get(roomId);
    }

    /**
     * Example: when callId equals the own gid set by getChatInfo, the local flag is returned. For
     * any other id, a mute state recorded by the event handler wins, and if none is recorded the
     * result is the inverse of localEnabled.
     */
    public boolean isAudioEnabled(long callId, boolean localEnabled) {
        if (callId == getChatInfo().getCallMode()) {
            return getChatInfo().isLocalEnabled();
        }
        Boolean enabled = voipEngine.getEventHandler().getMuteState(callId);
        if (null != enabled) {
            return enabled;
        }
        return !localEnabled;
    }

    /**
     * Returns 2 when the room is open and includes the user, and 1 when it is open without them or
     * closed but still waiting. A room that is closed and not waiting, or a session with no cached
     * room, gives 0.
     */
    public int getMemberStatus(String sessionId) {
        CallSession member = getMember(sessionId);
        if (null != member) {
            if (!member.isClosed()) {
                return member.containsMember(appContext.getAccountInfo().getGid()) ? 2 : 1;
            } else {
                return member.isWaiting() ? 1 : 0;
            }
        }

        return 0;
    }

    /**
     * True when the event came from a different device than this one. A null device id is never
     * equal to the stored id, so it also counts as another device.
     */
    private boolean isNotSelf(String toUserDeviceId) {
        String currentDeviceId = DeviceInfo.getStoredDeviceId(AppRuntime.appImpl.getApplication());

        return !currentDeviceId.equals(toUserDeviceId);
    }

    /**
     * Applies a batch of pushed events in order, in three passes. The first records each event and
     * picks at most one pending invite and one type change; later events in the batch can replace
     * or cancel them. The second reacts to every touched session, and the third starts the chosen
     * call or applies the type change.
     */
    public void onVoipInfoChange(List<VoipEvent> voips) {

        if (!CurrentUser.isLoggedIn()) {
            return;
        }

        if (!isConfigReady()) {
            return;
        }

        if (LogUtils.isDebugBuild) {
            LogUtils.debug("onVoipInfoChange " + voips.size() + "," + chatInfo.getState());
        }
        Set<String> ids = new HashSet<>();
        long meId = appContext.getAccountInfo().getGid();
        VoipEvent inviteVoip = null;
        VoipEvent typeVoip = null;
        for (VoipEvent voip : voips) {
            // An event without a device id keeps the device id already cached for its session, so
            // that later isNotSelf checks still compare real ids.
            if (voip.getDeviceId() == null) {
                CallSession old = sessionMembers.get(voip.getSessionId());
                if (old != null) {
                    voip.setDevId(old.getDeviceId());
                }
            }
            // The event itself becomes the cached state of its session, replacing any earlier
            // entry.
            sessionMembers.put(voip.getSessionId(), voip);

            switch (voip.getAction()) {
                case Invite:
                    // An invite is only taken while the user has no call, is among the invitees
                    // and did not send it. If several qualify, the last one in the batch wins.
                    if (chatInfo.isIdle() && voip.isInvited(meId) && voip.getUserId() != meId) {
                        inviteVoip = voip;
                    }

                    // While an active call is running with local media off, a voice-type invite
                    // (voipType 0) is kept as a type change.
                    if (chatInfo.isActive() && !chatInfo.isLocalEnabled() && voip.getVoipType() == 0) {
                        typeVoip = voip;
                    }
                // Invite falls through into this case and the next, so every case re-checks
                // getAction before acting, and Invite and Join events also add their session to
                // ids.
                case Join:
                    if (voip.getAction() == Action.Join && chatInfo.isActive() && voip.getSessionId().equals(chatInfo.getSessionId())) {

                        // On an incoming call, seeing the user join from another device ends the
                        // call here and announces the join. On an outgoing call, only joins by
                        // other users are announced.
                        if (chatInfo.isIncoming() && voip.getUserId() == meId && isNotSelf(voip.getDeviceId())) {
                            endCall(null);
                            NotificationDispatcher.post("kVoipUserJoin", voip.getSessionId(), voip.getUserId());
                        } else if (!chatInfo.isIncoming() && voip.getUserId() != meId) {
                            NotificationDispatcher.post("kVoipUserJoin", voip.getSessionId(), voip.getUserId());
                        }
                    }
                    // If the user joined the invited session, possibly on another device, the
                    // pending invite and type change are dropped so no call is started here.
                    if (voip.getAction() == Action.Join && voip.getUserId() == meId && inviteVoip != null && inviteVoip.getSessionId().equals(voip.getSessionId())) {
                        inviteVoip = null;
                        typeVoip = null;
                    }
                case TimeOut:
                case Leave:
                case Refuse:
                    ids.add(voip.getSessionId());
                    // A leave or refuse for the invited session cancels the pending invite when
                    // the user made it or when the room is now closed.
                    if ((voip.getAction() == Action.Leave || voip.getAction() == Action.Refuse) && inviteVoip != null &&
                            voip.getSessionId().equals(inviteVoip.getSessionId()) &&
                            (voip.getUserId() == meId || voip.isClosed())) {
                        inviteVoip = null;
                        typeVoip = null;
                    }
                    // A refuse of the active call is always announced. It also ends the call here
                    // when the user refused it from another device.
                    if (voip.getAction() == Action.Refuse && voip.getSessionId().equals(chatInfo.getSessionId()) && chatInfo.isActive()) {
                        if (voip.getUserId() == meId && isNotSelf(voip.getDeviceId())) {
                            endCall(null);
                        }

                        NotificationDispatcher.post("kVoipUserReuse", voip.getSessionId(), voip.getUserId(), voip.getDeviceId());
                    }
                    break;
                case TypeChange:
                    typeVoip = voip;
                    break;
            }
        }

        // Each session touched by Invite, Join, TimeOut, Leave or Refuse gets one change
        // notification. A TypeChange alone does not add its session.
        for (String sessionId : ids) {
            NotificationDispatcher.post("kVoipInfoChanged", sessionId);
            if (sessionId.equals(chatInfo.getSessionId())) {
                CallSession caller = sessionMembers.get(sessionId);
                // If the current call's room is now closed, a float-window call is hung up through
                // hangUp. Otherwise a non-idle call ends with Leave when it had become a
                // conversation, and with Refuse when it had not.
                if (caller != null && caller.isClosed()) {
                    if (chatInfo.isFloatWindow()) { //如果在小窗口，停止后台
                        hangUp();
                        continue;
                    }

                    if (!chatInfo.isIdle())
                        endCall(chatInfo.isConversational() ? Reason.Leave : Reason.Refuse);
                }
            }
        }

        if (inviteVoip != null) {
            if (LogUtils.isDebugBuild) {
                LogUtils.debug("invite:" + inviteVoip.getUserId());
            }
            getChatInfo().setInviteInfo(inviteVoip.inviteInfo);
            // voipType 1 starts a video call; any other value starts an audio call.
            startCall(inviteVoip.getSessionId(),
                    inviteVoip.getUserId(),
                    inviteVoip.getVoipType() == 1);
        }

        // A type change is only applied to the current call. In a float window during a
        // DoubleMeeting, video is turned off without the speaker setup, and the float view is
        // refreshed on the main thread.
        if (typeVoip != null && typeVoip.getSessionId().equals(chatInfo.getSessionId())) {
            NotificationDispatcher.post("kVoipTypeChanged", typeVoip.getSessionId());

            if (chatInfo.isFloatWindow() && chatInfo.getType() == MediaChatInfo.Type.DoubleMeeting &&
                    chatInfo.getSessionId().equals(typeVoip.getSessionId())) {
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        setVideoEnabled(false, false);

                        LoginHandler loginHandler = AppRuntime.instance.getLoginHandler();
                        if (null != loginHandler)
                            loginHandler.onFloatRefresh();
                    }
                });
            }
        }

    }

    /**
     * Wraps a single user in a list and delegates to createChat.
     */
    public void createChatWithUser(final String sessionId, long userId, final boolean createWithVideo,
                                   final Callback<Integer> cb) {
        ArrayList<Long> members = new ArrayList<>();
        members.add(userId);
        createChat(sessionId, members, createWithVideo, cb);
    }

    /**
     * Work runs on the global executor and cb always runs on the main executor. cb gets 0 on
     * success, the server's JSON status code on a failure with a body, or -1.
     */
    public void createChat(final String sessionId, final List<Long> members, final boolean createWithVideo,
                           final Callback<Integer> cb) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {

                // A session that is not known locally is loaded before the room is created.
                if (appContext.getSessionModel().findSession(sessionId) == null) {
                    //组不存在，pull下组信息
                    appContext.getSessionModel().loadSession(sessionId, true, null);
                }

                // The session id is recorded before the request, so it stays set even if room
                // creation fails.
                getChatInfo().setSessionId(sessionId);

                // A copy is passed because requestCreateRoom removes the user's own gid from the
                // list it gets.
                final int result = requestCreateRoom(sessionId, new ArrayList<>(members), createWithVideo);
                if(result == 0) {

                    voipRoomId = YDAnalytics.getInstance().newTraceId();
                    videoEnabled = createWithVideo;
                }

                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        // This also removes the user's own gid from the caller's list, before cb
                        // runs; for example, a list of the own gid and 42 ends up holding only 42.
                        members.remove(Long.valueOf(appContext.getAccountInfo().getGid()));
                        cb.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Asks the server to join the room; cb gets true on success and false on failure, on the main
     * thread.
     */
    public void checkJoin(final String sessionId, final Callback<Boolean> cb) {

        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {

                final boolean enable = requestJoinRoom(sessionId);

                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        cb.onResult(enable);
                    }
                });

            }
        });
    }

    /**
     * cb is called once, with the cached room or null, and is never called with the fetched
     * result. The fetched room only updates the cache and posts kVoipInfoChanged, so callers must
     * listen for that notification.
     */
    public void getMemberInfo(final String sessionId, final Callback<CallSession> cb) {
        if (!CurrentUser.isLoggedIn()) {
            cb.onResult(null);
            return;
        }
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {

                // Login is checked again on the worker thread, since the user may log out between
                // scheduling and running.
                if (!CurrentUser.isLoggedIn()) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            cb.onResult(null);
                        }
                    });
                    return;
                }

                final CallSession member = getMember(sessionId);

                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        cb.onResult(member);
                    }
                });

                final CallSession fetchMember = fetchRoomInfo(sessionId);

                // A fetched room without a session id is dropped and the cache is left as it was.
                if (fetchMember != null && !StringUtils.isEmpty(fetchMember.getSessionId())) {
                    sessionMembers.put(fetchMember.getSessionId(), fetchMember);

                    NotificationDispatcher.post("kVoipInfoChanged", sessionId);
                }

            }
        });
    }

    /**
     * Sends the reason ordinal to the server. cb may be null; otherwise it gets the request result
     * on the main thread.
     */
    public void leaveWithReason(final String sessionId, final Reason reason, final Callback<Boolean> cb) {

        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {

                final boolean enable = requestLeaveRoom(sessionId, reason.ordinal());

                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (null != cb)
                            cb.onResult(enable);
                    }
                });
            }
        });

    }

    /**
     * Always asks for the voice type, since hasVideo is fixed to false; cb gets the result on the
     * main thread.
     */
    public void checkChatType(final String sessionId, final Callback<Boolean> cb) {

        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {

                final boolean enable = requestChangeType(sessionId, false);

                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        cb.onResult(enable);
                    }
                });
            }
        });
    }

    public void muteAllRemoteVideo(boolean mute) {
        getRtcEngine().muteAllRemoteVideoStreams(mute);
    }

    /**
     * The muted flag is updated first in every branch. With perfect, video is enabled, the local
     * stream is muted when enabled is false, and the speakerphone is turned on. Without it,
     * disabling also turns the speakerphone off, while enabling only turns video on.
     */
    public void setVideoEnabled(boolean enabled, boolean perfect) {
        chatInfo.setMutedVideo(!enabled);

        if (perfect) {
            getRtcEngine().enableVideo();
            getRtcEngine().muteLocalVideoStream(!enabled);
            getRtcEngine().setDefaultAudioRoutetoSpeakerphone(false);
            getRtcEngine().setEnableSpeakerphone(true);
        } else if (!enabled) {
            getRtcEngine().disableVideo();
            getRtcEngine().setEnableSpeakerphone(false);
        } else {
            getRtcEngine().enableVideo();
        }
    }

    protected AgoraModel(AppModelManager2 appContext) {
        this.appContext = appContext;
    }

    /**
     * Loads the config, then the list of sessions with calls. The map is rebuilt to hold only
     * those sessions: known entries are reused and marked ongoing, and unknown ones get new
     * CallSession(true) objects. A null list leaves the map unchanged.
     */
    void refreshSessions() {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {

                AppCertificate certificate = fetchConfig();

                if (certificate != null) {
                    agoraConfig = certificate;
                }

                // Stops when no valid config exists, even if one was held before this fetch.
                if (agoraConfig == null || !agoraConfig.isValid()) {
                    return;
                }

                if (!CurrentUser.isLoggedIn()) {
                    return;
                }

                final List<String> voipSessions = fetchSessions();

                if (voipSessions != null) {
                    HashMap<String, CallSession> temp = new HashMap<>();
                    for (String voipSession : voipSessions) {
                        CallSession newCaller = sessionMembers.get(voipSession);
                        if (newCaller == null) {
                            newCaller = new CallSession(true);
                            newCaller.setSessionId(voipSession);
                        } else {
                            newCaller.setOngoing(true);
                        }
                        temp.put(voipSession, newCaller);
                    }
                    sessionMembers = temp;
                }

                // The user's own room and the pull notification are only handled when at least one
                // session came back. The own room then overwrites its entry from the rebuilt map.
                if (voipSessions != null && !voipSessions.isEmpty()) {

                    CallSession myCaller = fetchMyRoom();

                    if (null != myCaller) {
                        sessionMembers.put(myCaller.getSessionId(), myCaller);
                    }

                    NotificationDispatcher.post("kOnPullVoipSessions");
                }

            }
        });
    }

    public void setAgoraConfig(AppCertificate config) {
        this.agoraConfig = config;
    }

    /**
     * Removes the user's own gid from peers before sending a body shaped as req with sessionId,
     * members and voipType, where 1 means video.
     */
    private int requestCreateRoom(String sessionId, List<Long> peers, boolean hasVideo) {
        peers.remove(Long.valueOf(appContext.getAccountInfo().getGid()));

        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("members", peers);
        req.put("voipType", hasVideo ? 1 : 0);

        JSONObject reqBody = new JSONObject();
        reqBody.put("req", req);

        return CipherHttpClient.post(YDURL.VOIP.CreateRoom,
                reqBody.toJSONString(),
                new DownloadCallback<Integer>() {
                    @Override
                    public Integer onSuccess(YDHttpResponse response) {
                        return 0;
                    }

                    @Override
                    public Integer onFailure(YDHttpResponse response) {

                        // Returns the server's JSON status code when a body came back, and -1
                        // otherwise.
                        if (response.getJsonBody() != null) {
                            return response.getJsonStatusCode();
                        }

                        return -1;
                    }
                });
    }

    private boolean requestJoinRoom(String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);

        JSONObject reqBody = new JSONObject();
        reqBody.put("req", req);

        return CipherHttpClient.post(YDURL.VOIP.JoinRoom,
                reqBody.toJSONString(),
                new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {

                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * Parses the rsp object into a CallSession; returns null on failure or when there is no body.
     */
    private CallSession fetchRoomInfo(String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);

        JSONObject reqBody = new JSONObject();
        reqBody.put("req", req);

        return CipherHttpClient.post(YDURL.VOIP.GetRoomInfo,
                reqBody.toJSONString(),
                new DownloadCallback<CallSession>() {
                    @Override
                    public CallSession onSuccess(YDHttpResponse response) {

                        CallSession session = null;

                        if (null != response.getJsonBody()) {
                            session = MessageHelper.parseGroupInfo(response.getJsonBody().getJSONObject("rsp"));
                        }

                        return session;

                    }

                    @Override
                    public CallSession onFailure(YDHttpResponse response) {
                        return null;
                    }
                });
    }

    /**
     * Same parsing as fetchRoomInfo; the request carries no body.
     */
    private CallSession fetchMyRoom() {

        // 无参数
        return CipherHttpClient.postJson(YDURL.VOIP.MyRoom,
                new DownloadCallback<CallSession>() {
                    @Override
                    public CallSession onSuccess(YDHttpResponse response) {

                        CallSession session = null;

                        if (null != response.getJsonBody()) {
                            session = MessageHelper.parseGroupInfo(response.getJsonBody().getJSONObject("rsp"));
                        }

                        return session;

                    }

                    @Override
                    public CallSession onFailure(YDHttpResponse response) {
                        return null;
                    }
                });
    }

    /**
     * reason is the Reason ordinal supplied by leaveWithReason.
     */
    private boolean requestLeaveRoom(String sessionId, int reason) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("reason", reason);

        JSONObject reqBody = new JSONObject();
        reqBody.put("req", req);

        return CipherHttpClient.post(YDURL.VOIP.LeaveRoom,
                reqBody.toJSONString(),
                new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {

                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
    }

    private boolean requestChangeType(String sessionId, boolean hasVideo) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("voipType", hasVideo ? 1 : 0);
        JSONObject reqBody = new JSONObject();
        reqBody.put("req", req);
        return CipherHttpClient.post(YDURL.VOIP.ChangeType,
                reqBody.toJSONString(),
                new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {

                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * Returns the session ids from the sessList array. A missing body, a missing array or a
     * failure all give null, which refreshSessions treats as no change.
     */
    private List<String> fetchSessions() {

        return CipherHttpClient.postJson(YDURL.VOIP.Session,
                new DownloadCallback<List<String>>() {
                    @Override
                    public List<String> onSuccess(YDHttpResponse response) {
                        List<String> sessions = null;
                        if (response.getJsonBody() != null) {
                            JSONArray sessArr = response.getJsonBody().getJSONArray("sessList");

                            if (sessArr != null) {
                                sessions = sessArr.toJavaList(String.class);
                            }
                        }

                        return sessions;
                    }

                    @Override
                    public List<String> onFailure(YDHttpResponse response) {
                        return null;
                    }
                });
    }

    /**
     * Replaces the config only when the fetch returns one; a failed fetch keeps the old config.
     */
    public void refreshConfig() {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                AppCertificate certificate = fetchConfig();
                if (certificate == null) {
                    return;
                }
                agoraConfig = certificate;
            }
        });
    }

    /**
     * Unlike the other requests, this body is not wrapped in req. A config is built from appId and
     * cert only when an rsp object is present.
     */
    private AppCertificate fetchConfig() {
        JSONObject req = new JSONObject();
        req.put("version", 0);

        return CipherHttpClient.post(YDURL.VOIP.Config,
                req.toJSONString(),
                new DownloadCallback<AppCertificate>() {
                    @Override
                    public AppCertificate onSuccess(YDHttpResponse response) {
                        AppCertificate config = null;
                        if (response.getJsonBody() != null) {
                            JSONObject object = response.getJsonBody().getJSONObject("rsp");
                            if (null != object) {
                                String appId = object.getString("appId");
                                String cert = object.getString("cert");
                                config = new AppCertificate(appId, cert);
                            }
                        }

                        return config;
                    }

                    @Override
                    public AppCertificate onFailure(YDHttpResponse response) {
                        return null;
                    }
                });

    }

    /**
     * Records the trace id and video flag on the main thread, even when no login handler exists.
     * The call is then handed to the handler.
     */
    private void startCall(final String sessionId,
                           final long callId,
                           final boolean video) {

        TaskExecutors.getMainExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                voipRoomId = YDAnalytics.getInstance().newTraceId();
                videoEnabled = video;

                LoginHandler loginHandler = AppRuntime.instance.getLoginHandler();
                if (null == loginHandler) {
                    return;
                }

                loginHandler.onConferenceJoin(sessionId, callId, video);
            }
        });

    }

}
