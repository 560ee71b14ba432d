/*
 * Keeps the local list of chat sessions in step with the server and builds the session lists the
 * UI shows. Nearly every public method queues its work on the global task executor. That work
 * reads or changes sessions through the data manager's session store, member store and local
 * cache. Outcomes go out as named NotificationDispatcher posts or through callbacks, which many
 * methods hop back onto the main executor. loadSessions merges a local history snapshot with
 * unread snippets, saves it, prefetches last messages and members, applies pending sync events and
 * then requests message and clear syncs; loadSessionPage and loadSelectableSessions turn stored
 * sessions into lists, dropping those that a deleted-session record still hides. The
 * loading/reloadPending pair and the refreshDepth counter fold overlapping loads into a single
 * follow-up run.
 */
package im.xinda.youdu.model;

import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.NotificationCallback;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.GroupPage;
import im.xinda.youdu.item.CallSession;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.item.LocationInfo2;
import im.xinda.youdu.item.SessionPage;
import im.xinda.youdu.item.UISimpleUserInfo;
import im.xinda.youdu.item.VoipEvent;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.map.SessionPrefs;
import im.xinda.youdu.service.SessionSyncService;
import im.xinda.youdu.storage.SessionDb;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Session side of ChatModel, working entirely through the AppModelManager2 given at construction;
 * apart from the load guards and the pending search key below, every piece of state it reads or
 * writes lives in the data manager's stores and caches.
 */
public final class SessionManager extends ChatModel {
    /**
     * True from the moment a loadSessions call claims the load until its task finishes its work;
     * read and written only inside synchronized blocks on this instance.
     */
    private boolean loading = false;
    /**
     * Set by a loadSessions call that arrives while a load is running, and read and cleared under
     * the same lock, so any number of such calls during one load yields exactly one follow-up
     * load.
     */
    private volatile boolean reloadPending = false;
    /**
     * Set together with pendingSearchKey by prepareDefaultAppSession; while set, loadSessionPage
     * appends the session named by pendingSearchKey when the store's list lacks it. Nothing in
     * this class clears it.
     */
    public boolean searching;
    /**
     * Holds a session id, not a free-text query; it is compared with getSessionId in
     * ensureSessionIncluded.
     */
    private String pendingSearchKey;
    /**
     * Counts loadSessionPage calls made while a page build is in flight: the first call runs and
     * later ones only raise the count. When a build finishes, the main executor lowers it and, if
     * calls arrived meanwhile, resets it and starts one more build. Example: three calls during
     * one build leave it at 3; completion lowers it to 2, sees a value above 0, resets to 0 and
     * calls again, which raises it to 1.
     */
    private int refreshDepth = 0;
    private AppModelManager2 app;

    /**
     * Protected, so instances come from the owning model manager, whose reference every method
     * below uses to reach stores and sibling models.
     */
    protected SessionManager(AppModelManager2 appModelManager2) {
        this.app = appModelManager2;
    }

    @Override
    protected void onNewMessage(final MessageInfo msg) {
        long uid = app.getAccountInfo().getGid();
        long id = msg.getSender();
        int equal = uid < id ? -1 : uid == id ? 0 : 1;
        // Records this message as the session's newest known one, storing its message id and send
        // time against the session id, with the last flag set to true.
        app.getDataManager().updateSessionMaxMsg(msg.getSessionId(), msg.getMsgId(), msg.getSendTime(), true);
    }

    /**
     * Plain entry point; passes zeroSync as false, so the load skips the VoIP model refresh and
     * the assistant pull runs in its non-zero mode.
     */
    @Override
    public void loadSessions() {
        loadSessions(false);
    }

    /**
     * Handles a pushed session version on the global executor; the full session is fetched from
     * the server only when it is unknown locally or the pushed version is higher. Example: stored
     * version 5 and pushed 5 does nothing, while pushed 6 fetches and saves.
     */
    @Override
    protected void onPushSessionInfo(final PushSessionInfo info) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("session msg:" + info.getSessionId() + "," + info.getSessionVer());
                SessionInfo session = findSession(info.getSessionId());
                if (session == null || session.getVersion() < info.getSessionVer()) {
                    SessionInfo sessionInfo = app.getDataManager().getSessionStore().fetchSession(info.getSessionId());
                    // A failed or empty server fetch leaves the stored copy untouched and posts
                    // nothing.
                    if (sessionInfo == null)
                        return;
                    // a system or broadcast session first met through a push gets its default title too
                    fillGroupTitles(Collections.singletonList(sessionInfo));
                    // Saved before any notification below, so listeners that re-read the store in
                    // response see the new title, members and rights.
                    app.getDataManager().updateSession(sessionInfo);
                    String sessionId = sessionInfo.getSessionId();
                    String newTitle = sessionInfo.getTitle();
                    // For a known session a title change is posted only when the new title is
                    // non-null and differs; for a session first met here it is always posted, even
                    // with a null title.
                    if (session == null || newTitle != null && !newTitle.equals(session.getTitle())) {
                        NotificationDispatcher.post("kSessionTitleChange", new Object[]{sessionId, newTitle});
                    }
                    // Only the member count is compared, so replacing one member with another
                    // while keeping the size posts no member change for a known session.
                    if (session == null || sessionInfo.getMembers().size() != session.getMembers().size()) {
                        NotificationDispatcher.post("kSessionMemberChange", new Object[]{sessionId});
                    }
                    // Admin and right changes are exclusive here: when the initiator changed, a
                    // simultaneous change of session right is not posted from this update.
                    if (session != null && session.getInitiator() != sessionInfo.getInitiator()) {
                        NotificationDispatcher.post("kSessionAdminChange", new Object[]{sessionId});
                    } else if (session != null && session.getSessionRight() != sessionInfo.getSessionRight()) {
                        NotificationDispatcher.post("kSessionRightChange", new Object[]{sessionId});
                    }
                }
            }
        });
    }

    /**
     * Despite the name, only marks the session read in the data manager; mergeSessions calls it
     * when the local read pointer is ahead of the server's.
     */
    @Override
    public void updateSession(final String sessionId) {
        app.getDataManager().markSessionRead(sessionId);
    }

    /**
     * Renames the session on the global executor. The session must already be stored locally,
     * because its isTenOrElevenType flag picks the store call and is read without a null check.
     */
    @Override
    public void setSessionTitle(final String sessionId, final String title, final Callback<Pair<Boolean, String>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = app.getSessionModel().findSession(sessionId);
                // The store returns the server's updated SessionInfo paired with a message string;
                // the final false is passed through unchanged.
                Pair<SessionInfo, String> result = app.getDataManager().getSessionStore().updateTitle(session.isTenOrElevenType(), sessionId, title, false);
                // The title notification carries the requested title and is posted only when
                // applyMemberChange reports that the save changed the stored session.
                if (applyMemberChange(result, callback)) {
                    NotificationDispatcher.post("kSessionTitleChange", new Object[]{sessionId, title});
                }
            }
        });
    }

    /**
     * Adds members on the global executor; the callback receives the save result and server
     * message, except on the redirect path below where it is not called at all.
     */
    @Override
    public void addSessionMembers(final String sessionId, final List<Long> uids, final Callback<Pair<Boolean, String>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = app.getSessionModel().findSession(sessionId);
                // adding users of another enterprise to a non-RCA session opens a new multi session
                if (!session.isTenOrElevenType() && AppUtils.hasOtherEntUser(uids)) {
                    // Appends the current members to the caller's list, so that list must be
                    // modifiable; the new session then holds old and new members together and may
                    // contain duplicates before createMultiSession normalizes them.
                    uids.addAll(session.getMembers());
                    createMultiSession(uids, new String[]{StringUtils.isEmpty(session.getTitle()) ? "" : session.getTitle()});
                    return;
                }
                // Regular path: the store adds members to the existing session and returns the
                // updated session with a message for applyMemberChange.
                Pair<SessionInfo, String> result = app.getDataManager().getSessionStore().addMembers(session.isTenOrElevenType(), sessionId, uids);
                if (applyMemberChange(result, callback)) {
                    NotificationDispatcher.post("kSessionMemberChange", new Object[]{sessionId});
                }
            }
        });
    }

    /**
     * Same flow as addSessionMembers without the redirect: the store removes the ids and a member
     * change is posted only when the save changed something.
     */
    @Override
    public void removeSessionMembers(final String sessionId, final List<Long> uids, final Callback<Pair<Boolean, String>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = app.getSessionModel().findSession(sessionId);
                Pair<SessionInfo, String> result = app.getDataManager().getSessionStore().removeMembers(session.isTenOrElevenType(), sessionId, uids);
                if (applyMemberChange(result, callback)) {
                    NotificationDispatcher.post("kSessionMemberChange", new Object[]{sessionId});
                }
            }
        });
    }

    /**
     * Merges a server result into local state and returns whether saveSessionSync reported a
     * change; a null result returns false, and a deleted one marks the local session deleted
     * asynchronously and also returns false.
     */
    private boolean refreshSessionInfo(final SessionInfo result) throws Exception {
        if (result != null && !result.isDeleted()) {
            // The stored copy supplies read state that the server result does not keep locally; it
            // must exist, as it is used without a null check.
            SessionInfo session = app.getDataManager().getSessionStore().getSession(result.getSessionId(), true);
            result.setLastReadMsgId(session.getLastReadMsgId());
            result.setFirstMsgId(session.getFirstMsgId());
            result.setLastReadMsgId(session.getLastReadMsgId());
            result.setUnreadCount(session.getUnreadCount());
            return app.getDataManager().saveSessionSync(result);
        } else if (result != null) {
            // A server result flagged as deleted is not saved; instead the local copy is flagged
            // deleted and SESSION_IS_NOT_EXIST is posted from a separate task.
            resetDeletedSession(result.getSessionId());
        }
        return false;
    }

    /**
     * Full session synchronization. Every step after the claim below runs in one global-executor
     * task and ends with notifications, message syncs and the assistant pull; zeroSync adds a VoIP
     * model refresh and is forwarded to the assistant pull.
     */
    @Override
    public void loadSessions(final boolean zeroSync) {
        // Only one load runs at a time. A call made while loading is set asks for one more load
        // after it, so that a change the server announced meanwhile is not lost.
        synchronized (this) {
            if (loading) {
                reloadPending = true;
                return;
            }
            // Starting a load clears any earlier request, because this load already covers the
            // state it asked for.
            loading = true;
            reloadPending = false;
        }
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Start and end notifications are posted from the worker thread, not the main
                // thread.
                NotificationDispatcher.post("kLoadSessionStart", new Object[0]);
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("network start pull sessions");
                // Merged local and remote sessions with a flag telling whether saving them changed
                // the database; null when either snapshot fetch failed.
                Pair<Boolean, List<SessionInfo>> pair = loadInitialSessions();
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("network start check or pull message");
                final boolean sessionChanged = pair != null && pair.first;
                // On a failed snapshot the rest of the load runs with an empty list, so
                // notifications and the follow-up check still happen and sessionChanged is false.
                List<SessionInfo> resultList = pair == null ? new ArrayList<SessionInfo>() : pair.second;
                // Asks the member store for the message at each session's max id in batches;
                // nothing is read back here, the calls act inside the member store.
                cacheFirstMsgIds(resultList);
                // Returns one entry per session at the same index as resultList, and may raise a
                // session's max id and active time when the server has a newer last message.
                List<MessageInfo> localMsgList = fetchLatestMessages(resultList);
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("network start check session's member");
                // Distinct member ids across all sessions are loaded in one org store call before
                // listeners are told the list changed.
                ArrayList<Long> user_ids = collectMemberIds(resultList);
                app.getDataManager().getOrgStore().getUsers(user_ids, true);
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("network start pull at message");
                // Runs on this thread, so at-message records, revokes, session exits and VoIP
                // events are applied before the sessions are saved below.
                persistSyncId();
                // A stored max-show id survives only when the stored session exists and its max id
                // is not below the fetched one; otherwise it is reset to 0 in the store and on the
                // session. Example: show id 40, stored max 50, fetched max 55 resets it; fetched
                // max 50 keeps 40.
                for (int index = 0; index < resultList.size(); index++) {
                    long maxID = app.getDataManager().getSessionStore().getMaxShowMsgId(resultList.get(index).getSessionId());
                    if (maxID != 0) {
                        SessionInfo ret = findSession(resultList.get(index).getSessionId());
                        if (ret == null || ret.getMaxMsgId() < resultList.get(index).getMaxMsgId()) {
                            app.getDataManager().getSessionStore().setMaxShowMsgId(resultList.get(index).getSessionId(), 0L);
                            maxID = 0;
                        }
                    }
                    resultList.get(index).setMaxShowId(maxID);
                }
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("network start pull save sessions");
                // An empty result saves nothing and leaves the session preference flag as it was.
                if (resultList.size() > 0) {
                    app.getDataManager().saveSessions(resultList);
                    SessionPrefs.setSession(true);
                }
                // zeroSync additionally has the model that receives VoIP events refresh its
                // sessions.
                if (zeroSync) {
                    app.getAgoraModel().refreshSessions();
                }
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("network start pull app infos");
                // The app list and shortcuts are refreshed on every load, whether or not the
                // session snapshot succeeded.
                app.getDataManager().getLocalCache().fetchAppList();
                app.getFileModel().refreshShortcuts(null);

                // loading is cleared before the follow-up call; left set, that call would only set
                // reloadPending again and the request would be lost.
                boolean reload;
                synchronized (SessionManager.this) {
                    loading = false;
                    reload = reloadPending;
                }
                // The follow-up only queues a new task, so this task still posts its notifications
                // and runs the remaining steps below.
                if (reload)
                    loadSessions();
                // Listeners get sessionChanged, which is true only when the merged save changed
                // the database.
                NotificationDispatcher.post("kSessionInfoList", new Object[]{sessionChanged});
                NotificationDispatcher.post("kLoadSessionEnd", new Object[0]);
                // localMsgList and resultList share indexes; null and placeholder entries yield no
                // message callback.
                for (int index = 0; index < localMsgList.size(); index++) {
                    if (localMsgList.get(index) == null || localMsgList.get(index).isPlaceholder()) {
                        continue;
                    }
                    // Assistant sessions whose app is not known to the file model yield no message
                    // callback.
                    if (resultList.get(index).isAssistantType() && AppSessionManager.getUserSession().getFileModel().getApp(resultList.get(index).getDisplaySessionId(), false) == null) {
                        continue;
                    }
                    NotificationCallback handle = AppRuntime.instance.getChatHandler();
                    if (handle != null) {
                        // The chat handler may be absent; when present and its summary equals this
                        // session id, the refreshed session is posted before the handler receives
                        // the message.
                        if (resultList.get(index).getSessionId().equals(handle.getSummary())) {
                            NotificationDispatcher.post("kPullNewSessionInfo", new Object[]{resultList.get(index)});
                        }
                        handle.onMessage(localMsgList.get(index));
                    }
                }
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("network start beforehandPullMessageInfo");
                // Requests a sync of the 20 ids below each session's effective max id up to that
                // id; example: max 120 asks for 100 through 120.
                for (int index = 0; index < resultList.size(); index++) {
                    long msgID = resultList.get(index).getEffectiveMaxMsgId();
                    // -1 marks a session with no message, which needs no sync.
                    if (msgID != -1) {
                        SessionSyncService.getInstance().requestSync(AppRuntime.instance.getContext(), resultList.get(index).getSessionId(), msgID - 20, msgID);
                    }
                }
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("network start checkAvatarIfUpdated");
                // Clear requests go out only when the merged save changed the database.
                if (sessionChanged) {
                    for (int index = 0; index < resultList.size(); index++) {
                        String sessionItemId = resultList.get(index).getSessionId();
                        // Group sessions are keyed by session id, single sessions by the peer's
                        // gid written as a decimal string.
                        if (!resultList.get(index).isGroup()) {
                            sessionItemId = "" + resultList.get(index).getPeerGid();
                        }
                        SessionSyncService.getInstance().requestClear(AppRuntime.instance.getContext(), sessionItemId);
                    }
                }
                // The assistant pull comes last and receives the same zeroSync value.
                app.getAssistantModel().pullMessages(zeroSync);
            }
        });
    }

    /**
     * Picks the candidate last message for one session and passes it through the same deletion and
     * placeholder rules as the session page.
     */
    @Override
    public MessageInfo getLastMessage(String sessionId) {
        SessionInfo session = findSession(sessionId);
        List<JSONObject> deletedSessionIds = app.getDataManager().getLocalCache().getDeletedSessions();
        List<MessageInfo> messageInfos = app.getDataManager().getMemberStore().getSortedTempMessages(sessionId);
        // The member store's list is sorted, so its last element is the latest candidate; a null
        // list leaves the choice to the stored messages.
        MessageInfo lastMsg = messageInfos == null ? null : messageInfos.get(messageInfos.size() - 1);
        return resolveDisplayMessage(session, deletedSessionIds, lastMsg);
    }

    /**
     * Decides what the list shows for one session: null when a deleted-session record still hides
     * it, otherwise the given message, a stored message, or a placeholder carrying the session's
     * max id. Callers treat null as remove this session.
     */
    private MessageInfo resolveDisplayMessage(SessionInfo session, List<JSONObject> deletedSessionIds, MessageInfo msg) {
        long maxMsgID = 0;
        boolean deleted = false;
        boolean unpulled = false;

        String sessionId = session.getSessionId();
        // Only the first record whose sessionId matches is used; every later one is ignored
        // because of the break below.
        for (int index = 0; index < deletedSessionIds.size(); index++) {
            JSONObject delete = deletedSessionIds.get(index);
            if (!delete.getString("sessionId").equals(sessionId)) {
                continue;
            }
            maxMsgID = delete.getLongValue("maxMsgId");
            long maxMsgID2 = session.getMaxMsgId();
            deleted = true;
            // A record hides the session only while the max id recorded at deletion is at least
            // the session's current max id; a newer message revives it. Example: record 80 with
            // session max 85 shows the session, session max 80 hides it.
            if (maxMsgID >= maxMsgID2) {
                // an app session stays visible when it was recovered after the deletion
                if (session.isAssistantType()) {
                    // For a pinned assistant session whose recorded max equals its first message
                    // id, the comparison value drops by one. Example: first id 80, record 80,
                    // recoverMsgId 79 then reaches 79 and the session stays visible.
                    if (session.isPinned() && maxMsgID == session.getFirstMsgId()) {
                        maxMsgID--;
                    }
                    // An assistant session stays visible when it was recovered at or after the
                    // comparison id, as createAppSession records through recoverDeletedSession.
                    if (delete.getLongValue("recoverMsgId") >= maxMsgID) {
                        deleted = false;
                    }
                }
            } else {
                // The session has a message newer than the deletion point, so it is shown again.
                deleted = false;
            }
            // Any matched record sets the session's local active time from recoverTime, whether or
            // not the session ends up hidden.
            session.setLocalActiveTime(delete.getLongValue("recoverTime"));
            // A missing unpulled field keeps the default false.
            unpulled = delete.getBoolean("unpulled") != null ? delete.getBoolean("unpulled") : unpulled;
            break;
        }
        // Hidden sessions return before any store lookups.
        if (deleted) {
            return null;
        }
        // With no candidate, the stored max-show id is applied first so that getEffectiveMaxMsgId
        // can use it to pick the stored message to show.
        if (msg == null) {
            session.setMaxShowId(app.getDataManager().getSessionStore().getMaxShowMsgId(sessionId));
            long msgID = session.getEffectiveMaxMsgId();
            if (msgID != -1) {
                msg = app.getDataManager().getMemberStore().getMessage(sessionId, msgID);
                // When the exact message is missing or a placeholder, the next stored message
                // after that id is tried.
                if (msg == null || msg.isPlaceholder()) {
                    msg = app.getDataManager().getMemberStore().getMessageAfter(sessionId, msgID + 1);
                }
            }
            // For an unpulled deletion, a message at or below the deletion point is dropped so the
            // placeholder is shown instead; this applies only when no candidate was passed in.
            if (unpulled && msg != null && msg.getMsgId() <= maxMsgID) {
                msg = null;
            }
        }
        // A visible session never gets null: a placeholder with the session's max id stands in for
        // a missing message.
        if (msg == null) {
            msg = new MessageInfo();
            msg.markPlaceholder();
            msg.setMsgId(session.getMaxMsgId());
        }
        return msg;
    }

    /**
     * Sends (sessionId, maxMsgId) keys to the member store in groups of 100 to bound each request.
     * Example: 250 sessions produce calls with 100, 100 and 50 keys.
     */
    private void cacheFirstMsgIds(List<SessionInfo> sessions) {
        List<Pair<String, Long>> msgidList = new ArrayList<>();
        for (SessionInfo info : sessions) {
            msgidList.add(new Pair<>(info.getSessionId(), info.getMaxMsgId()));
            // The batch is sent and cleared each time it reaches a multiple of 100, so it never
            // holds more than 100 keys.
            if (msgidList.size() % 100 == 0) {
                app.getDataManager().getMemberStore().getMessagesByKeys(msgidList);
                msgidList.clear();
            }
        }
        // Sends the remainder; an empty session list makes no call.
        if (msgidList.size() > 0)
            app.getDataManager().getMemberStore().getMessagesByKeys(msgidList);
    }

    /**
     * Builds the session list page. The callback is called twice on the worker thread: first with
     * only the total and state 4, then with sessions, their display messages and state 1.
     */
    @Override
    public void loadSessionPage(final Callback<SessionPage> callback) {
        // Incremented on the caller's thread and decremented on the main executor; any call that
        // finds another build in flight returns here and is replayed once when that build ends.
        refreshDepth++;
        if (refreshDepth > 1) {
            return;
        }
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("native find session list start");
                SessionPage page = new SessionPage();
                List<SessionInfo> sessions = app.getDataManager().getSessionStore().getAllSessions();
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("native find session list query");
                page.setTotal(sessions == null ? 0 : sessions.size());
                if (callback != null) {
                    page.setState(4);
                    callback.onResult(page);
                }
                List<MessageInfo> result = null;
                // A missing or empty store list produces empty sessions and messages instead of
                // null.
                if (sessions == null || sessions.size() == 0) {
                    result = new ArrayList<>();
                    sessions = new ArrayList<>();
                } else {
                    // Unread counts from the local cache are written onto the sessions before
                    // messages are chosen.
                    MessageHelper.fillUnreadCounts(sessions, app.getDataManager().getLocalCache().getUnreadCounts());
                    List<JSONObject> deletedSessionIds = app.getDataManager().getLocalCache().getDeletedSessions();
                    if (LogUtils.isDebugBuild)
                        LogUtils.debug("native find session list deletedSessionIds");
                    // Map from session id to a member-store message that becomes the candidate
                    // passed to resolveDisplayMessage.
                    HashMap<String, MessageInfo> failSendMap = app.getDataManager().getMemberStore().getTempMessageMap();
                    if (LogUtils.isDebugBuild)
                        LogUtils.debug("native find session list failSendMap");
                    // Same batched member-store calls as in loadSessions, made before the
                    // per-session lookups below.
                    cacheFirstMsgIds(sessions);
                    if (LogUtils.isDebugBuild)
                        LogUtils.debug("native find session size:" + sessions.size());

                    // While searching, the session named by pendingSearchKey is appended if
                    // missing, so it gets a display message like the rest.
                    if (searching && pendingSearchKey != null) {
                        ensureSessionIncluded(sessions, pendingSearchKey);
                    }
                    result = new ArrayList<>(sessions.size());
                    for (int index = 0; index < sessions.size(); index++) {
                        // Sessions and result stay index-aligned: a hidden session is removed in
                        // place and the index is stepped back so the next session is not skipped.
                        MessageInfo msg = resolveDisplayMessage(sessions.get(index), deletedSessionIds, failSendMap.get(sessions.get(index).getSessionId()));
                        if (msg == null) {
                            sessions.remove(index);
                            index--;
                            continue;
                        }
                        result.add(msg);
                        // After more than 100 visible sessions, the list is cut at the first one
                        // whose message is at least a day or a month old. Example: the 101st
                        // message dated yesterday trims sessions to 101 entries and ends the loop.
                        if (result.size() > 100) {
                            long current = System.currentTimeMillis();
                            if (TimeFormatter.dayDiff(msg.getSendTime(), current) > 0
                                    || TimeFormatter.monthDiff(msg.getSendTime(), current) > 0) {
                                // Keeps only sessions that already have a message in result;
                                // subList gives a view of the same list.
                                sessions = sessions.subList(0, result.size());
                                break;
                            }
                        }
                    }
                }
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("native find session list end ");
                // Without a callback the page is built but never delivered; only the refreshDepth
                // bookkeeping below still runs.
                if (callback != null) {
                    page.setMessages(result);
                    page.setSessions(sessions);
                    page.setState(1);
                    callback.onResult(page);
                }
                // The counter is updated on the main executor, so the replay check and the next
                // loadSessionPage call happen there.
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        // Lowering by one removes this build's own count; anything left means
                        // calls arrived while it ran.
                        refreshDepth--;
                        if (refreshDepth > 0) {
                            refreshDepth = 0;
                            loadSessionPage(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Appends the stored copy of sessionId when the list lacks it; a session that is not stored
     * locally is not added.
     */
    private void ensureSessionIncluded(List<SessionInfo> sessions, String sessionId) {
        boolean found = false;
        for (int index = 0; index < sessions.size(); index++) {
            if (sessions.get(index).getSessionId().equals(sessionId)) {
                found = true;
                break;
            }
        }
        // A linear scan decides presence, so the session is added at most once per call.
        if (!found) {
            SessionInfo session = findSession(sessionId);
            if (session != null)
                sessions.add(session);
        }
    }

    /**
     * Same as persistSyncId but on the global executor, for callers that must not block.
     */
    @Override
    public void persistSyncIdAsync() {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                persistSyncId();
            }
        });
    }

    /**
     * Fetches pending events, applies them, and when that succeeds acknowledges the highest event
     * id to the member store in a separate task.
     */
    public void persistSyncId() {
        final Pair<Boolean, Long> result = handleSyncEvents(app.getDataManager().getMemberStore().fetchEvents());
        // result.first is false for a null event list, a failed event or when no event had a
        // nonzero id, and then nothing is acknowledged.
        if (result.first)
            TaskExecutors.getGlobalExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    app.getDataManager().getMemberStore().readEvent(result.second);
                }
            });
    }

    /**
     * Applies a batch of sync events in order and returns (true, highest id) when any event had a
     * nonzero id, else (false, 0). Any exception stops the batch with (false, 0): effects of
     * earlier events remain, but the at-message cache is not saved and VoIP events are not
     * dispatched.
     */
    public Pair<Boolean, Long> handleSyncEvents(JSONArray datas) {
        // A null batch means nothing was fetched and nothing is applied.
        if (datas == null)
            return new Pair<>(false, 0L);

        // The at-message cache is read once, changed in memory by type 10 events and written back
        // once at the end.
        HashMap<String, Pair<List<Long>, List<Long>>> syncMaps = app.getDataManager().getMemberStore().getAtMsgIdCache();
        long syncID = 0;
        ArrayList<VoipEvent> events = null;
        for (int index = 0; index < datas.size(); index++) {
            try {
                JSONObject data = datas.getJSONObject(index);
                int type = data.getIntValue("eventType");
                long id = data.getLongValue("id");

                // The acknowledged id is the maximum over all events, including types with no
                // handler here. Example: ids 7, 12 and 9 give 12.
                syncID = Math.max(id, syncID);
                JSONObject context = data.getJSONObject("content");
                // Type 10 adds the message id to the session's at-message cache, passing the
                // content's reply flag.
                if (type == 10) {
                    String sessionId = context.getString("sessionId");
                    long msgId = context.getLongValue("msgId");
                    boolean at = context.getBooleanValue("reply");
                    app.getDataManager().getMemberStore().addAtMsgId(syncMaps, sessionId, msgId, at);
                } else if (type == 11) {
                    // Type 11 hands the revoked message to the message model.
                    String sessionId = context.getString("sessionId");
                    long msgId = context.getLongValue("msgId");
                    app.getMessageModel().onRevoked(sessionId, msgId);
                } else if (type == 13 || type == 14) {
                    // Types 13 and 14 both run the local teardown in exitSession.
                    String sessionId = context.getString("sessionId");
                    exitSession(sessionId);
                } else if (type == 15) {
                    // Type 15 builds a VoIP event from the call session in the content.
                    CallSession info = MessageHelper.parseGroupInfo(context);
                    // The boxed sender is unboxed, so a missing sender throws and aborts the batch
                    // through the catch below.
                    long sender = context.getLong("sender");
                    Integer action = context.getInteger("action");
                    String devId = context.getString("devId");
                    // The device id is recorded on the call session only when this account sent
                    // the event.
                    if (sender == app.getAccountInfo().getGid()) {
                        info.setDevId(devId);
                    }
                    if (LogUtils.isDebugBuild)
                        LogUtils.debug("info:" + context.toJSONString());
                    // The action must be a valid index into the Action values, the sender
                    // positive, and the call session parsed with a non-empty channel id; otherwise
                    // the event is skipped. Example: with 4 actions, action 4 is skipped.
                    if (action != null && action >= 0 && action < AgoraModel.Action.values().length && sender > 0 && info != null && !StringUtils.isEmpty(info.getChannelId())) {
                        VoipEvent event = new VoipEvent(id, sender, AgoraModel.Action.values()[action]);
                        event.setCallSession(info);
                        if (events == null) {
                            events = new ArrayList<>();
                        }
                        events.add(event);
                    }
                }
            } catch (Exception e) {
                // The whole batch is abandoned, so the caller acknowledges nothing.
                LogUtils.error(e.toString());
                return new Pair<>(false, 0L);
            }
        }
        // VoIP events are sorted by their natural order and handed over together, once, after all
        // events are read.
        if (events != null) {
            Collections.sort(events);
            app.getAgoraModel().onVoipInfoChange(events);
        }
        // The cache is saved only when some event carried a nonzero id, the same condition that
        // makes the result true.
        if (syncID != 0) {
            app.getDataManager().getMemberStore().saveAtMsgIdCache(syncMaps);
            return new Pair<>(true, syncID);
        }
        return new Pair<>(false, 0L);
    }

    /**
     * Returns one message per session at the same index as resultList: a locally stored last
     * message, a placeholder for sessions with no message, or null for those whose message must
     * come from the server, which the fetch below fills in.
     */
    private List<MessageInfo> fetchLatestMessages(List<SessionInfo> resultList) {
        List<MessageInfo> localMsgList = new ArrayList<>(resultList.size());
        List<String> localMsgIds = new ArrayList<>();
        for (int index = 0; index < resultList.size(); index++) {
            String sessionId = resultList.get(index).getSessionId();
            long lM = resultList.get(index).getEffectiveMaxMsgId();
            MessageInfo msg;
            // -1 from getEffectiveMaxMsgId means the session has no message, so a placeholder is
            // used instead of a lookup.
            if (lM != -1) {
                msg = app.getDataManager().getMemberStore().getMessage(sessionId, lM);
                if (msg == null) {
                    localMsgIds.add(sessionId);
                }
            } else {
                msg = new MessageInfo();
                msg.markPlaceholder();
            }
            localMsgList.add(msg);
        }
        // Session ids whose last message is not stored locally are fetched in one server call and
        // the fetched messages are saved.
        List<MessageInfo> messages = app.getDataManager().getMemberStore().fetchLastMessages(localMsgIds);
        app.getDataManager().saveMessages(messages);
        if (messages != null) {
            List<SessionInfo> triggerList = new ArrayList<>();
            for (int index = 0; index < messages.size(); index++) {
                MessageInfo message = messages.get(index);
                // Each fetched message is matched to the first session with the same id; later
                // duplicates in resultList are not updated.
                for (int jndex = 0; jndex < resultList.size(); jndex++) {
                    if (!resultList.get(jndex).getSessionId().equals(message.getSessionId())) {
                        continue;
                    }
                    localMsgList.set(jndex, message);
                    // A fetched message newer than the session's max id raises the max id and sets
                    // the active time to its send time, so the later save and sync use the newer
                    // values.
                    if (message.getMsgId() > resultList.get(jndex).getMaxMsgId()) {
                        resultList.get(jndex).setMaxMsgId(message.getMsgId());
                        resultList.get(jndex).setActiveTime(message.getSendTime());
                        triggerList.add(resultList.get(jndex));
                    }
                    break;
                }
            }
        }
        return localMsgList;
    }

    /**
     * Returns each member id across all sessions once, in no particular order.
     */
    private ArrayList<Long> collectMemberIds(List<SessionInfo> resultList) {
        ArrayList<Long> user_ids = new ArrayList<>();
        HashSet<Long> uniqueIds = new HashSet<>();
        for (int index = 0; index < resultList.size(); index++) {
            uniqueIds.addAll(resultList.get(index).getMembers());
        }
        user_ids.addAll(uniqueIds);
        return user_ids;
    }

    /**
     * Fetches up to 200 history snippets from position 0 and the unread snippets, merges them,
     * syncs and saves the result. Returns null when either fetch returns null, otherwise the
     * save's change flag with the merged list.
     */
    private Pair<Boolean, List<SessionInfo>> loadInitialSessions() throws Exception {
        List<SessionInfo> local = app.getDataManager().getSessionStore().fetchHistorySnippets(0L, 200);
        if (local == null) {
            return null;
        }
        List<SessionInfo> remote = app.getDataManager().getSessionStore().fetchUnreadSnippets();
        if (remote == null) {
            return null;
        }
        // Both lists are sorted by the SessionInfo natural order before merging.
        Collections.sort(local);
        Collections.sort(remote);
        List<SessionInfo> result = mergeSessions(local, remote);
        app.getDataManager().getSessionStore().syncSessionInfo(result);
        // The change flag returned by this save is what loadSessions later reports as
        // sessionChanged.
        boolean dbChanged = app.getDataManager().saveSessions(result);

        // Default titles are filled after the save above, so they reach the store only through the
        // later saves made by loadSessions and loadSelectableSessions.
        fillGroupTitles(result);
        // Checked after saving, so the stored markers are compared against the merged max ids.
        checkSessionDeletedMembers(result);
        return new Pair<>(dbChanged, result);
    }

    /**
     * System, broadcast and SMS sessions without a title get a localized default; other sessions are
     * left as they are.
     */
    private void fillGroupTitles(List<SessionInfo> sessions) {
        // The kinds are checked in order system, broadcast, SMS, and each branch also requires an
        // empty title.
        for (SessionInfo session : sessions) {
            if (SessionInfo.isSystemSession(session.getSessionId()) && StringUtils.isEmpty(session.getTitle())) {
                session.setTitle(ResourceUtils.getString(AppResources.StringRes.system_msg, new Object[0]));
            } else if (SessionInfo.isBroadcastSession(session.getSessionId()) && StringUtils.isEmpty(session.getTitle())) {
                session.setTitle(ResourceUtils.getString(AppResources.StringRes.broadcast_msg, new Object[0]));
            } else if (SessionInfo.isSmsSession(session.getSessionId()) && StringUtils.isEmpty(session.getTitle())) {
                session.setTitle(ResourceUtils.getString(AppResources.StringRes.sms_msg, new Object[0]));
            }
        }
    }

    /**
     * Resets a session's local first-id and max-show markers when its max id is below either of
     * them, meaning the markers point past the messages the session now has. Example: stored first
     * id 300 with session max 250 resets the first id to the session's first id, the show id to 0
     * and clears the message model's last id.
     */
    private void checkSessionDeletedMembers(List<SessionInfo> sessions) {
        for (SessionInfo session : sessions) {
            String sessionId = session.getSessionId();
            long firstID = app.getDataManager().getSessionStore().getNativeFirstMsgId(sessionId);
            long lastID = app.getDataManager().getSessionStore().getMaxShowMsgId(sessionId);
            boolean clearLastId = false;
            // A zero or negative stored marker is treated as unset and never triggers a reset.
            if (firstID > 0 && session.getMaxMsgId() < firstID) {
                clearLastId = true;
            }
            if (lastID > 0 && session.getMaxMsgId() < lastID) {
                clearLastId = true;
            }
            if (clearLastId) {
                app.getDataManager().getSessionStore().setNativeFirstMsgId(sessionId, session.getFirstMsgId());
                app.getDataManager().getSessionStore().setMaxShowMsgId(sessionId, 0L);
                app.getMessageModel().clearLastMessageId(sessionId);
            }
        }
    }

    /**
     * Loads the sessions offered for selection, delivered to the callback on the worker thread,
     * with pinned sessions first and hidden ones removed.
     */
    @Override
    public void loadSelectableSessions(final Callback<List<SessionInfo>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<SessionInfo> sessions = app.getDataManager().getSessionStore().getAllSessions();
                // An empty store falls back to a fresh merged load; after saving, the list is read
                // from the store again so entries match what was stored.
                if (sessions == null || sessions.size() == 0) {
                    Pair<Boolean, List<SessionInfo>> pair = loadInitialSessions();
                    sessions = pair == null ? new ArrayList<SessionInfo>() : pair.second;
                    if (sessions.size() > 0) {
                        app.getDataManager().saveSessions(sessions);
                        SessionPrefs.setSession(true);
                        sessions = app.getDataManager().getSessionStore().getAllSessions();
                    }
                }
                for (int index = 0; index < sessions.size(); index++) {
                    SessionInfo session = sessions.get(index);
                    // Removes system, broadcast, channel, deleted and TenOrEleven sessions, and
                    // assistant sessions that are not pinned; the index is stepped back after each
                    // removal.
                    if (SessionInfo.isSystemSession(session.getSessionId()) || SessionInfo.isBroadcastSession(session.getSessionId()) || session.isChannelSession() || (session.isAssistantType() && !session.isPinned()) || session.isDeleted() || session.isTenOrElevenType()) {
                        sessions.remove(index);
                        index--;
                        continue;
                    }
                    // Single sessions are also removed when the peer user is marked deleted; a
                    // peer gid of 0 skips that lookup.
                    if (!sessions.get(index).isGroup()) {
                        long memberId = sessions.get(index).getPeerGid();
                        if ((memberId != 0) && app.getOrgModel().loadUser(memberId, true).isDeleted()) {
                            sessions.remove(index);
                            index--;
                        }
                    }
                }
                MessageHelper.fillUnreadCounts(sessions, app.getDataManager().getLocalCache().getUnreadCounts());
                // Pinned sessions sort ahead of unpinned ones, and otherwise the SessionInfo
                // natural order decides. Example: pinned lhs with unpinned rhs returns -1.
                Collections.sort(sessions, new Comparator() {
                    public int compareSessions(SessionInfo lhs, SessionInfo rhs) {
                        boolean newItem = lhs.isPinned();
                        // The XOR is true only when exactly one side is pinned.
                        if (rhs.isPinned() ^ newItem) {
                            return newItem ? -1 : 1;
                        }
                        return lhs.compareTo(rhs);
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareSessions((SessionInfo) o1, (SessionInfo) o2);
                    }
                });
                List<JSONObject> deletedSessionId = app.getDataManager().getLocalCache().getDeletedSessions();
                HashMap<String, MessageInfo> failSendMap = app.getDataManager().getMemberStore().getTempMessageMap();
                cacheFirstMsgIds(sessions);
                for (int index = 0; index < sessions.size(); index++) {
                    // Pinned sessions skip the deletion check, so a deletion record never removes
                    // them from this list.
                    if (!sessions.get(index).isPinned()) {
                        MessageInfo msg = resolveDisplayMessage(sessions.get(index), deletedSessionId, failSendMap.get(sessions.get(index).getSessionId()));
                        if (msg == null) {
                            sessions.remove(index);
                            index--;
                        }
                    }
                }
                if (callback != null) {
                    callback.onResult(sessions);
                }
            }
        });
    }

    /**
     * Merges remote snippets into the local list in place and returns it sorted. A matching local
     * entry is replaced by the remote one when SessionDb.isNewer(local, remote) is true;
     * otherwise, when the local read pointer is ahead, the session is marked read. Remote entries
     * with no local match are appended. Both loops are linear, so the cost grows with the product
     * of the sizes.
     */
    private List<SessionInfo> mergeSessions(List<SessionInfo> local, List<SessionInfo> remote) {
        for (int rIndex = 0; rIndex < remote.size(); rIndex++) {
            SessionInfo r = remote.get(rIndex);
            boolean find = false;
            for (int lIndex = 0; lIndex < local.size(); lIndex++) {
                SessionInfo l = local.get(lIndex);
                if (l.getSessionId().equals(r.getSessionId())) {
                    find = true;
                    if (SessionDb.isNewer(l, r)) {
                        local.set(lIndex, r);
                        break;
                    }
                    // Reached only when the remote entry did not replace the local one; a local
                    // read pointer ahead of the server's triggers markSessionRead through
                    // updateSession.
                    if (l.getLastReadMsgId() > r.getLastReadMsgId()) {
                        updateSession(l.getSessionId());
                    }
                }
            }
            // A remote session not in the local list is appended before the final sort.
            if (!find) {
                local.add(r);
            }
        }
        Collections.sort(local);
        return local;
    }

    /**
     * Reads a session from the store, attaches its draft and passes it to the callback on the
     * worker thread. When fromCache is true and the store has no copy, the session is fetched from
     * the server and saved; when false, a missing session yields null.
     */
    @Override
    public void loadSession(final String sessionId, final boolean fromCache, final Callback<SessionInfo> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo item = app.getDataManager().getSessionStore().getSession(sessionId, true);
                if (fromCache && item == null) {
                    item = app.getDataManager().getSessionStore().fetchSession(sessionId);
                    app.getDataManager().updateSession(item);
                }
                if (item != null) {
                    item.setDraftInfo(app.getDataManager().getLocalCache().getDraftInfo(sessionId));
                }
                if (callback != null) {
                    callback.onResult(item);
                }
            }
        });
    }

    /**
     * Always fetches from the server and saves before calling back; the callback runs on the main
     * executor.
     */
    @Override
    public void refreshSession(final String sessionId, final Callback<SessionInfo> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                final SessionInfo result = app.getDataManager().getSessionStore().fetchSession(sessionId);
                app.getDataManager().updateSession(result);
                if (callback != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Store lookup with the flag true; also the lookup behind the session-model calls made
     * elsewhere in this class.
     */
    @Override
    public SessionInfo findSession(String sessionId) {
        return app.getDataManager().getSessionStore().getSession(sessionId, true);
    }

    /**
     * Flags a stored session as deleted, saves it and posts SESSION_IS_NOT_EXIST; a session that
     * is not stored locally is ignored.
     */
    @Override
    public void resetDeletedSession(final String sessionId) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
                                                      @Override
                                                      public void run() throws Exception {
                                                          final SessionInfo session = findSession(sessionId);
                                                          if (session != null) {
                                                              session.setDeleted(true);
                                                              app.getDataManager().updateSession(session);
                                                              NotificationDispatcher.post("SESSION_IS_NOT_EXIST", new Object[]{sessionId});
                                                          }
                                                      }
                                                  }
        );
    }

    @Override
    protected void recreateSession(final String sessionId) {
        // This reset is only queued on the global executor, so the lookup below can run before the
        // deleted flag is written.
        app.getSessionModel().resetDeletedSession(sessionId);
        SessionInfo session = app.getDataManager().getSessionStore().getSession(sessionId, true);
        // Group sessions are rebuilt from their members and assistant sessions reopened by app id;
        // other session kinds get only the reset.
        if (session.isGroup()) {
            recreateMultiSession(sessionId);
        } else if (session.isAssistantType()) {
            openAppSession(session.getDisplaySessionId());
        }
    }

    /**
     * Rebuilds a group session from its stored members without this account; the stored session
     * must exist.
     */
    @Override
    public void recreateMultiSession(String sessionId) {
        SessionInfo session = app.getDataManager().getSessionStore().getSession(sessionId, true);
        long uid = AppSessionManager.getUserSession().getAccountInfo().getGid();
        List<Long> members = session.getMembers();
        // Removes only the first occurrence of this account's gid; the boxed ids are unboxed for
        // the numeric comparison.
        for (int index = 0; index < members.size(); index++) {
            if (members.get(index) == uid) {
                members.remove(index);
                break;
            }
        }
        // With one remaining member a single session is created instead of a multi session; with
        // none, createSession does nothing.
        createSession(members, new String[0]);
    }

    /**
     * Opens the app session without a callback; the CREATE_APP_SESSION_SUCCESS post is still made
     * when a session is newly created.
     */
    public void openAppSession(String appId) {
        openAppSession(appId, null);
    }

    /**
     * Opens or reuses a single session on the global executor. The outcome is posted as
     * CREATE_SINGLE_SESSION_SUCCESS and, on success, the peer is added to recent contacts first.
     */
    @Override
    public void createSingleSession(final long id) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo info = pullSession(id);
                // the colleague heads the recent contacts the hot list shows
                if (info != null) app.getDataManager().getLocalCache().addRecentContact(id);
                notifyCreateSingleResult(info != null, info);
            }
        });
    }

    @Override
    protected SessionInfo pullSession(long uid) throws Exception {
        // The session id is derived from both gids, so a stored session can be reused without a
        // server call.
        String sessionId = SessionInfo.build(app.getAccountInfo().getGid(), uid);
        SessionInfo session = app.getDataManager().getSessionStore().getSession(sessionId, false);
        // A stored, non-deleted session is returned as is; a deleted one is opened again through
        // the server.
        if (session != null && !session.isDeleted()) {
            return session;
        }
        JSONObject params = new JSONObject();
        params.put("member", new long[]{uid});

        JSONObject body = new JSONObject();
        body.put("req", params);
        // Users of another enterprise go to the RCA session-open endpoint, others to the
        // single-session endpoint; either way the body is {"req":{"member":[uid]}}.
        return requestSession((YDURL.EndpointUrl) (UserInfo.isOtherEnt(uid) ? YDURL.RCA.SessionOpen : YDURL.Session.CreateSingle), body.toJSONString());
    }

    /**
     * Returns the app session for appId, creating it when missing or deleted. Returns null when
     * the app is unknown to the file model, even if the session exists or was just created.
     */
    private SessionInfo ensureAppSession(String appId) throws Exception {
        boolean newItem = false;
        // App session ids join the app id and this account's gid with a dash. Example: app "x" and
        // gid 42 give "x-42".
        String sessionId = appId + "-" + app.getAccountInfo().getGid();
        SessionDb sessionDb = app.getDataManager().getSessionStore();
        SessionInfo session = sessionDb.getSession(sessionId, false);
        // Falls back to a server fetch when the store has no copy.
        if (session == null)
            session = app.getDataManager().getSessionStore().fetchSession(sessionId);
        // Only a missing or deleted session triggers creation, and only a creation posts
        // CREATE_APP_SESSION_SUCCESS below.
        if (session == null || session.isDeleted()) {
            JSONObject body = new JSONObject();
            body.put("appId", appId);
            session = requestSession(YDURL.Session.CreateAppSession, body.toJSONString());
            newItem = true;
        }
        // The session title is replaced by the app's display name and saved on every call, not
        // only on creation.
        if (session != null) {
            AppInfo info = app.getFileModel().getApp(appId, true);
            if (info == null)
                session = null;
            else {
                session.setTitle(info.getDisplayName());
                app.getDataManager().updateSession(session);
            }
        }
        // Posted after the title update, so listeners receive the session with the app's display
        // name.
        if (session != null && newItem) {
            notifyCreateAppResult(true, session);
        }
        return session;
    }

    /**
     * Ensures the app session on the global executor and hands the result, possibly null, to the
     * callback on the main executor.
     */
    @Override
    public void openAppSession(final String appId, final Callback<SessionInfo> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                final SessionInfo result = ensureAppSession(appId);
                // A null callback still ensures the session; only the delivery is skipped.
                if (callback == null)
                    return;
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Creates a multi session and posts CREATE_MULTIPLE_SESSION_SUCCESS with code 1 for too many
     * members, -1 for a failed request or 0 with the session on success.
     */
    @Override
    public void createMultiSession(final List<Long> members, final String... titles) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The member list is normalized in place before it is counted and sent.
                AppUtils.normalizeMembers(members);
                int maxMembers = AppUtils.getMaxSessionMembers();
                // The limit keeps one slot for the creator, so the list may hold at most
                // maxMembers - 1 ids. Example: with 200, 199 members pass and 200 are rejected
                // with code 1.
                if (members.size() > maxMembers - 1) {
                    notifyCreateMultiResult(1, null);
                    return;
                }
                boolean otherEnt = AppUtils.hasOtherEntUser(members);
                // Only the first title is used; no titles or a null array give an empty title.
                String title = titles != null && titles.length != 0 ? titles[0] : "";
                JSONObject params = new JSONObject();
                params.put("title", title);
                // isGroup is sent as false for every multi session created here.
                params.put("isGroup", Boolean.valueOf(false));
                params.put("member", members);
                JSONObject body = new JSONObject();
                body.put("req", params);
                // Any member from another enterprise sends the request to the RCA session-open
                // endpoint instead of the multi-session one.
                SessionInfo session = requestSession((YDURL.EndpointUrl) (otherEnt ? YDURL.RCA.SessionOpen
                        : YDURL.Session.CreateMulti), body.toJSONString());
                // The active time is set after requestSession's save, on the object passed to the
                // notification.
                if (session != null) {
                    session.setActiveTime(System.currentTimeMillis());
                    LogUtils.info(String.format("time is %s", TimeFormatter.format(session.getActiveTime())));
                }
                notifyCreateMultiResult(session == null ? -1 : 0, session);
            }
        });
    }

    /**
     * Posts the body to the endpoint, parses the "sessInfo" object from a successful response and
     * saves the resulting session; a failed response yields null and nothing is saved.
     */
    private SessionInfo requestSession(YDURL.EndpointUrl url, String body) throws Exception {
        SessionInfo sessionInfo = CipherHttpClient.post(url, body, new ResponseCallback<SessionInfo>() {
            @Override
            public SessionInfo onFailure(YDHttpResponse response) {
                return null;
            }

            @Override
            public SessionInfo onSuccess(YDHttpResponse response) {
                JSONObject info = response.getJsonBody().getJSONObject("sessInfo");
                return app.getDataManager().getSessionStore().parseCommSession(info);
            }
        });
        // A null parse result is neither saved nor returned as a session.
        if (sessionInfo != null) {
            app.getDataManager().updateSession(sessionInfo);
        }
        return sessionInfo;
    }

    /**
     * Deletes several sessions on the server and, on success, records each as deleted in the local
     * cache so resolveDisplayMessage hides it until a newer message arrives.
     */
    @Override
    public void deleteSessions(final List<Pair<String, Long>> list) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Either the whole list is marked deleted or none of it; the same flag and list
                // are posted afterwards.
                boolean ret = app.getDataManager().getSessionStore().removeSessions(list);
                if (ret) {
                    for (int index = 0; index < list.size(); index++) {
                        // The deletion record stores the session's current max id, which
                        // resolveDisplayMessage later compares with newer max ids; the session
                        // must still be stored locally.
                        long lastMsgID = findSession(list.get(index).first).getMaxMsgId();
                        app.getDataManager().getLocalCache().markDeletedSession(list.get(index).first, lastMsgID, false);
                    }
                }
                // Posted in both cases, carrying the original list.
                notifyDeleteMultiResult(ret, list);
            }
        });
    }

    /**
     * Starts a session with a department's users minus this account. Success goes out through the
     * create notifications; the callback is called, with false on the main executor, only when no
     * other user remains.
     */
    @Override
    public void createDepartmentSession(final UiDepartmentInfo memberInfo, final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                long oneSelf = app.getAccountInfo().getGid();
                List<UISimpleUserInfo> infos = memberInfo.getUsers();
                boolean called = false;
                if (infos != null && !infos.isEmpty()) {
                    List<Long> uids = new ArrayList<>();
                    for (UISimpleUserInfo user : infos) {
                        // This account is excluded here, so a department of one other user leads
                        // to a single session.
                        if (user.getGid() != oneSelf) {
                            uids.add(user.getGid());
                        }
                    }
                    if (uids.size() > 0) {
                        createSession(uids, new String[0]);
                        called = true;
                    }
                }
                // Covers both a null or empty user list and a list holding only this account.
                if (!called) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same as the variant above but with member gids collected from the org model by department
     * id; this variant does not remove this account's gid.
     */
    @Override
    public void createDepartmentSession(final long departId, final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<Long> uids = app.getOrgModel().collectMemberGids(departId);
                // An empty department gives false to the callback on the main executor; otherwise
                // the callback is not called.
                if (uids.size() > 0) {
                    createSession(uids, new String[0]);
                } else {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates or opens the default app session and, on success, sets the search state so the next
     * page build includes that session even if the store's list lacks it.
     */
    @Override
    public void prepareDefaultAppSession() {
        createAppSession(SessionInfo.DEFAULT_APP_ID, new Callback<SessionInfo>() {
            @Override
            public void onResult(SessionInfo info) {
                if (info != null) {
                    searching = true;
                    pendingSearchKey = info.getSessionId();
                }
            }
        });
    }

    /**
     * Opens the app session and, on success, records it as recovered at its current max id and
     * posts kRecoverAppSession before calling back; both outcomes reach the callback on the main
     * executor.
     */
    @Override
    public void createAppSession(String appId, final Callback<SessionInfo> callback) {
        openAppSession(appId, new Callback<SessionInfo>() {
            @Override
            public void onResult(final SessionInfo info) {
                if (info != null) {
                    TaskExecutors.getGlobalExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            // The recovery record lets resolveDisplayMessage show an assistant
                            // session again, since its recoverMsgId is then at least the deletion
                            // point.
                            app.getDataManager().getLocalCache().recoverDeletedSession(info.getSessionId(), info.getMaxMsgId());
                            NotificationDispatcher.post("kRecoverAppSession", new Object[]{info.getSessionId()});
                            TaskExecutors.getMainExecutor().execute(new Task() {
                                @Override
                                public void run() throws Exception {
                                    if (callback != null) {
                                        callback.onResult(info);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // A failed open delivers null to the callback.
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            if (callback != null) {

                                callback.onResult(null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Deletes one session on the server at its current max id, then records the deletion locally
     * and removes its sticky state; the result is posted either way.
     */
    @Override
    public void deleteSession(final String sessionId) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The session must be stored locally; its max id becomes the deletion point
                // compared later in resolveDisplayMessage.
                long lastId = app.getDataManager().getSessionStore().getSession(sessionId, false).getMaxMsgId();
                boolean ret = app.getDataManager().getSessionStore().removeWithMsgId(sessionId, Long.valueOf(lastId));
                // The local record and the sticky change are made only when the server removal
                // succeeded.
                if (ret) {
                    app.getDataManager().getLocalCache().markDeletedSession(sessionId, lastId, false);
                    app.getFileModel().setSticky(sessionId, false, 0L);
                }
                notifyDeleteResult(ret, sessionId);
            }
        });
    }

    /**
     * Saves the draft and posts ADD_DRAFT with the session id, the text and whether an extra
     * location was given.
     */
    @Override
    public void saveDraft(final String sessionId, final String text, final LocationInfo2 extra, final List<GroupPage> atList) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                app.getDataManager().getLocalCache().saveDraft(sessionId, text, extra, atList);
                // The posted flag reflects only whether extra is non-null; the at-list is not part
                // of the notification.
                NotificationDispatcher.post("ADD_DRAFT", new Object[]{sessionId, text, Boolean.valueOf(extra != null)});
            }
        });
    }

    /**
     * Returns the content of the first draft stored for the session, or an empty string when none
     * exists.
     */
    @Override
    public String getDraft(String sessionId) {
        List<JSONObject> drafts = app.getDataManager().getLocalCache().getDrafts();
        for (int index = 0; index < drafts.size(); index++) {
            if (drafts.get(index).getString("sessionId").equals(sessionId)) {
                return drafts.get(index).getString("content");
            }
        }
        return "";
    }

    /**
     * Returns the reference object of the first matching draft, or null when the session has no
     * draft.
     */
    @Override
    public JSONObject getDraftReference(String sessionId) {
        List<JSONObject> drafts = app.getDataManager().getLocalCache().getDrafts();
        for (int index = 0; index < drafts.size(); index++) {
            if (drafts.get(index).getString("sessionId").equals(sessionId)) {
                return drafts.get(index).getJSONObject("reference");
            }
        }
        return null;
    }

    /**
     * Returns the at-list array of the first matching draft, or null when the session has no
     * draft.
     */
    @Override
    public JSONArray getDraftAtList(String sessionId) {
        List<JSONObject> drafts = app.getDataManager().getLocalCache().getDrafts();
        for (int index = 0; index < drafts.size(); index++) {
            if (drafts.get(index).getString("sessionId").equals(sessionId)) {
                return drafts.get(index).getJSONArray("atList");
            }
        }
        return null;
    }

    /**
     * Posts DELETE_MULTI_SESSION_RESULT with the success flag and the list that was requested for
     * deletion.
     */
    private void notifyDeleteMultiResult(boolean result, List<Pair<String, Long>> error) {
        NotificationDispatcher.post("DELETE_MULTI_SESSION_RESULT", new Object[]{result, error});
    }

    private void notifyDeleteResult(boolean result, String error) {
        NotificationDispatcher.post("DELETE_SESSION_RESULT", new Object[]{result, error});
    }

    private void notifyCreateSingleResult(boolean result, SessionInfo sessionInfo) {
        NotificationDispatcher.post("CREATE_SINGLE_SESSION_SUCCESS", new Object[]{result, sessionInfo});
    }

    private void notifyCreateAppResult(boolean result, SessionInfo sessionInfo) {
        NotificationDispatcher.post("CREATE_APP_SESSION_SUCCESS", new Object[]{result, sessionInfo});
    }

    /**
     * The int result follows createMultiSession: 0 success, 1 too many members, -1 request
     * failure.
     */
    private void notifyCreateMultiResult(int result, SessionInfo sessionInfo) {
        NotificationDispatcher.post("CREATE_MULTIPLE_SESSION_SUCCESS", new Object[]{result, sessionInfo});
    }

    /**
     * Routes a member list to session creation: null or empty does nothing, one id opens a single
     * session and more open a multi session.
     */
    @Override
    public void createSession(final List<Long> ids, final String... titles) {
        if (ids == null || ids.isEmpty()) {
            return;
        }

        // The titles are not used for a single session.
        if (ids.size() == 1) {
            createSingleSession(ids.get(0));
        } else {
            createMultiSession(ids, titles);
        }
    }

    /**
     * Saves the server result through refreshSessionInfo, hands (changed, server message) to the
     * callback on the main executor and returns the changed flag, so callers post their
     * notification only when the save changed the store. The result pair must be non-null.
     */
    private boolean applyMemberChange(final Pair<SessionInfo, String> result, final Callback<Pair<Boolean, String>> callback) throws Exception {
        // A null or deleted session in the pair gives false, so callers post nothing for it.
        final boolean sessionChanged = refreshSessionInfo(result.first);
        if (callback != null) {
            TaskExecutors.getMainExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    callback.onResult(new Pair<>(sessionChanged, result.second));
                }
            });
        }
        return sessionChanged;
    }

    /**
     * Changes the session right on the global executor; unlike the title, member and admin
     * changes, no notification is posted here.
     */
    @Override
    public void setSessionRight(final String sessionId, final int right, final Callback<Pair<Boolean, String>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = app.getSessionModel().findSession(sessionId);
                Pair<SessionInfo, String> result = app.getDataManager().getSessionStore().updateRight(session.isTenOrElevenType(), sessionId, right);
                applyMemberChange(result, callback);
            }
        });
    }

    /**
     * Changes the admin and posts kSessionAdminChange only when the save changed the stored
     * session.
     */
    @Override
    public void setSessionAdmin(final String sessionId, final long newAdmin, final Callback<Pair<Boolean, String>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = app.getSessionModel().findSession(sessionId);
                Pair<SessionInfo, String> result = app.getDataManager().getSessionStore().updateAdmin(session.isTenOrElevenType(), sessionId, newAdmin);
                if (applyMemberChange(result, callback)) {
                    NotificationDispatcher.post("kSessionAdminChange", new Object[]{sessionId});
                }
            }
        });
    }

    /**
     * Local teardown after leaving a session: deletes its messages, removes it asynchronously,
     * refreshes the VoIP model's sessions, removes its sticky state and posts kExitSession. An
     * unknown session is ignored.
     */
    private void exitSession(String sessionId) {
        if (findSession(sessionId) == null) {
            return;
        }
        // A failure at any step is logged and stops the remaining steps, including the
        // kExitSession post.
        try {
            app.getMessageModel().deleteSession(sessionId);
            app.getDataManager().removeSessionAsync(sessionId);
            app.getAgoraModel().refreshSessions();
            app.getFileModel().setSticky(sessionId, false, 0L);
            NotificationDispatcher.post("kExitSession", new Object[]{sessionId});
            LogUtils.info("delete session info :" + sessionId);
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * Leaves a session on the server; code 0 is treated as success and triggers the local
     * teardown. The code and message reach the callback on the main executor either way.
     */
    @Override
    public void quitSession(final String sessionId, final Callback<Pair<Integer, String>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = app.getSessionModel().findSession(sessionId);
                final Pair<Integer, String> pair = app.getDataManager().getSessionStore().exitSession(session.isTenOrElevenType(), sessionId);
                // Any non-zero code leaves local data untouched.
                if (pair.first == 0) {
                    exitSession(sessionId);
                }
                if (callback != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(pair);
                        }
                    });
                }
            }
        });
    }

    /**
     * Dismisses the whole session on the server with the same code handling and teardown as
     * quitSession.
     */
    @Override
    public void dismissSession(final String sessionId, final Callback<Pair<Integer, String>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = app.getSessionModel().findSession(sessionId);
                final Pair<Integer, String> pair = app.getDataManager().getSessionStore().destroySession(session.isTenOrElevenType(), sessionId);
                if (pair.first == 0) {
                    exitSession(sessionId);
                }
                if (callback != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(pair);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the stored first message id marker, the one checkSessionDeletedMembers resets.
     */
    @Override
    public long getClearMsgId(String sessionID) {
        return app.getDataManager().getSessionStore().getNativeFirstMsgId(sessionID);
    }

    /**
     * Returns the stored max-show id, which loadSessions resets to 0 when the session has newer
     * messages.
     */
    @Override
    public long getLocalLastMsgId(String sessionID) {
        return app.getDataManager().getSessionStore().getMaxShowMsgId(sessionID);
    }

    @Override
    public Pair<String, Integer> getSessionBackground(String sessionID) {
        return app.getDataManager().getSessionStore().getBackground(sessionID);
    }

    /**
     * Stores a background path and style and posts kSessionBackgroundChanged only when the store
     * reports success; there is no callback.
     */
    @Override
    public void setSessionBackground(final String sessionId, final String picPath, final int style) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                boolean result = app.getDataManager().getSessionStore().setBackground(sessionId, picPath, style);
                if (result) {
                    NotificationDispatcher.post("kSessionBackgroundChanged", new Object[]{sessionId});
                }
            }
        });
    }

    /**
     * Parses a background URI into path and style, stores it and always calls back on the main
     * executor, so callback must not be null.
     */
    @Override
    public void setSessionBackgroundUri(final String sessionId, final String uri, final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().execute(
                new Task() {
                    @Override
                    protected void run() throws Exception {
                        // A URI that cannot be parsed gives false without touching the store.
                        Pair<String, Integer> res = ImageUtils.parseBackground(uri);
                        boolean result = res != null;
                        if (result) {
                            result = app.getDataManager().getSessionStore().setBackground(sessionId, res.first, res.second);
                        }
                        if (result) {
                            NotificationDispatcher.post("kSessionBackgroundChanged", new Object[]{sessionId});
                        }
                        final boolean finalResult = result;
                        // The final copy lets the inner task read the result from the outer task.
                        TaskExecutors.getMainExecutor().execute(new Task() {
                            @Override
                            protected void run() throws Exception {
                                callback.onResult(finalResult);
                            }
                        });
                    }
                });
    }

    /**
     * Delegates to the session store's readiness check.
     */
    @Override
    public boolean isSessionListReady() {
        boolean ret = app.getDataManager().getSessionStore().isSessionListReady();
        return ret;
    }

    /**
     * Handles a silent-mode push carried as Base64 text of a UTF-8 JSON object.
     */
    @Override
    public void onSilentModePush(final byte[] data) {
        TaskExecutors.getGlobalExecutor().execute(
                new Task() {
                    @Override
                    protected void run() throws Exception {
                        // NO_WRAP matches Base64 text without line breaks; the decoded bytes are
                        // read as UTF-8.
                        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                        String content = new String(bytes, "utf-8");
                        final JSONObject obj = JSONObject.parseObject(content);
                        if (obj == null) {
                            return;
                        }
                        // Both keys must be present; a payload missing either does nothing.
                        if (obj.containsKey("sessionId") && obj.containsKey("on")) {
                            final String sessionId = obj.getString("sessionId");
                            final boolean setting = obj.getBooleanValue("on");
                            TaskExecutors.getMainExecutor().execute(
                                    new Task() {
                                        @Override
                                        protected void run() throws Exception {
                                            // On the main executor the chat handler, if any, is
                                            // stopped before kSessionSilentModeChange is posted
                                            // with the session id and the new setting.
                                            NotificationCallback handler = AppRuntime.instance.getChatHandler();
                                            if (handler != null) {
                                                handler.onStop();
                                            }
                                            NotificationDispatcher.post("kSessionSilentModeChange", new Object[]{sessionId, setting});
                                        }
                                    }
                            );
                        }

                    }
                }
        );
    }
}
