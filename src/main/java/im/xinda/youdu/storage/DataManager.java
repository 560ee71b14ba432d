/*
 * Holds the storage objects, background executors and file paths of one user account, and routes
 * session, message, receipt, search and favorite writes to them. Each store and executor is
 * created lazily on first use and then kept for the lifetime of this instance. Caches are updated
 * on the calling thread before the matching database work is queued, so readers see a change at
 * once. Session writes go to the session executor, message and receipt writes to the message
 * executor, and search and file-info deletions to the "other" executor. Some methods return at
 * once, while the ones that return a result wait for their queued task.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.NotificationCallback;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Receipt;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutor;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.DeviceInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.PreferenceStore;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundExecutor;
import im.xinda.youdu.utils.async.BackgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataManager {
    /**
     * File paths of this account, keyed by path type; built once from the account info by getPaths
     * and never rebuilt afterwards.
     */
    Map<FileUtils.PathType, String> paths;

    private TaskExecutor sessionDBUpdateExecutor;
    private BackgroundExecutor messageDBUpdateExecutor;
    private TaskExecutor orgDBUpdateExecutor;
    private TaskExecutor otherDBUpdateExecutor;
    private TaskExecutor headCheckExecutor;

    private SessionDb sessionStore;
    private MessageDb memberStore;
    private ChatStore chatStore;
    private OrgDataStore orgStore;
    private SearchStorage groupStore;
    private AttachmentStorage orgFileStore;
    private AvatarStorage avatarStorage;

    private OrgCacheStore orgCacheStore;
    private OrgDataService orgDbStore;
    private AttachmentDownloader attachmentDownloader;
    private UpgradeCache upgradeCache;
    private UpgradeChecker upgradeChecker;
    private LocalCache localCache;
    private TaskExecutor switchOrgExecutor;
    private SettingsStore settingsStore;
    private ExtraStore extraStore;
    private SecurityService securityService;

    private DbHelper dbHelper;
    private ConfigStore configStore;
    private AvatarApi avatarApi;

    private ClientStore clientStore = null;

    /**
     * First 16 characters of the device's first UUID, computed once by getServerKeyPrefix.
     */
    private String serverKeyPrefix;

    private PreferenceStore fileCache;

    private UserAccountInfo accountInfo;
    /**
     * Account directory from AppUtils, given to every store that keeps files on disk.
     */
    private String accountDir;

    /**
     * Warms up the org, attachment, session, message and search stores on four separate executors,
     * so their first opening happens off the calling thread. It does this only when called on the
     * main thread and otherwise schedules nothing. The org store is touched twice: its local
     * database on the "other" executor and its org database on the org executor.
     */
    private void scheduleDbUpdates() {
        if (TaskExecutors.isMainThread()) {
            getOtherDBUpdateExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    getOrgStore().getLocalDb();
                    getOrgFileStore().initialize();
                }
            });

            getSessionDBUpdateExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    getSessionStore().initialize();
                }
            });

            getMessageDBUpdateExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    getMemberStore().initialize();
                    getGroupStore().initialize();
                }
            });

            getOrgDBUpdateExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    getOrgStore().getOrgDb();
                }
            });
        }
    }

    /**
     * Paths and the server key prefix are computed here, before any store can ask for them. The
     * store warm-up runs only when the account has a non-empty user name.
     */
    public DataManager(UserAccountInfo accountInfo) {
        this.accountInfo = accountInfo;

        accountDir = AppUtils.getAccountFileDir(this.accountInfo);
        getPaths();
        getServerKeyPrefix();

        if (!StringUtils.isEmpty(this.accountInfo.getUserName())) {
            if (LogUtils.isDebugBuild)
                LogUtils.debug("dataManager create :" + this.accountInfo.getBuin() + "," + this.accountInfo.getUserName());

            scheduleDbUpdates();
        }
    }


    /**
     * Replaces only the account info: paths, accountDir and the file cache already built from the
     * earlier account stay as they are.
     */
    public void setConfig(UserAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public Map<FileUtils.PathType, String> getPaths() {
        if (paths == null) {
            paths = FileUtils.buildPathMap(accountInfo);
        }

        return paths;
    }

    /**
     * Lazily builds the path map when needed; an unknown type yields null from the map.
     */
    public String getPath(FileUtils.PathType type) {
        if (paths == null) {
            paths = getPaths();
        }
        return paths.get(type);
    }

    public UserAccountInfo getConfig() {
        return accountInfo;
    }

    /**
     * Preference file named "<buin>_<gid>", for example buin 1000 and gid 5 give "1000_5"; it is
     * created once under the instance lock.
     */
    public synchronized PreferenceStore getFileCache() {
        if (fileCache == null) {
            UserAccountInfo ui = getConfig();
            String preName = ui.getBuin() + "_" + ui.getGid();
            fileCache = new PreferenceStore(AppRuntime.instance.getContext(), preName);
        }

        return fileCache;
    }

    /**
     * Every executor getter below follows this pattern: it creates a named executor on first call
     * under the instance lock and returns that same object afterwards. All session database writes
     * in this class share this one executor.
     */
    public synchronized TaskExecutor getSessionDBUpdateExecutor() {
        if (sessionDBUpdateExecutor == null)
            sessionDBUpdateExecutor = TaskExecutors.newSerialExecutor("sessionDBUpdateExecutor");
        return sessionDBUpdateExecutor;
    }

    /**
     * Unlike the other executors this is a BackgroundExecutor, and it takes AsyncTaskRunner tasks
     * through submit; all message and receipt writes go through it.
     */
    public synchronized BackgroundExecutor getMessageDBUpdateExecutor() {
        if (messageDBUpdateExecutor == null)
            messageDBUpdateExecutor = BackgroundExecutor.create("messageDBUpdateExecutor");
        return messageDBUpdateExecutor;
    }


    public synchronized TaskExecutor getOrgDBUpdateExecutor() {
        if (orgDBUpdateExecutor == null)
            orgDBUpdateExecutor = TaskExecutors.newSerialExecutor("orgDBUpdateExecutor");
        return orgDBUpdateExecutor;
    }

    public synchronized TaskExecutor getOtherDBUpdateExecutor() {
        if (otherDBUpdateExecutor == null)
            otherDBUpdateExecutor = TaskExecutors.newSerialExecutor("otherDBUpdateExecutor");
        return otherDBUpdateExecutor;
    }


    public synchronized TaskExecutor getHeadCheckExecutor() {
        if (headCheckExecutor == null)
            headCheckExecutor = TaskExecutors.newSerialExecutor("headCheckExecutor");
        return headCheckExecutor;
    }


    public synchronized TaskExecutor getSwitchOrgExecutor() {
        if (switchOrgExecutor == null) {
            switchOrgExecutor = TaskExecutors.newSerialExecutor("switchOrgExecutor");
        }
        return switchOrgExecutor;
    }

    /**
     * The cache is updated at once on the caller's thread, and the database merge is queued
     * without waiting; a null session is ignored.
     */
    public void updateSession(final SessionInfo session) {
        if (session == null) return;
        getSessionStore().updateCache(session, true);

        getSessionDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                getSessionStore().saveOrMerge(session);
            }
        });
    }

    /**
     * Blocks until the queued merge has run and returns its result, treating a null result as
     * false; a null session counts as success.
     */
    public boolean saveSessionSync(final SessionInfo session) throws Exception {
        if (session == null) return true;
        getSessionStore().updateCache(session, true);

        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return doWork();
            }

            public Boolean doWork() {
                return getSessionStore().saveOrMerge(session);
            }
        });

        getSessionDBUpdateExecutor().executeFuture(task);
        Boolean r = task.get();
        return r != null && r;
    }

    /**
     * Caches the whole list first, then waits for replaceAll on the session executor. An empty or
     * null list returns true without touching the store.
     */
    public boolean saveSessions(final List<SessionInfo> sessions) throws Exception {
        if (sessions == null || sessions.size() <= 0) return true;
        getSessionStore().cacheSessions(sessions);

        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return doWork();
            }

            public Boolean doWork() {
                return getSessionStore().replaceAll(sessions);
            }
        });

        getSessionDBUpdateExecutor().executeFuture(task);
        Boolean r = task.get();
        return r != null && r;
    }

    /**
     * The whole check-and-update runs on the session executor, and the caller waits for it. For
     * example, with a stored max of 100, msgId 90 returns true and changes nothing, while msgId
     * 120 sets the max to 120, the active time to sortTime and, with markRead, the last-read id to
     * 120. An unknown session gives false.
     */
    public boolean updateSessionMaxMsg(final String sessionId, final long msgId,
                                    final long sortTime, final boolean markRead) {
        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return doWork();
            }

            public Boolean doWork() {
                SessionInfo session = getSessionStore().getSession(sessionId, true);
                if (session == null)
                    return false;


                // An id no newer than the current max is treated as success, so replays and
                // duplicates leave the session as it is.
                if (msgId <= session.getMaxMsgId())
                    return true;

                session.setMaxMsgId(msgId);
                session.setActiveTime(sortTime);

                if (markRead) {
                    session.setVisibility(0);
                    session.setLastReadMsgId(msgId);
                }

                getSessionStore().updateCache(session, true);
                return getSessionStore().saveOrMerge(session);
            }
        });

        getSessionDBUpdateExecutor().executeFuture(task);
        Boolean r = task.get();
        return r != null && r;
    }

    /**
     * Runs entirely on the session executor and returns at once. If the session is missing, it
     * notifies no one. Otherwise the chat handler is told first, and only a session that is not
     * all read gets its last-read id moved up to its max message id. The read marker is saved and
     * the at-message ids are cleared. The kSessionRead notification is posted whether or not
     * anything changed.
     */
    public void markSessionRead(final String sessionId) {
        getSessionDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = getSessionStore().getSession(sessionId, true);
                if (session == null)
                    return;

                NotificationCallback ccb = AppRuntime.instance.getChatHandler();
                if (ccb != null) {
                    ccb.onText(sessionId);
                }

                if (!session.isAllRead()) {
                    // Max id and active time are captured here so that the later message update on
                    // the global executor uses the values seen at this moment, even if the session
                    // changes in between.
                    final long maxMsgId = session.getMaxMsgId();
                    final long activeTime = session.getActiveTime();


                    session.setLastReadMsgId(maxMsgId);
                    session.setVisibility(0);

                    getSessionStore().saveOrMerge(session);
                    getMemberStore().clearAtMsgIds(sessionId);

                    // Marking individual messages read is handed off to the global executor, so
                    // the session executor does not wait on the message database.
                    TaskExecutors.getGlobalExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            getMemberStore().markRead(sessionId, maxMsgId,
                                    activeTime);
                        }
                    });
                }
                NotificationDispatcher.post("kSessionRead", sessionId);
            }
        });
    }


    public void removeSessionAsync(final String sessionId) {
        getSessionDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                getSessionStore().removeSession(sessionId);
            }
        });
    }

    public void deleteSessionSearchIndex(final String sessionId) {
        getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                getGroupStore().deleteBySession(sessionId);
            }
        });
    }

    /**
     * Queued on the "other" executor with the session's search index deletion, so these search
     * updates run through one executor and the caller does not wait.
     */
    public void deleteSearchMessages(final String sessionId, final ArrayList<Long> msgIds) {
        getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                getGroupStore().deleteMessages(sessionId, msgIds);
            }
        });
    }

    /**
     * A null message is ignored. The rest is wrapped in a one-element list and saved without
     * waiting, so its result is lost.
     */
    public void saveMessage(MessageInfo msg) {
        if (msg == null) return;

        final List<MessageInfo> msgs = new ArrayList<MessageInfo>();
        msgs.add(msg);
        saveMessages(msgs);
    }

    public boolean saveMessageSync(final MessageInfo message) {
        if (message == null) return true;

        final List<MessageInfo> messages = new ArrayList<>(1);
        messages.add(message);
        return saveMessagesSync(messages);
    }

    /**
     * Each message is cached first and its receipts are then saved synchronously; if that fails,
     * the method returns false before the messages are queued, but they stay in the cache. With
     * sync false it returns true as soon as the save is submitted. With sync true it waits, and
     * any exception is logged and reported as false.
     */
    private boolean saveMessagesInternal(final List<MessageInfo> messages, boolean sync) {
        if (messages == null || messages.size() <= 0) return true;

        for(int i = 0; i < messages.size(); ++i) {
            getMemberStore().cacheMessage(messages.get(i));
        }

        List<Receipt> receipts = getMemberStore().toReceipts(messages);
        if (!saveReceipts(receipts)) {
            return false;
        }

        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return doWork();
            }

            public Boolean doWork() {
                return getMemberStore().saveMessages(messages);
            }
        });

        getMessageDBUpdateExecutor().submit(task);
        if (sync) {
            try {
                return task.get();
            } catch (Exception e) {
                LogUtils.error(e.toString());
                return false;
            }
        }

        return true;
    }

    public boolean saveReceipt(Receipt receipt) {
        if (receipt == null) return true;

        final List<Receipt> receipts = new ArrayList<>(1);
        receipts.add(receipt);
        return saveReceipts(receipts);
    }

    /**
     * Waits for the receipt save on the message executor, so receipts queued here are written
     * before any message save submitted after this call returns. A null result counts as false.
     */
    public boolean saveReceipts(final List<Receipt> receipts) {
        if (receipts == null || receipts.size() <= 0) return true;

        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return doWork();
            }

            public Boolean doWork() {
                return getMemberStore().saveReceipts(receipts);
            }
        });

        getMessageDBUpdateExecutor().submit(task);
        Boolean r = task.get();
        return r != null && r;
    }

    public void saveMessages(final List<MessageInfo> messages) {
        saveMessagesInternal(messages, false);
    }

    public boolean saveMessagesSync(final List<MessageInfo> messages) {
        return saveMessagesInternal(messages, true);
    }

    public void deleteSessionFiles(final String sessionId) {
        getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                getOrgFileStore().deleteFileInfosBySession(sessionId);
            }
        });
    }


    /**
     * A message whose id is 0 gets an id from getMinTempMsgId for its session, and the same value
     * becomes its sort time before the temp save. The caller waits for the result, with null
     * treated as false. The priority is set before submit so the executor gets it with the task.
     */
    public boolean saveUnsentMessage(final MessageInfo message) {
        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return doWork();
            }

            public Boolean doWork() {
                if (message.getMsgId() == 0) {
                    long id = getMemberStore().getMinTempMsgId(message.getSessionId());
                    message.setMsgId(id);
                    message.setSortTime(id);
                }

                return getMemberStore().saveTempMessage(message);
            }
        });

        task.setPriority(-1);
        getMessageDBUpdateExecutor().submit(task);
        Boolean retVal = task.get();
        return retVal != null ? retVal : false;
    }


    /**
     * State 0, 1 and 2 map to unread, read-not-sent-to-server and read; any other value is logged
     * and the message is skipped. Only messages whose state actually changes are collected and
     * then saved without waiting. If any id has no message, the method returns at once and saves
     * nothing from the batch, including messages already given their new state in memory.
     */
    public void updateMessageStates(final String sessionId, final List<Long> msgIds, final int state) {
        List<MessageInfo> messages = new ArrayList<>();
        for (int i = 0; i < msgIds.size(); ++i) {
            MessageInfo message = getMemberStore().getMessage(sessionId, msgIds.get(i));
            if (message == null)
                return;

            int newState = -1;

            switch (state) {
                case 0:
                    newState = MessageInfo.MsgState.MSG_UNREAD.getValue();
                    break;

                case 1:
                    newState = MessageInfo.MsgState.MSG_ISREAD_NOT_SERVER.getValue();
                    break;

                case 2:
                    newState = MessageInfo.MsgState.MSG_ISREAD.getValue();
                    break;

                default:
                    LogUtils.error("msg state error");
                    break;
            }

            if (newState == -1)
                continue;
            if (message.getMsgState() != newState) {
                messages.add(message);
                message.setMsgState(newState);
            }
        }

        saveMessagesInternal(messages, false);
    }

    public void updateMessageState(final String sessionId, final long msgId, final int state) {
        List<Long> msgIds = new ArrayList<>();
        msgIds.add(msgId);
        updateMessageStates(sessionId, msgIds, state);
    }

    /**
     * Clears the in-memory cache, then queues the search index and file-info deletions on the
     * "other" executor without waiting. Finally it waits for the message deletion on the message
     * executor, so the returned value covers only the message rows; an exception is logged and
     * gives false.
     */
    public boolean deleteSessionData(final String sessionId) {
        getMemberStore().clearCache(sessionId);
        deleteSessionSearchIndex(sessionId);
        deleteSessionFiles(sessionId);

        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return doWork();
            }

            public Boolean doWork() {
                return getMemberStore().deleteSessionMessages(sessionId);
            }
        });

        getMessageDBUpdateExecutor().submit(task);
        try {
            return task.get();
        } catch (Exception e) {
            LogUtils.error(e.toString());
            return false;
        }
    }

    /**
     * Records the message as a favorite collected at time, or drops it from the favorites when
     * time is 0; the search index gets the same collect time.
     */
    public void setFavoriteTime(String sessionId, long msgId, long time) {
        JSONObject fav = new JSONObject();
        fav.put("sessionId", sessionId);
        fav.put("msgId", msgId);
        fav.put("time", time);
        if (time != 0) {
            getLocalCache().addFavMsg(fav);
        } else {
            getLocalCache().removeFavMsg(fav);
        }
        updateSearchTime(sessionId, msgId, time);
    }

    /**
     * The three values are passed unchanged to the search store's updateTime on the "other"
     * executor, and the caller does not wait.
     */
    public void updateSearchTime(final String sessionId, final long start, final long end) {
        getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                getGroupStore().updateTime(sessionId, start, end);
            }
        });
    }


    /**
     * Each store getter below returns one instance per DataManager, created on first call with
     * this manager and, for file-backed stores, accountDir. This one checks outside the lock and
     * again inside it, so later calls skip the lock.
     */
    public SessionDb getSessionStore() {
        if (sessionStore == null) {
            synchronized (this) {
                if (sessionStore == null) {
                    sessionStore = new SessionDb(this, accountDir);
                }
            }
        }
        return sessionStore;
    }

    public MessageDb getMemberStore() {
        if (memberStore == null) {
            synchronized (this) {
                if (memberStore == null) {
                    memberStore = new MessageDb(this, accountDir);
                }
            }
        }
        return memberStore;
    }


    public OrgDataStore getOrgStore() {
        if (orgStore == null) {
            synchronized (this) {
                if (orgStore == null) {
                    orgStore = new OrgDataStore(this, accountDir);
                }
            }
        }
        return orgStore;
    }

    /**
     * From here on most getters take the instance lock on every call before checking, so they
     * serialize with the synchronized executor getters.
     */
    public OrgDataService getOrgDataService() {
        synchronized (this) {
            if (orgDbStore == null) {
                synchronized (this) {
                    if (orgDbStore == null) {
                        orgDbStore = new OrgDataService(this);
                    }
                }
            }
        }
        return orgDbStore;
    }

    public UpgradeChecker getUpgradeChecker() {
        synchronized (this) {
            if (upgradeChecker == null) {
                synchronized (this) {
                    if (upgradeChecker == null) {
                        upgradeChecker = new UpgradeChecker(this);
                    }
                }
            }
        }
        return upgradeChecker;
    }

    public UpgradeCache getUpgradeCache() {
        synchronized (this) {
            if (upgradeCache == null) {
                synchronized (this) {
                    if (upgradeCache == null) {
                        upgradeCache = new UpgradeCache(this, accountDir);
                    }
                }
            }
        }
        return upgradeCache;
    }

    public SearchStorage getGroupStore() {
        synchronized (this) {
            if (groupStore == null) {
                synchronized (this) {
                    if (groupStore == null) {
                        groupStore = new SearchStorage(this, accountDir);
                    }
                }
            }
        }
        return groupStore;
    }


    public ChatStore getChatStore() {
        synchronized (this) {
            if (chatStore == null) {
                synchronized (this) {
                    if (chatStore == null) {
                        chatStore = new ChatStore(this, accountDir);
                    }
                }
            }
        }
        return chatStore;
    }


    public AttachmentStorage getOrgFileStore() {
        synchronized (this) {
            if (orgFileStore == null) {
                synchronized (this) {
                    if (orgFileStore == null) {
                        orgFileStore = new AttachmentStorage(this, accountDir);
                    }
                }
            }
        }
        return orgFileStore;
    }

    public AttachmentDownloader getAttachmentDownloader() {
        if (attachmentDownloader == null) {
            synchronized (this) {
                if (attachmentDownloader == null) {
                    attachmentDownloader = new AttachmentDownloader(this);
                }
            }
        }

        return attachmentDownloader;
    }

    public LocalCache getLocalCache() {
        synchronized (this) {
            if (localCache == null) {
                synchronized (this) {
                    if (localCache == null) {
                        localCache = new LocalCache(this);
                    }
                }
            }
        }
        return localCache;
    }


    public ExtraStore getExtraStore() {
        synchronized (this) {
            if (extraStore == null) {
                synchronized (this) {
                    if (extraStore == null) {
                        extraStore = new ExtraStore(this);
                    }
                }
            }
        }
        return extraStore;
    }

    public SettingsStore getSettingsStore() {
        synchronized (this) {
            if (settingsStore == null) {
                synchronized (this) {
                    if (settingsStore == null) {
                        settingsStore = new SettingsStore(this);
                    }
                }
            }
        }
        return settingsStore;
    }

    public OrgCacheStore getOrgCacheStore() {
        synchronized (this) {
            if (orgCacheStore == null) {
                synchronized (this) {
                    if (orgCacheStore == null) {
                        orgCacheStore  = new OrgCacheStore(this);
                    }
                }
            }
        }
        return orgCacheStore;
    }

    public SecurityService getSecurityService() {
        synchronized (this) {
            if (securityService == null) {
                synchronized (this) {
                    if (securityService == null) {
                        securityService = new SecurityService(this);
                    }
                }
            }
        }
        return securityService;
    }

    public AvatarApi getAvatarApi() {
        synchronized (this) {
            if (avatarApi == null) {
                synchronized (this) {
                    if (avatarApi == null) {
                        avatarApi = new AvatarApi(this);
                    }
                }
            }
        }
        return avatarApi;
    }

    public AvatarStorage getAvatarStorage() {
        synchronized (this) {
            if (avatarStorage == null) {
                synchronized (this) {
                    if (avatarStorage == null) {
                        avatarStorage = new AvatarStorage(this, accountDir);
                    }
                }
            }
        }
        return avatarStorage;
    }

    public DbHelper getDbHelper() {
        synchronized (this) {
            if (dbHelper == null) {
                synchronized (this) {
                    if (dbHelper == null) {
                        dbHelper = new DbHelper(this);
                    }
                }

            }
        }
        return dbHelper;
    }

    public ConfigStore getConfigStore() {
        synchronized (this) {
            if (configStore == null) {
                synchronized (this) {
                    if (configStore == null) {
                        configStore = new ConfigStore(this);
                    }
                }

            }
        }
        return configStore;
    }


    public ClientStore getClientStore() {
        synchronized (this) {
            if (clientStore == null) {
                synchronized (this) {
                    if (clientStore == null) {
                        clientStore = new ClientStore(this);
                    }
                }
            }
        }
        return clientStore;
    }

    /**
     * Requires the device UUID to have at least 16 characters, since substring(0, 16) throws
     * otherwise; the result is kept after the first call.
     */
    public String getServerKeyPrefix() {
        if (serverKeyPrefix == null) {
            serverKeyPrefix = DeviceInfo.getFirstUuid(AppRuntime.instance.getContext()).substring(0, 16);
        }
        return serverKeyPrefix;
    }
}
