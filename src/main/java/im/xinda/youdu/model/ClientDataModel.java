/*
 * Acts as the client-side data model for frequent contacts, favorite sessions and messages,
 * workbench shortcuts, app notices, stickers, drafts, announcements and assorted cached settings,
 * mostly by delegating to the data manager's stores and local cache. Most public operations post a
 * Task to the global executor, do store or network work there, and report back either through
 * NotificationDispatcher events or by posting the Callback onto the main executor. Many loaders
 * answer twice: first from the local cache, then again after a server fetch, so callbacks must
 * tolerate repeated delivery. The in-memory frequent-id vectors, the app notice list and two
 * lazily cached settings are shared between those worker tasks and callers on other threads.
 */
package im.xinda.youdu.model;

import android.util.LongSparseArray;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.NotificationCallback;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.Announcement;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.DepartmentNode;
import im.xinda.youdu.item.FileRef;
import im.xinda.youdu.item.FreqGroup;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.StatusItem;
import im.xinda.youdu.item.UISimpleUserInfo;
import im.xinda.youdu.item.WorkPanelItem;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.storage.LocalCache;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.CommonConfigResult;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every getter reaches storage through appContext.getDataManager(), so the model holds little
 * state of its own beyond the fields below.
 */
public final class ClientDataModel extends AppModel {

    /**
     * Supplies the data manager, account info and the sibling models (org, file, message, file
     * data) that this class calls into.
     */
    private AppModelManager2 appContext;
    /**
     * Set by loadFreqData and cleared in finishFreqDataLoad, so a second loadFreqData call made
     * while a load is queued or running returns at once.
     */
    private boolean syncing = false;
    /**
     * Frequent user ids answered by isFreqUser; Vector methods are synchronized, so worker tasks
     * can add or remove ids while other threads call contains.
     */
    private Vector<Long> freqUserIds = new Vector<Long>();
    /**
     * Frequent session ids answered by isFreqSession; filled by loadFreqData and kept in step by
     * addFreqSession and removeFreqSession after a successful store call.
     */
    private Vector<String> freqSessionIds = new Vector<String>();
    private Vector<String> pendingStrings = new Vector<String>();
    /**
     * Frequent department ids answered by isFreqDept; replaced wholesale by loadFreqData and
     * adjusted one id at a time by addFreqDept and removeFreqDept.
     */
    private Vector<Long> freqDeptIds = new Vector<Long>();
    /**
     * Latest app notice list; null until onAppNotice or refreshAppNotices first fills it, and
     * getNoticeList returns null while it is still unset.
     */
    private List<AppNotice> appNotices;
    /**
     * Cached copy of the visible flag, so isVisible reads the local cache only once; setVisible
     * updates both this field and the cache.
     */
    private Boolean booleanSetting;
    /**
     * Cached phone-identify float Y value read by getCount; loaded from the local cache on first
     * use and overwritten by setIntSetting.
     */
    private Integer intSetting;

    /**
     * Only keeps the manager reference; nothing is loaded here, so frequent-id queries answer
     * false until loadFreqData has run.
     */
    protected ClientDataModel(final AppModelManager2 appContext) {
        this.appContext = appContext;
    }

    @Override
    public void addFreqUser(final long uid) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                freqUserIds.add(uid);
                boolean success = appContext.getDataManager().getChatStore().addFreqUsers(new Long[]{uid});
                // uid is a long, which cannot widen to int, so this boxes to Long and picks
                // Vector.remove(Object), removing by value rather than by index.
                if (!success) freqUserIds.remove(uid);
                notifyAddFreqUser(uid, success);
            }
        });
    }

    @Override
    public void onPushMessage(final byte[] data) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject object = JSONObject.parseObject(new String(data));
                if (object == null) {
                    return;
                }
                Integer type = object.getInteger("type");
                if (type == null) {
                    return;
                }
                if (type == 7) {
                    refreshShortcuts(null);
                    return;
                }
                loadShortcuts(true, null);
            }
        });
    }

    private void notifyAddFreqUser(long uid, boolean ret) {
        // Event payload is the pair (uid, success) in that order; listeners index the Object array
        // by position.
        NotificationDispatcher.post("ADD_FREQ_USER_RESULT", new Object[]{uid, ret});
    }

    private void notifyRemoveFreqUser(long uid, boolean ret) {
        NotificationDispatcher.post("REMOVE_FREQ_USERS_RESULT", new Object[]{uid, ret});
    }

    @Override
    public void removeFreqUser(final long uid) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean success = appContext.getDataManager().getChatStore().removeFreqUser(uid);
                if (success) freqUserIds.remove(uid);
                notifyRemoveFreqUser(uid, success);
            }
        });
    }

    @Override
    public void addFreqSession(final String sessionId) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean success = appContext.getDataManager().getChatStore().addFreqSessions(new String[]{sessionId});
                if (success) freqSessionIds.add(sessionId);
                notifyAddFreqSession(sessionId, success);
            }
        });
    }

    @Override
    public void removeFreqSession(final String sessionId) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean success = appContext.getDataManager().getChatStore().removeFreqSession(sessionId);
                if (success) freqSessionIds.remove(sessionId);
                notifyRemoveFreqSession(sessionId, success);
            }
        });
    }

    private void notifyRemoveFreqSession(String sessionId, boolean result) {
        NotificationDispatcher.post("REMOVE_FREQ_SESSION_RESULT", new Object[]{sessionId, result});
    }

    @Override
    public void addFreqDept(final long deptId) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean success = appContext.getDataManager().getChatStore().addFreqDepts(new Long[]{deptId});
                if (success) freqDeptIds.add(deptId);
                notifyAddFreqDept(deptId, success);
            }
        });
    }

    private void notifyAddFreqDept(long deptId, boolean result) {
        NotificationDispatcher.post("ADD_FREQ_DEPT_RESULT", new Object[]{deptId, result});
    }

    private void notifyAddFreqSession(String sessionId, boolean result) {
        NotificationDispatcher.post("ADD_FREQ_SESSION_RESULT", new Object[]{sessionId, result});
    }

    @Override
    public void removeFreqDept(final long deptId) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean success = appContext.getDataManager().getChatStore().removeFreqDept(deptId);
                if (success) freqDeptIds.remove(deptId);
                notifyRemoveFreqDept(deptId, success);
            }
        });
    }

    private void notifyRemoveFreqDept(long deptId, boolean success) {
        NotificationDispatcher.post("REMOVE_FREQ_DEPTS_RESULT", new Object[]{deptId, success});
    }

    @Override
    public void loadAllFreqUsers(final Callback<List<UISimpleUserInfo>> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<Long> userIds = appContext.getDataManager().getLocalCache().getFrequentContacts();
                loadFreqUsers(userIds, callback);
                List<Long> remoteUserIds = appContext.getDataManager().getChatStore().fetchFreqUserIds();
                loadFreqUsers(remoteUserIds, callback);
            }
        });
    }

    /**
     * Resolves ids to users through the org store, skips users marked deleted and converts the
     * rest for display; the list is built on the worker thread and only the callback call is moved
     * to the main executor. Order follows the sparse array, which is sorted by key, not the order
     * of userIds.
     */
    private void loadFreqUsers(List<Long> userIds, final Callback<List<UISimpleUserInfo>> callback) {
        LongSparseArray<UserInfo> users = appContext.getDataManager().getOrgStore().getUserMap(userIds, false);
        final List<UISimpleUserInfo> items = new ArrayList<>(users.size());
        for (int i = 0, len = users.size(); i < len; ++i) {
            UserInfo user = users.valueAt(i);
            if (user.isDeleted()) continue;
            UISimpleUserInfo item = UISimpleUserInfo.UserInfoConverter.convert(user);
            items.add(item);
        }
        TaskExecutors.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (callback != null) callback.onResult(items);
            }
        });
    }

    /**
     * Always calls fetchSessionsByIds first, which strips found ids from sessionIds and saves any
     * newly fetched sessions. When filterGroup is true the returned list is taken from all stored
     * sessions instead and entries whose isGroup is false are removed; when it is false the
     * fetched sessions come back unfiltered.
     */
    private List<SessionInfo> filterSessions(List<String> sessionIds, boolean filterGroup) {
        List<SessionInfo> sessions = fetchSessionsByIds(sessionIds);
        if (filterGroup) sessions = appContext.getDataManager().getSessionStore().getAllSessions();
        for (int i = 0; i < sessions.size(); i++) {
            SessionInfo sessionInfo = sessions.get(i);
            if (filterGroup && !sessionInfo.isGroup()) {
                sessions.remove(sessionInfo);
                // Stepping i back after remove keeps the element that slid into slot i from being
                // skipped.
                i--;
            }
        }
        return sessions;
    }

    @Override
    public void loadGroupSessions(final Callback<List<FreqGroup>> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<SessionInfo> allSessions = appContext.getDataManager().getSessionStore().getAllSessions();
                List<SessionInfo> groupChats = new ArrayList<>();
                for (SessionInfo groupInfo : allSessions) {
                    if (!groupInfo.isGroupChat()) continue;
                    groupChats.add(groupInfo);
                }
                buildSessionItems(groupChats, callback);
            }
        });
    }

    @Override
    public void loadSessionsByFlag(final boolean filterGroup, final Callback<List<FreqGroup>> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<String> sessionIds = appContext.getDataManager().getLocalCache().getFavoriteSessions();
                List<SessionInfo> sessions = filterSessions(sessionIds, filterGroup);
                buildSessionItems(sessions, callback);
                sessionIds = appContext.getDataManager().getChatStore().fetchSessionIds();
                if (sessionIds == null) return;
                sessions = filterSessions(sessionIds, filterGroup);
                buildSessionItems(sessions, callback);
            }
        });
    }

    @Override
    public void loadFavoriteSessionItems(final Callback<List<FreqGroup>> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                List<String> sessionIds = appContext.getDataManager().getLocalCache().getFrequentSessions();
                List<SessionInfo> sessions = filterSessions(sessionIds, false);
                buildSessionItems(sessions, callback);
                sessionIds = appContext.getDataManager().getChatStore().fetchFreqSessionIds();
                if (sessionIds == null) return;
                sessions = filterSessions(sessionIds, false);
                buildSessionItems(sessions, callback);
            }
        });
    }

    /**
     * Takes the known sessions from the cache and loads the remaining ids; found ids are removed from the given list.
     */
    private List<SessionInfo> fetchSessionsByIds(List<String> sessionIds) {
        // Sessions already in the store are taken first, in store order, followed by the ones
        // fetched for the remaining ids. Saving fetched sessions is best effort: a failure is
        // logged and the sessions are still returned.
        List<SessionInfo> sessions = new ArrayList<>(sessionIds.size());
        List<SessionInfo> allSessions = appContext.getDataManager().getSessionStore().getAllSessions();
        for (SessionInfo sessionInfo : allSessions) {
            if (!sessionIds.contains(sessionInfo.getSessionId())) continue;
            sessions.add(sessionInfo);
            sessionIds.remove(sessionInfo.getSessionId());
        }
        // When every id was found locally no fetch is made; sessionIds is now empty because each
        // match was removed from it.
        if (sessionIds.isEmpty()) return sessions;
        List<SessionInfo> sessionInfos = appContext.getDataManager().getSessionStore().fetchSessionsByIds(sessionIds);
        try {
            appContext.getDataManager().saveSessions(sessionInfos);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
        sessions.addAll(sessionInfos);
        return sessions;
    }

    private void buildSessionItems(List<SessionInfo> sessionInfos, final Callback<List<FreqGroup>> callback) {
        // Items are named by the built session title (empty when none) and sorted by the uppercase
        // pinyin of the raw session title, then handed to the callback on the main executor.
        List<FreqGroup> groupItems = new ArrayList<>(sessionInfos.size());
        for (SessionInfo sessionInfo : sessionInfos) {
            String name = AppUtils.toPinyinUpper(sessionInfo.getTitle());
            String title = MessageHelper.buildSessionTitle(sessionInfo);
            if (title == null || title.length() == 0) title = "";
            FreqGroup item = new FreqGroup();
            item.setName(title);
            item.setType(sessionInfo.getType());
            item.setSessionId(sessionInfo.getSessionId());
            item.setPinyin(name);
            groupItems.add(item);
        }
        // Items without a sort key go last
        Collections.sort(groupItems, new Comparator<FreqGroup>() {
            @Override
            public int compare(FreqGroup lhs, FreqGroup rhs) {
                // Example: pinyin values "B", "", "A" sort to "A", "B", "" because an empty key
                // compares greater than any non-empty one and two empty keys count as equal.
                if (lhs.getPinyin().length() == 0 && rhs.getPinyin().length() == 0) return 0;
                if (lhs.getPinyin().length() == 0) return 1;
                if (rhs.getPinyin().length() == 0) return -1;

                return (lhs.getPinyin().compareTo(rhs.getPinyin()));
            }
        });
        TaskExecutors.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                callback.onResult(groupItems);
            }
        });
    }

    @Override
    public void loadFreqDepts(final Callback<DepartmentNode> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<Long> localDepts = appContext.getDataManager().getLocalCache().getFrequentDepts();
                buildDeptTree(localDepts, callback);
                List<Long> remoteDepts = appContext.getDataManager().getChatStore().fetchFreqDeptIds();
                boolean sameDepts = remoteDepts.size() == localDepts.size();
                if (sameDepts) {
                    for (long deptId : remoteDepts)
                        if (!localDepts.contains(deptId)) {
                            sameDepts = false;
                            break;
                        }
                }
                if (sameDepts) return;
                buildDeptTree(remoteDepts, callback);
            }
        });
    }

    /**
     * The synthetic root with id -1 holds the nodes the org model returns for these ids under
     * department 0; the converted DepartmentNode is handed to the callback on the main executor.
     */
    private void buildDeptTree(List<Long> deptIds, final Callback<DepartmentNode> callback) {
        UiDepartmentInfo dptRoot = new UiDepartmentInfo();
        dptRoot.setDeptId(-1L);
        dptRoot.setSubDepartments(appContext.getOrgModel().getDeptNodes(0, deptIds));
        final DepartmentNode root = DepartmentNode.Factory.create(dptRoot);
        TaskExecutors.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (callback != null) callback.onResult(root);
            }
        });
    }

    @Override
    public void addFavoriteMessage(final String sessionId, final long msgID) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                int result;
                if (appContext.getDataManager().getLocalCache().hasFavMsg(sessionId, msgID)) {
                    result = 4;
                } else {
                    // The same timestamp goes to the store and to setFavoriteTime so both sides
                    // agree on the favorite time used later for sorting.
                    long time = System.currentTimeMillis();
                    result = appContext.getDataManager().getChatStore().addFavoriteMessage(sessionId, msgID, time);
                    if (result == 1)
                        appContext.getDataManager().setFavoriteTime(sessionId, msgID, time);
                }
                notifyAddFavoriteResult(result);
            }
        });
    }

    private void notifyAddFavoriteResult(int result) {
        NotificationDispatcher.post("ADD_FAV_MSG_RESULT", new Object[]{result});
    }

    @Override
    public void removeFavoriteMessage(final String sessionId, final long msgId) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject keyJson = new JSONObject();
                keyJson.put("sessionId", sessionId);
                keyJson.put("msgId", msgId);
                boolean success = appContext.getDataManager().getChatStore().removeFavoriteMessage(keyJson);
                if (success)
                    appContext.getDataManager().setFavoriteTime(sessionId, msgId, 0L);
                notifyRemoveFavoriteResult(sessionId, msgId, success);
            }
        });
    }

    private void notifyRemoveFavoriteResult(String sessionId, long msgId, boolean r) {
        NotificationDispatcher.post("REMOVE_FAV_MSG_RESULT", new Object[]{sessionId, msgId, r});
    }

    @Override
    public void fetchFavoriteMessages() {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<JSONObject> localIds = appContext.getDataManager().getLocalCache().getFavMsgs();
                List<Pair<MessageInfo, Long>> localMessages = resolveFavoriteMessages(localIds, false);
                notifyFavoriteMessages(localMessages);
                List<JSONObject> messageIds = appContext.getDataManager().getChatStore().fetchFavoriteMessageIds();
                List<Pair<MessageInfo, Long>> remoteMessages = resolveFavoriteMessages(messageIds, true);
                notifyFavoriteMessages(remoteMessages);
            }
        });
    }

    /**
     * Builds (sessionId, msgId) keys from each JSON entry, looks them all up at once, and pairs
     * entry i of the lookup result with entry i of favorIds, so the lookup is expected to return
     * one slot per key in the same order. Each hit is paired with its "timex" value, which
     * getLongValue turns into 0 when absent.
     */
    private List<Pair<MessageInfo, Long>> resolveFavoriteMessages(List<JSONObject> favorIds, boolean fromServer) {
        final List<Pair<MessageInfo, Long>> favoriteMessages = new ArrayList<>();
        final List<Pair<String, Long>> keyList = new ArrayList<>();
        for (JSONObject jsonObject : favorIds) {
            String sessionId = (String) jsonObject.get("sessionId");
            long msgId = Long.parseLong(jsonObject.get("msgId").toString());
            Pair<String, Long> pair = new Pair<>(sessionId, msgId);
            keyList.add(pair);
        }
        List<MessageInfo> messageInfoList = appContext.getDataManager().getMemberStore().getMessagesByKeys(keyList);
        List<MessageInfo> fetchedInfos = new ArrayList<>();

        for (int i = 0; i < favorIds.size(); i++) {
            MessageInfo msg = messageInfoList.get(i);
            // For server entries not found locally each message is requested one by one; those
            // found are both returned and saved so later local passes find them.
            if (msg == null && fromServer) {
                String sessionId = (String) favorIds.get(i).get("sessionId");
                long msgId = Long.parseLong(favorIds.get(i).get("msgId").toString());
                msg = appContext.getDataManager().getMemberStore().getMessageAt(sessionId, msgId);
                if (msg != null) fetchedInfos.add(msg);
            }
            if (msg == null) continue;
            long time = favorIds.get(i).getLongValue("timex");
            Pair<MessageInfo, Long> pair = new Pair<>(msg, time);
            favoriteMessages.add(pair);
        }
        // Runs even when nothing was fetched, in which case an empty list is passed to
        // saveMessages.
        appContext.getDataManager().saveMessages(fetchedInfos);
        return favoriteMessages;
    }

    private void notifyFavoriteMessages(List<Pair<MessageInfo, Long>> favoriteMessages) {
        // Newest first
        Collections.sort(favoriteMessages, new Comparator<Pair<MessageInfo, Long>>() {
            @Override
            public int compare(Pair<MessageInfo, Long> o1, Pair<MessageInfo, Long> o2) {
                // Explicit comparisons instead of subtraction avoid long overflow. Example: times
                // 5, 9, 7 come out as 9, 7, 5.
                if (o1.second > o2.second) return -1;
                else if (o1.second < o2.second) return 1;
                else return 0;
            }
        });
        List<MessageItem> favoriteList = new ArrayList<MessageItem>();
        for (Pair<MessageInfo, Long> pair : favoriteMessages) {
            MessageInfo info = pair.first;
            if (info == null) continue;
            MessageItem item = MessageHelper.toChatMessage(info);
            // The favorite time is carried to the UI in the ack-time slot of the converted item.
            item.setAckTime(pair.second);
            favoriteList.add(item);
        }
        // Items whose type is 4 are dropped after conversion; remove(i--) steps back so the next
        // item is still checked.
        for (int i = 0; i < favoriteList.size(); i++) {
            MessageItem item = favoriteList.get(i);
            if (item.getType() != 4) continue;
            favoriteList.remove(i--);
        }
        NotificationDispatcher.post("FETCH_FAV_MSGS", new Object[]{favoriteList});
    }

    @Override
    public void clearPendingFavorites() {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (appContext.getDataManager().getLocalCache().getFavMsgs().size() == 0) return;
                appContext.getDataManager().getChatStore().syncPendingFavorites();
                appContext.getDataManager().getLocalCache().getFavMsgs().clear();
                TaskExecutors.getMainExecutor().postDelayed(new Task() {
                    @Override
                    public void run() throws Exception {
                        clearPendingFavorites();
                    }
                }, 600000L);
            }
        });
    }

    @Override
    public AppInfo getApp(String appId, boolean querySystemApp) {
        return appContext.getDataManager().getLocalCache().getAppInfo(appId, querySystemApp);
    }

    @Override
    public void onAppNotice(final byte[] data) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                try {
                    // The list is loaded lazily from the local cache on the first notice and falls
                    // back to an empty list, so later notices build on whatever was cached.
                    if (appNotices == null) {
                        appNotices = appContext.getDataManager().getLocalCache().getAppNotices();
                    }
                    if (appNotices == null) appNotices = new ArrayList<>();
                    JSONObject notificationObject = JSONObject.parseObject(new String(data, "utf-8"));
                    AppNotice newNotice = new AppNotice();
                    newNotice.setAppId(notificationObject.getString("appId"));
                    newNotice.setCount(notificationObject.getIntValue("count"));
                    newNotice.setTip(notificationObject.getString("tip"));
                    // A notice without appId is dropped after parsing, before the list or
                    // listeners are touched.
                    if (newNotice.getAppId() == null) return;
                    boolean found = false;
                    for (int i = 0; i < appNotices.size(); i++) {
                        AppNotice existentNotice = appNotices.get(i);
                        if (!existentNotice.getAppId().equals(newNotice.getAppId()))
                            continue;
                        appNotices.set(i, newNotice);
                        found = true;
                        break;
                    }
                    if (!found) appNotices.add(newNotice);
                    NotificationDispatcher.post("APP_NOTICES_CHANGES", new Object[]{appNotices});
                    String tip = ResourceUtils.getString(AppResources.StringRes.app_notice);
                    AppInfo appInfo = appContext.getFileModel().getApp(newNotice.getAppId(), true);
                    if (appInfo != null) tip = appInfo.getDisplayName();
                    NotificationCallback handler = AppRuntime.INSTANCE.getChatHandler();
                    if (handler != null) {
                        handler.onNotice(newNotice, tip);
                    }
                } catch (Exception e) {
                    LogUtils.logThrowable(e);
                }
            }
        });
    }

    /**
     * Drops tag entries and unpinned apps, copies state from the stored apps and removes duplicate app ids.
     */
    public void sortShortcuts(List<AppInfo> apps) {
        // A null list is left as is; otherwise the list is edited in place and callers keep using
        // the same reference.
        if (apps == null)
            return;
        LocalCache cache = appContext.getDataManager().getLocalCache();
        // The stored shortcut list supplies pin state and the fields copyFrom carries over; when
        // it is null every app of types 0, 1, 2 or 11 is dropped because nothing can mark it
        // pinned.
        List<AppInfo> shortcuts = cache.getAppList(false);
        for (int i = 0; i < apps.size(); i++) {
            AppInfo appInfo = apps.get(i);
            // App types 7 to 10 are always dropped; types 0, 1, 2 and 11 survive only when a
            // stored app with the same id is pinned; every other type is kept untouched by this
            // pass. Example: a type 1 app whose stored copy is unpinned is removed, while a type 5
            // app stays.
            if (appInfo.getAppType() == 7
                    || appInfo.getAppType() == 8
                    || appInfo.getAppType() == 9
                    || appInfo.getAppType() == 10)
                apps.remove(i--);
            else if (appInfo.getAppType() == 2
                    || appInfo.getAppType() == 1
                    || appInfo.getAppType() == 0
                    || appInfo.getAppType() == 11) {
                boolean canBeRemoved;
                // An app of these types with an empty id can never match a stored app, so it is
                // removed.
                if (StringUtils.isEmpty(appInfo.getAppId())) {
                    canBeRemoved = true;
                } else {
                    canBeRemoved = true;
                    if (shortcuts != null) {
                        for (AppInfo shortcutApp : shortcuts) {
                            if (!appInfo.getAppId().equals(shortcutApp.getAppId()))
                                continue;
                            canBeRemoved = !shortcutApp.isPinned();
                            // Copying happens even when the stored app is unpinned, but that entry
                            // is removed right after, so only pinned matches keep the copied
                            // state.
                            appInfo.copyFrom(shortcutApp);
                            break;
                        }
                    }
                }
                if (canBeRemoved)
                    apps.remove(i--);
            }
        }

        // Second pass: null entries and entries without an id are removed. Then each entry removes
        // every later entry with the same id, and the earlier one is kept.
        for (int i = 0; i < apps.size(); i++) {
            // Example: ids [A, B, A, C, B] become [A, B, C], since each surviving entry deletes
            // its later duplicates and j-- keeps the scan from skipping the shifted element.
            if (apps.get(i) == null || apps.get(i).getAppId() == null) {
                apps.remove(i--);
                continue;
            }
            for (int j = i + 1; j < apps.size(); j++) {
                if (apps.get(j) == null)
                    continue;
                if (!apps.get(i).getAppId().equals(apps.get(j).getAppId()))
                    continue;
                apps.remove(j--);
            }
        }
    }

    @Override
    public void removeNewAppId(String appId) {
        appContext.getDataManager().getLocalCache().removeNewAppId(appId);
    }

    /**
     * Adds the pinned local apps to the remote list and saves it; the first value tells whether the list was rebuilt.
     */
    private Pair<Boolean, List<AppInfo>> buildShortcutList(List<AppInfo> remoteApps) {
        // When the local cache flags apps-in-common, entries without an id are removed from the
        // remote list; if none were removed, or the list was null or empty, the remote list is
        // returned as is with false. Otherwise, and whenever the flag is unset, the list is merged
        // with local pinned apps, saved, the flag is cleared and true is returned.
        boolean isRemoteList = false;
        if (appContext.getDataManager().getLocalCache().isAppsInCommon()) {
            if (remoteApps != null && remoteApps.size() > 0) {
                boolean canChange = false;
                for (int i = 0; i < remoteApps.size(); i++) {
                    if (remoteApps.get(i).getAppId() != null) continue;
                    remoteApps.remove(i--);
                    canChange = true;
                }
                if (canChange) {
                    isRemoteList = true;
                }
            }
            if (!isRemoteList)
                return new Pair<>(false, remoteApps);
        }

        List<AppInfo> shortcutApps = new ArrayList<>();
        List<AppInfo> systemApps = appContext.getDataManager().getLocalCache().getAppList(false);
        // Without a stored shortcut list there is nothing to merge, so the remote list is returned
        // unsaved and the apps-in-common flag stays set.
        if (systemApps == null) return new Pair<>(false, remoteApps);
        if (systemApps.size() > 0)
            shortcutApps.addAll(systemApps.subList(0, Math.min(47, systemApps.size())));
        Collections.sort(shortcutApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                // Exactly one side being an assistant decides the order by itself, putting
                // assistants after the rest; otherwise AppInfo's own ordering applies. Example: a
                // non-assistant always sorts before an assistant regardless of compareTo.
                if (lhs.isAssistant() ^ rhs.isAssistant()) {
                    return lhs.isAssistant() ? 1 : -1;
                }
                return lhs.compareTo(rhs);
            }
        });
        if (remoteApps == null)
            remoteApps = new ArrayList<>();
        for (AppInfo appInfo : shortcutApps) {
            // Only pinned apps not already in the remote list by id are appended, so the remote
            // order wins and local pins are added at the end in sorted order.
            if (!appInfo.isPinned() || MessageHelper.findAppById(remoteApps, appInfo.getAppId()) != null)
                continue;
            remoteApps.add(appInfo);
        }
        // saveShortcuts posts SHORTCUT_CHANGED with true and writes the config on another task, so
        // the save completes after this method returns.
        saveShortcuts(remoteApps);
        appContext.getDataManager().getLocalCache().clearAppsInCommon();
        return new Pair<>(true, remoteApps);
    }

    @Override
    public List<AppInfo> getAppList() {
        String key = shortcutCacheKey();
        Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> localRet = appContext.getDataManager().getLocalCache().loadNativeAppList(key);
        sortShortcuts(localRet.second);
        return localRet.second;
    }

    @Override
    public void loadShortcutsAsync(final Callback<List<AppInfo>> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (callback == null) return;
                final List<AppInfo> localRet = getAppList();
                TaskExecutors.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onResult(localRet);
                    }
                });
            }
        });
    }

    /**
     * Example: org id 12 and gid 3 give "shortcut_group:12:3", so each account and group
     * combination stores its own shortcut list.
     */
    private String shortcutCacheKey() {
        return "shortcut_group:" + appContext.getAccountInfo().getOrgId() + ":" + appContext.getAccountInfo().getGid();
    }

    @Override
    public void notifyHtmlAppUpdated() {
        List<AppInfo> apps = queryShortcutApps();
        AppInfo assistant = MessageHelper.findAppById(apps, "sysHtmlDeskAssistant");
        NotificationDispatcher.post("kNotificationHtmlAppUpdated", new Object[]{assistant});
    }

    @Override
    public void refreshShortcuts(final Callback<List<AppInfo>> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                String key = shortcutCacheKey();
                Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> localRet = appContext.getDataManager().getLocalCache().loadNativeAppList(key);
                if (localRet.first == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
                    sortShortcuts(localRet.second);
                    if (callback != null)
                        callback.onResult(localRet.second);
                }
                Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> netRet =
                        appContext.getDataManager().getLocalCache().fetchAppListResult(key);

                // A missing server key is treated like a good response, so buildShortcutList may
                // still add local pins and save the result.
                if (netRet.first == CommonConfigResult.KeyCommonResult.HTTP_OK || netRet.first == CommonConfigResult.KeyCommonResult.HTTP_KeyNotExist) {
                    final Pair<Boolean, List<AppInfo>> finalList = buildShortcutList(netRet.second);
                    final List<AppInfo> returnedRet = finalList.second;
                    sortShortcuts(returnedRet);
                    if (callback != null) callback.onResult(returnedRet);
                    if (returnedRet != null && returnedRet.size() > 0) {
                        TaskExecutors.getMainExecutor().postDelayed(new Task() {
                            @Override
                            protected void run() throws Exception {
                                NotificationDispatcher.post("SHORTCUT_CHANGED", new Object[]{returnedRet, false});
                            }
                        }, finalList.first ? 500L : 0L);
                    }
                } else if (netRet.first == CommonConfigResult.KeyCommonResult.HTTP_Failure) {
                    // With a native list already delivered a failed fetch adds nothing; only when
                    // the native copy does not exist does the callback get the native result,
                    // which may be empty or null.
                    if (localRet.first == CommonConfigResult.KeyCommonResult.NATIVE_NotExist) {
                        List<AppInfo> returnedRet = localRet.second;
                        sortShortcuts(returnedRet);
                        if (callback != null) callback.onResult(returnedRet);
                    }
                } else if (netRet.first == CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange) {
                    Pair<Boolean, List<AppInfo>> finalList = buildShortcutList(netRet.second);
                    final List<AppInfo> returnedRet = finalList.second;
                    sortShortcuts(returnedRet);
                    if (callback != null) callback.onResult(returnedRet);
                    if (returnedRet != null && returnedRet.size() > 0) {
                        TaskExecutors.getMainExecutor().postDelayed(new Task() {
                            @Override
                            protected void run() throws Exception {
                                NotificationDispatcher.post("SHORTCUT_CHANGED", new Object[]{returnedRet, false});
                            }
                        }, finalList.first ? 500L : 0L);
                    }
                }
            }
        });
    }

    @Override
    public void saveShortcuts(final List<AppInfo> apps) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                NotificationDispatcher.post("SHORTCUT_CHANGED", new Object[]{apps, true});
                appContext.getDataManager().getConfigStore().set(shortcutCacheKey(), serializeShortcuts(apps));
            }
        });
    }

    /**
     * A null or empty list is stored as "[]", never as null, so later loads always find a JSON
     * array under the key.
     */
    private String serializeShortcuts(List<AppInfo> apps) {
        JSONArray ret = new JSONArray();
        if (apps == null || apps.isEmpty()) return ret.toJSONString();
        for (AppInfo appInfo : apps)
            ret.add(appInfo.toJson());
        return ret.toJSONString();
    }

    @Override
    public void loadCompanyBanner() {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                WorkPanelItem localBanner = appContext.getDataManager().getLocalCache().getWorkPanel();

                if (localBanner != null) {
                    NotificationDispatcher.post("kFetchCompanyBanner", new Object[]{localBanner});
                }

                CommonConfigResult result = appContext.getDataManager().getConfigStore().get("ydEntAppWorkPanel", true);
                if (result.keyResult == CommonConfigResult.KeyCommonResult.HTTP_OK) {
                    NotificationDispatcher.post("kFetchCompanyBanner", new Object[] {LocalCache.parseWorkPanel(result.content)});
                }
            }
        });
    }

    /**
     * A server list replaces the current notices; a null response keeps the existing list, or an
     * empty list when none was loaded yet, so the field is non-null afterwards.
     */
    private void refreshAppNotices() {
        List<AppNotice> netNotices = appContext.getDataManager().getChatStore().fetchAppNotices();
        if (netNotices != null)
            appNotices = netNotices;
        else if (appNotices == null) {
            appNotices = new ArrayList<>();
        }
    }

    @Override
    public void reloadAppNotices() {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                refreshAppNotices();
                NotificationDispatcher.post("APP_NOTICES_CHANGES", new Object[]{appNotices});
            }
        });
    }

    @Override
    public List<AppNotice> getNoticeList() {
        // Works on a copy so the shared list is untouched; a notice survives only when its app is
        // in the stored shortcut list and pinned. Example: notices for apps A and B with only A
        // pinned yield just A's notice.
        if (appNotices == null) return null;
        List<AppNotice> ret = new ArrayList<AppNotice>(appNotices);
        List<AppInfo> apps = queryShortcutApps();
        for (int i = 0; i < ret.size(); i++) {
            AppInfo app = MessageHelper.findAppById(apps, ret.get(i).getAppId());
            if (app == null || !app.isPinned()) {
                ret.remove(i--);
            }
        }
        return ret;
    }

    @Override
    public void loadShortcuts(final boolean refresh, final Callback<List<AppInfo>> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                LocalCache cache = appContext.getDataManager().getLocalCache();
                List<AppInfo> returnedList = cache.getAppList(false);
                sortShortcuts(returnedList);
                if (callback != null) callback.onResult(returnedList);
                if (refresh || returnedList == null || returnedList.isEmpty()) {
                    returnedList = cache.fetchAppList();
                    if (returnedList != null) {
                        returnedList.size();
                    }
                    sortShortcuts(returnedList);
                    if (returnedList == null) return;
                    if (callback != null) callback.onResult(returnedList);
                }
            }
        });
    }

    @Override
    public void loadFreqData() {
        if (syncing) return;
        syncing = true;
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The fetch results are not used; each id list is read from the local cache after
                // its fetch. The ids replace whatever the vectors held before.
                appContext.getDataManager().getChatStore().fetchFreqDeptIds();
                freqDeptIds.clear();
                freqDeptIds.addAll(appContext.getDataManager().getLocalCache().getFrequentDepts());
                appContext.getDataManager().getChatStore().fetchFreqUserIds();
                freqUserIds.clear();
                freqUserIds.addAll(appContext.getDataManager().getLocalCache().getFrequentContacts());
                appContext.getDataManager().getChatStore().fetchFreqSessionIds();
                freqSessionIds.clear();
                freqSessionIds.addAll(appContext.getDataManager().getLocalCache().getFrequentSessions());
                finishFreqDataLoad();
            }
        });
    }

    /**
     * Clears the guard before posting FREQ_DATA_READY, so a listener reacting to the event can
     * start another load.
     */
    private void finishFreqDataLoad() {
        syncing = false;
        NotificationDispatcher.post("FREQ_DATA_READY", new Object[0]);
    }

    @Override
    public boolean isFreqUser(long uid) {
        return freqUserIds.contains(uid);
    }

    @Override
    public boolean isFreqSession(String sessionId) {
        return freqSessionIds.contains(sessionId);
    }

    @Override
    public boolean isFreqDept(long deptId) {
        return freqDeptIds.contains(deptId);
    }

    @Override
    public List<FileRef> getRoleList() {
        return new ArrayList<FileRef>(appContext.getDataManager().getLocalCache().getCustomStickers());
    }

    @Override
    public void addSticker(final String path) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                Attachment media = appContext.getFileDataModel().findAttachment(path);
                String importPath = null;
                if (media.isDownloaded() && FileUtils.fileExists(media.getPath())) {
                    importPath = media.getPath();
                    String str = FileUtils.resolveDirectory(importPath, path);
                    if (str != null) importPath = str + "/" + path;
                }

                int stickerAdded;
                StringBuilder tip = new StringBuilder();
                List<FileRef> existingItems = getRoleList();
                stickerAdded = tryAddSticker(existingItems, importPath);

                switch (stickerAdded) {
                    case 1:
                        tip.append(ResourceUtils.getString(AppResources.StringRes.add_sticker_failure));
                        break;
                    case 2:
                        tip.append(ResourceUtils.getString(AppResources.StringRes.add_sticker_exist));
                        break;
                    case 3:
                        tip.append(ResourceUtils.getString(AppResources.StringRes.add_sticker_gif_too_big));
                        break;
                }
                appContext.getDataManager().getLocalCache().setCustomStickers(existingItems);
                NotificationDispatcher.post("STICKER_UPDATED", new Object[]{stickerAdded == 0, tip.toString()});
            }
        });
    }

    /**
     * Returns 0 when added, 1 on failure, 2 when the sticker already exists and 3 when the file is too big.
     */
    private int tryAddSticker(List<FileRef> existingItems, String importPath) {
        // Example: an imported file of 1048576 bytes, exactly 1024 * 1024, already counts as too
        // big and yields 3, while 1048575 bytes continues to the duplicate check.
        int stickerAdded;
        Pair<String, String> stickerInfo = ImageUtils.importSticker(importPath);
        if (stickerInfo == null || stickerInfo.second == null) {
            stickerAdded = 1;
        } else {
            importPath = stickerInfo.second;
            File sFile = new File(importPath);
            long sSize = sFile.length();
            if (sSize >= 1024 * 1024) {
                stickerAdded = 3;
            } else {
                importPath = FileUtils.getFileName(importPath);
                // A name counts as existing only when it is in the list and its file is in the
                // sticker directory; a listed name whose file is gone gets a new entry appended.
                if (MessageHelper.containsItemName(existingItems, importPath) && FileUtils.fileExists(FileUtils.getPathFor(FileUtils.PathType.Sticker)+"/"+importPath)) {
                    stickerAdded = 2;
                } else {
                    FileRef item = new FileRef();
                    item.setFileId(importPath);
                    // The new entry stores the imported file name as its id and the first value
                    // returned by importSticker as the original id.
                    item.setOriginalFileId(stickerInfo.first);
                    existingItems.add(item);
                    stickerAdded = 0;
                }
            }
        }
        return stickerAdded;
    }

    @Override
    public void addStickers(final List<String> paths) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<FileRef> existingItems = getRoleList();
                int successCnt = 0, failedCnt = 0, existCnt = 0, stkTooBig = 0;
                for (String s : paths) {
                    int result = tryAddSticker(existingItems, s);
                    switch (result) {
                        case 0:
                            successCnt++;
                            break;
                        case 1:
                            failedCnt++;
                            break;
                        case 2:
                            existCnt++;
                            break;
                        case 3:
                            stkTooBig++;
                            break;
                    }
                }
                appContext.getDataManager().getLocalCache().setCustomStickers(existingItems);
                StringBuilder tipBuilder = new StringBuilder();
                int tipCount = 0;
                // Tip lines appear in the order success, failed, exist, too big, joined with
                // newlines. Example: 2 added and 1 existing produce two lines, the success line
                // then the exist line.
                if (successCnt > 0) {
                    tipBuilder.append(ResourceUtils.getString(AppResources.StringRes.fs_add_sticker_success, successCnt));
                    tipCount++;
                }
                if (failedCnt > 0) {
                    if (tipCount > 0)
                        tipBuilder.append("\n");
                    tipCount++;
                    tipBuilder.append(ResourceUtils.getString(AppResources.StringRes.fs_add_sticker_failed, failedCnt));
                }
                if (existCnt > 0) {
                    if (tipCount > 0)
                        tipBuilder.append("\n");
                    tipCount++;
                    tipBuilder.append(ResourceUtils.getString(AppResources.StringRes.fs_add_sticker_exist, existCnt));
                }
                if (stkTooBig > 0) {
                    if (tipCount > 0)
                        tipBuilder.append("\n");
                    tipBuilder.append(ResourceUtils.getString(AppResources.StringRes.fs_add_sticker_gif_too_big, stkTooBig));
                }
                // The event reports success when at least one sticker was added, even if others in
                // the batch failed.
                NotificationDispatcher.post("STICKER_UPDATED", new Object[]{successCnt > 0, tipBuilder.toString()});
            }
        });
    }

    @Override
    public void saveStickers(final List<FileRef> items) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                appContext.getDataManager().getLocalCache().setCustomStickers(items);
                NotificationDispatcher.post("STICKER_UPDATED", new Object[]{true, ""});
            }
        });
    }

    @Override
    public void fetchDraft(final String sessionId, final Callback<Pair<String, String>> callback, final String userName) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final Pair<String, String> draft = appContext.getDataManager().getChatStore().fetchDraft(sessionId, userName);
                TaskExecutors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onResult(draft);
                    }
                });
            }
        });
    }

    @Override
    public void removeDraft(final String sessionId) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                appContext.getDataManager().getChatStore().removeDraft(sessionId);
            }
        });
    }

    @Override
    public void clearOfflinePassword() {
        appContext.getDataManager().getLocalCache().clearOfflinePassword();
    }

    @Override
    public String getCurrentUser() {
        return appContext.getDataManager().getLocalCache().getOfflinePassword();
    }

    @Override
    public void clearUnpulledFlag(String sessionId) {
        appContext.getDataManager().getLocalCache().clearUnpulledFlag(sessionId);
    }

    @Override
    public List<JSONObject> getDeletedSessions() {
        return appContext.getDataManager().getLocalCache().getDeletedSessions();
    }

    @Override
    public boolean saveStickerLastPositions(List<Integer> lastPositions) {
        return appContext.getDataManager().getLocalCache().saveStickerLastPositions(lastPositions);
    }

    @Override
    public List<Integer> getIdList() {
        return appContext.getDataManager().getLocalCache().getStickerLastPositions();
    }

    @Override
    public void saveOfflinePassword(String password) {
        appContext.getDataManager().getLocalCache().saveOfflinePassword(password);
    }

    @Override
    public void reload() {
        appContext.getDataManager().getLocalCache().deleteThumbnailsOnce();
    }

    @Override
    public void setNewInstalled(boolean newInstalled) {
        appContext.getDataManager().getLocalCache().setNewInstalled(newInstalled);
    }

    @Override
    public boolean isLoaded() {
        return appContext.getDataManager().getLocalCache().isNewInstalled();
    }

    @Override
    public void setHasNewApp(boolean newInstalled, boolean hasUpdate) {
        appContext.getDataManager().getLocalCache().setHasNewApp(newInstalled, hasUpdate);
    }

    @Override
    public List<JSONObject> getDrafts() {
        return appContext.getDataManager().getLocalCache().getDrafts();
    }

    @Override
    public ConcurrentHashMap<Long, Integer> getUnreadCounts() {
        return appContext.getDataManager().getLocalCache().getUnreadCounts();
    }

    @Override
    public Set<String> getAppKeys() {
        return appContext.getDataManager().getLocalCache().getNewAppIds();
    }

    @Override
    public List<AppInfo> queryShortcutApps() {
        // Returns the stored shortcut list without the filtering that sortShortcuts applies.
        return appContext.getDataManager().getLocalCache().getAppList(false);
    }

    @Override
    public boolean checkOfflinePassword(String ExtPassword) {
        return appContext.getDataManager().getLocalCache().checkOfflinePassword(ExtPassword);
    }

    @Override
    public void setUnreadMap(Map<String, Long> map) {
        appContext.getDataManager().getLocalCache().saveNotificationMap(map);
    }

    @Override
    public void setVisible(boolean visible) {
        // Field and cache are updated together so isVisible does not need to re-read the cache
        // afterwards.
        booleanSetting = visible;
        appContext.getDataManager().getLocalCache().setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        // Loaded lazily on first call; after that only setVisible changes the answer.
        if (booleanSetting == null) booleanSetting = appContext.getDataManager().getLocalCache().isVisible();
        return booleanSetting;
    }

    @Override
    public void markPhoneIdentifyViewed() {
        appContext.getDataManager().getLocalCache().markPhoneIdentifyViewed();
        NotificationDispatcher.post("VIEW_PHONE_IDENTIFY_NOTIFICATION", new Object[0]);
    }

    @Override
    public boolean isEnabled() {
        return appContext.getDataManager().getLocalCache().isPhoneIdentifyViewed();
    }

    @Override
    public void setIntSetting(int count) {
        // Updates the cached value before writing the phone-identify float Y to the local cache,
        // so getCount answers without reading the cache.
        intSetting = count;
        appContext.getDataManager().getLocalCache().setPhoneIdentifyFloatY(intSetting);
    }

    @Override
    public int getCount() {
        // Reads the cache once when no value has been set or loaded yet; the Integer then unboxes
        // on return.
        if (intSetting == null) intSetting = appContext.getDataManager().getLocalCache().getPhoneIdentifyFloatY();
        return intSetting;
    }

    @Override
    public void saveLastLocation(LatLng location) {
        appContext.getDataManager().getLocalCache().saveLastLocation(location);
    }

    @Override
    public LatLng getLocation() {
        return appContext.getDataManager().getLocalCache().getLastLocation();
    }

    @Override
    public void setSticky(final String sessionId, final boolean sticky, final long unread) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                appContext.getDataManager().getLocalCache().setSticky(sessionId, sticky, unread);
            }
        });
    }

    @Override
    public void fetchStickySessions() {
        appContext.getDataManager().getLocalCache().fetchStickySessions();
    }

    @Override
    public Map<String, Long> getUnreadMap() {
        return appContext.getDataManager().getLocalCache().getNotificationMap();
    }

    @Override
    public boolean isSticky(String sessionId) {
        return appContext.getDataManager().getLocalCache().isSticky(sessionId);
    }

    @Override
    public void onCacheKeyPush(final byte[] data) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject result = JSONObject.parseObject(new String(data));
                if (result == null) return;
                String key = result.getString("key");
                if (key == null) return;

                if (key.startsWith("sticky_session:")) {
                    fetchStickySessions();
                    return;
                }

                if (key.startsWith("announcement:")) {
                    final String sessionId = key.substring("announcement:".length());
                    final Announcement newAnmt = appContext.getDataManager().getLocalCache().getAnnouncement(sessionId, true);
                    if (newAnmt == null)
                        return;
                    NotificationDispatcher.post("ANNOUNCEMENT_UPDATE_NOTIFICATION", new Object[]{sessionId, newAnmt.getAuthor(), newAnmt.getContent()});
                    return;
                }
            }
        });
    }

    @Override
    public void updateAnnouncement(final String sessionId, final String author, final String anmtText, final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final boolean r = appContext.getDataManager().getLocalCache().saveAnnouncement(sessionId, author, anmtText);
                if (r) {
                    NotificationDispatcher.post("ANNOUNCEMENT_UPDATE_NOTIFICATION", new Object[]{sessionId, author, anmtText});
                    if (!anmtText.isEmpty())
                        appContext.getMessageModel().sendAnnouncement(sessionId, author, anmtText);
                }
                if (callback != null)
                    TaskExecutors.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(r);
                        }
                    });
            }
        });
    }

    @Override
    public Announcement getAnnouncement(String sessionId) {
        // A null session id returns null without touching the cache; otherwise only the cached
        // copy is read.
        if (sessionId == null)
            return null;
        return appContext.getDataManager().getLocalCache().getAnnouncement(sessionId, false);
    }

    @Override
    public void loadAnnouncement(final String sessionId, final boolean refreshNet, final Callback<Announcement> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final Announcement cacheAnmt = appContext.getDataManager().getLocalCache().getAnnouncement(sessionId, false);
                if (callback != null)
                    TaskExecutors.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(cacheAnmt);
                        }
                    });
                if (cacheAnmt != null && !refreshNet)
                    return;
                final Announcement anmt = appContext.getDataManager().getLocalCache().getAnnouncement(sessionId, true);
                if (callback != null && anmt != null)
                    TaskExecutors.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(anmt);
                        }
                    });
            }
        });
    }

    @Override
    public List<JSONObject> getAppJsonList() {
        return appContext.getDataManager().getLocalCache().getReEditList();
    }

    @Override
    public void addReEdit(Long msgID, String content) {
        appContext.getDataManager().getLocalCache().addReEdit(msgID, content);
    }

    @Override
    public void removeReEdit(Long msgID) {
        appContext.getDataManager().getLocalCache().removeReEdit(msgID);
    }

    @Override
    public String getAppName(Long appId) {
        return appContext.getDataManager().getLocalCache().getReEditContent(appId);
    }
}
