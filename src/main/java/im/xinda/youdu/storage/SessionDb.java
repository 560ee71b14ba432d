/*
 * Keeps the local copy of chat sessions and talks to the session endpoints on the server. Session
 * rows live in a database table, member ids live in a separate table reached through
 * SessionMemberStore, and a ConcurrentHashMap caches SessionInfo objects by session id. Reads try
 * the cache first and fall back to the table, and table writes go through replaceAll or
 * saveOrMerge inside a transaction. Three per-session message-id maps and the chat backgrounds are
 * kept as JSON strings in the file-cache PreferenceStore. isNewer and mergeSessions decide which
 * copy wins when the cache, the table and a server reply disagree.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.database.SQLiteException;

import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.SessionMemberInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlSelector;
import im.xinda.youdu.lib.xutils.db.table.DbRow;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.model.AssistantModel;
import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.model.DownloadCallback;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands its database name, version 5, upgrade listener and table callback to the LazyDbStorage
 * base through the overrides below, and uses getDb() and getContext() from that base for every
 * table and cross-store access.
 */
public class SessionDb extends LazyDbStorage {

    /**
     * Assigned once in the static block and shared by every instance, because getUpgradeCallback
     * returns this same object.
     */
    protected static DbManager.DbUpgradeListener schemaUpgrader;
    /**
     * When the members table is first created, the same two indexes that the version-3 upgrade
     * adds are built, so a new install and an upgraded one end up with the same indexes.
     */
    protected static DbManager.TableCallback tableListener = new DbManager.TableCallback() {
        @Override
        public void onTableCreated(DbManager db, Class<?> type) {
            if (type == SessionMemberInfo.class) {
                createIndexes(db);
            }
        }
    };

    /**
     * Holds the same SessionInfo objects that getSession and loadSessions hand out, so a caller
     * that changes a returned session also changes the cached entry.
     */
    private final Map<String, SessionInfo> sessionCache;
    /**
     * Set to true only after loadSessions has read a non-empty sessions table, and never reset
     * here.
     */
    private boolean cacheLoaded;
    private SessionMemberStore store;
    /**
     * Taken only around loadSessions in getFilteredSessions and getAllSessions, so two listings
     * never fill the cache at the same time.
     */
    private ReentrantLock lock;
    /**
     * Each of these three maps stays null until first use, is then filled from its own key in
     * cacheStore, and is written back in full on every change.
     */
    private HashMap<String, Long> minFirstMsgIds;
    private HashMap<String, Long> maxShowMsgIds;
    private HashMap<String, Long> nativeFirstMsgIds;
    /**
     * A JSON object keyed by session id, plus the key "global" for the default; each value holds a
     * fileId and a color.
     */
    private JSONObject backgroundInfo;
    private PreferenceStore cacheStore;

    protected SessionDb(DataManager dataManager, String dbName) {
        super(dataManager, dbName);
        sessionCache = new ConcurrentHashMap<>();
        cacheLoaded = false;
        lock = new ReentrantLock();
        cacheStore = dataManager.getFileCache();
    }

    @Override
    protected int getVersion() {
        return 5;
    }

    @Override
    protected String getDbName() {
        return "session.Db";
    }

    @Override
    protected DbManager.DbUpgradeListener getUpgradeCallback() {
        return schemaUpgrader;
    }

    @Override
    protected DbManager.TableCallback getTableCallback() {
        return tableListener;
    }

    static {
        schemaUpgrader = new DbManager.DbUpgradeListener() {

            @Override
            public void onUpgrade(DbManager dbManager, int i, int i2) {
                // Applies one step for each version from the old one up to the new one. For
                // example, going from 2 to 5 runs cases 2, 3 and 4 in that order:
                // fixAssistantSession, addIndexes and addRightColumn. Versions with no case, such
                // as 0, are skipped.
                while (i < i2) {
                    switch (i) {
                        case 1:
                            addSessionMaxShowId(dbManager);
                            break;
                        case 2:
                            fixAssistantSession(dbManager);
                            break;
                        case 3:
                            addIndexes(dbManager);
                            break;
                        case 4:
                            addRightColumn(dbManager);
                            break;
                        default:
                            break;
                    }
                    i++;
                }
            }
        };
    }

    /**
     * Synchronized so that concurrent first calls build only one SessionMemberStore; it is bound
     * to whatever getDb() returns at that first call.
     */
    protected synchronized SessionMemberStore getStore() {
        if (this.store == null) {
            this.store = new SessionMemberStore(getDb());
        }
        return this.store;
    }

    private static void addSessionMaxShowId(DbManager dbManager) {
        // Existing rows get 0 through the DEFAULT clause, and NOT NULL needs that default.
        dbManager.alterTable(SessionInfo.class, "ALTER TABLE 'sessions' ADD 'maxShowId' BIGINT NOT NULL DEFAULT 0");
    }

    private static void fixAssistantSession(DbManager db) {
        try {
            // Only the row with this fixed id is touched; its title is replaced by
            // AssistantModel.suggestions and saved back.
            SessionInfo sess = db.findById(SessionInfo.class, "assistant-10000");
            if (sess != null) {
                sess.setTitle(AssistantModel.suggestions);
                db.update(sess);
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
    }

    private static void addIndexes(DbManager db) {
        createIndexes(db);
    }

    private static void createIndexes(DbManager db) {
        try {
            // Both statements share one try block, so if the first fails (for example, because the
            // index already exists) the second is not run, and the error is only logged.
            db.getDatabase().execSQL("CREATE INDEX " + "members_index" + " ON " + "members" + " " + "(" + "sessionId" + ") ");
            db.getDatabase().execSQL("CREATE INDEX " + "sessions_active_time_index" +" ON " + "sessions" + " " + "(" + "activeTime" + ") ");
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
        }
    }

    private static void addRightColumn(DbManager db) {
        try {
            // Errors are logged and swallowed, so the upgrade loop goes on to later steps even if
            // the column already exists.
            alterSessionsRight(db);
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
        }
    }

    private static void alterSessionsRight(DbManager db) throws DbException {
        // After adding the column, every row's version is set to 0. syncSessionInfo then sees a
        // local version below any positive server version and fetches those sessions again, which
        // fills in the new column.
        db.alterTable(SessionInfo.class, "ALTER TABLE 'sessions' ADD 'right' INT NOT NULL DEFAULT 0");
        db.alterTable(SessionInfo.class, "UPDATE 'sessions' SET 'version'=0");
    }

    /**
     * Compares by version, then activeTime, then the two message ids. A smaller lastReadMsgId does
     * not decide the result; it falls through to the maxMsgId check. For example, with equal
     * version and activeTime, a new lastRead of 7 against an old 8 still returns true when the new
     * maxMsgId is 20 and the old one is 15. When every field is equal the result is false.
     */
    public static boolean isNewer(SessionInfo oldSession, SessionInfo newSession) {
        if (newSession.getVersion() > oldSession.getVersion()) {
            return true;
        }
        if (newSession.getVersion() < oldSession.getVersion()) {
            return false;
        }
        if (newSession.getActiveTime() > oldSession.getActiveTime()) {
            return true;
        }
        if (newSession.getActiveTime() < oldSession.getActiveTime()) {
            return false;
        }
        if (newSession.getLastReadMsgId() > oldSession.getLastReadMsgId()) {
            return true;
        }
        if (newSession.getMaxMsgId() > oldSession.getMaxMsgId()) {
            return true;
        }
        return false;
    }

    /**
     * Changes and returns one of its inputs instead of a copy: the one with the higher version (a
     * on a tie) keeps its own fields. Its four counters are raised to the larger of the two, and
     * the title always comes from b. For example, with a at version 3 and maxMsgId 10 and b at
     * version 2 and maxMsgId 40, a is returned with maxMsgId 40 and b's title.
     */
    public static SessionInfo mergeSessions(SessionInfo a, SessionInfo b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        long firstMsgId = Math.max(a.getFirstMsgId(), b.getFirstMsgId());
        long lastReadMsgId = Math.max(a.getLastReadMsgId(), b.getLastReadMsgId());
        long maxMsgId = Math.max(a.getMaxMsgId(), b.getMaxMsgId());
        long activeTime = Math.max(a.getActiveTime(), b.getActiveTime());
        SessionInfo info = b;

        if (a.getVersion() >= b.getVersion()) {
            info = a;
        }
        info.setFirstMsgId(firstMsgId);
        info.setLastReadMsgId(lastReadMsgId);
        info.setMaxMsgId(maxMsgId);
        info.setActiveTime(activeTime);
        info.setTitle(b.getTitle());
        return info;
    }

    protected boolean cacheSessions(List<SessionInfo> sessions) {
        for (SessionInfo session : sessions) {
            if (session == null) {
                continue;
            }
            // A cached session that is newer stays, e.g. when a message came in after the list was fetched.
            SessionInfo cached = (SessionInfo) this.sessionCache.get(session.getSessionId());
            if (cached == null || !isNewer(session, cached))
                this.sessionCache.put(session.getSessionId(), session);
            // The lowest first message id is recorded even when the cached entry was kept.
            setMinFirstMsgId(session.getSessionId(), session.getFirstMsgId());
        }
        return true;
    }

    /**
     * With showOnly true, the incoming session replaces the cached one only when it is newer or
     * nothing is cached, and it is stored as is. With showOnly false, it is always merged with the
     * cached copy (or stored alone when none exists). Returns whether the cache was written.
     */
    protected boolean updateCache(SessionInfo session, boolean showOnly) {
        boolean update = true;
        String sessionId = session.getSessionId();
        SessionInfo cacheSession = (SessionInfo) this.sessionCache.get(sessionId);
        if ((cacheSession == null)) {
            update = true;
        } else if (!showOnly) {
            update = true;
        } else if (!isNewer(cacheSession, session)) {
            update = false;
        }
        if (update) {
            if (!showOnly) {
                session = mergeSessions(cacheSession, session);
            }
            this.sessionCache.put(sessionId, session);
        }
        if (session != null) {
            setMinFirstMsgId(session.getSessionId(), session.getFirstMsgId());
        }
        return update;
    }

    /**
     * Passes cached=false, so a session found only in the table is not put into the cache by this
     * check.
     */
    public boolean hasSessionVersion(String sessionId, long version) {
        SessionInfo sess = getSession(sessionId, false);
        if (sess != null && sess.getVersion() == version) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to the session's own firstMsgId when no lowest first id is recorded (0). A
     * session has nothing to sync when maxMsgId does not go past that point, unless it is a group
     * chat whose initiator equals the given value; filterSessions passes the config's getGid().
     * For example, firstMsgId 100 and maxMsgId 100 in a one-to-one chat gives false, while
     * maxMsgId 101 gives true.
     */
    private boolean needsSync(SessionInfo session, long timestamp) {
        long minFirstMsgId = getMinFirstMsgId(session.getSessionId());
        long max = minFirstMsgId == 0 ? session.getFirstMsgId() : minFirstMsgId;
        if (session.getMaxMsgId() <= max) {
            if (!session.isGroupChat()) {
                return false;
            }
            if (session.getInitiator() != timestamp) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the whole table when the cache has not been loaded or is empty. It returns null when
     * the table is missing or has no rows, and cacheLoaded then stays false, so the next call
     * reads again. Otherwise it copies the cached values into a new list. Both paths then sort the
     * list, stamp each session's maxShowId, and fill in members that are missing.
     */
    private List<SessionInfo> loadSessions() {
        List<SessionInfo> list;

        if (!this.cacheLoaded || this.sessionCache == null || this.sessionCache.size() <= 0) {
            list = querySessions(SqlSelector.fromTable(SessionInfo.class, "sessions").toSqlInfo());
            if (list == null) {
                return null;
            }
            cacheSessions(list);
            this.cacheLoaded = true;
        } else {
            list = new ArrayList<>();
            for (SessionInfo session : this.sessionCache.values()) {
                list.add(session);
            }
        }
        Collections.sort(list);
        for (SessionInfo session : list) {
            session.setMaxShowId(getMaxShowMsgId(session.getSessionId()));
            if (session.getMembers() == null) {
                session.setMembers(getMembers(session.getSessionId()));
            }
        }
        return list;
    }

    /**
     * Removes entries from the list in place; each removal steps the index back by one so the
     * element that shifted into that slot is checked too. Assistant sessions stay only if the
     * session named by their display id exists locally.
     */
    public void filterSessions(List<SessionInfo> sessions) {
        long nowTime = getContext().getConfig().getGid();
        if (sessions != null) {
            for (int loop = 0; loop < sessions.size(); loop++) {
                SessionInfo session = (sessions.get(loop));
                if (session.isAssistantType()) {
                    if (null == getContext().getSessionStore().getSession(session.getDisplaySessionId(), false)) {
                        sessions.remove(loop);
                        loop--;
                    }
                } else if (!needsSync(session, nowTime) || !session.isMessageSession() || (session.isChannelSession() && session.getMaxMsgId() - session.getFirstMsgId() <= 2)) {
                    sessions.remove(loop);
                    loop--;
                } else if (session.isChannelSession() && MessageHelper.isActiveAccount()) {
                    sessions.remove(loop);
                    loop--;
                }
            }
        }
    }

    /**
     * True once the whole sessions table has been read into the cache.
     */
    public boolean isSessionListReady() {
        return cacheLoaded;
    }

    /**
     * loadSessions always returns a new list or null, so filtering removes entries from that list
     * and never from sessionCache.
     */
    public List<SessionInfo> getFilteredSessions() {
        List<SessionInfo> ss;
        try {
            this.lock.lock();
            ss = loadSessions();
            // filterSessions does nothing on null, and the empty list is put in its place
            // afterwards.
            filterSessions(ss);
            if (ss == null) {
                ss = new ArrayList<>();
            }
        } finally {
            this.lock.unlock();
        }
        return ss;
    }

    public List<SessionInfo> getAllSessions() {
        try {
            this.lock.lock();
            List<SessionInfo> list = loadSessions();
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Writes every session and its members in one transaction, and creates the table first if
     * needed. The cache is not touched. A DbException is logged and gives false.
     */
    protected boolean replaceAll(final List<SessionInfo> sessions) {
        try {
            getDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    getDb().createTableIfNotExist(SessionInfo.class);
                    for (SessionInfo session : sessions) {
                        saveSession(session);
                    }
                }
            });
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * Writes the row with a REPLACE statement built by SessionInfo. If the table lacks the right
     * column because the upgrade step did not run, the column is added, which also resets all
     * versions to 0, and the write is retried once. Any other SQLite error is rethrown as a
     * DbException so the surrounding transaction fails.
     */
    private void saveSession(SessionInfo session) throws DbException {
        if (session == null) {
            return;
        }

        try {
            getDb().getDatabase().execSQL(SessionInfo.buildReplaceSql(), session.toStringArray());
        } catch (SQLiteException e) {
            if (e.toString().contains("table sessions has no column named right")) {
                addRightColumn(getDb());
                getDb().getDatabase().execSQL(SessionInfo.buildReplaceSql(), session.toStringArray());
            } else {
                throw new DbException(e);
            }
        }

        // Members are written after the row; saveMembers leaves the member table unchanged when
        // the list is null.
        saveMembers(session.getSessionId(), session.getMembers());
    }

    /**
     * A cache hit with no members gets them loaded from the member store and merged back into the
     * cache. On a miss the table is queried; querySessions returns null and not an empty list, so
     * get(0) only runs when a row exists. When cached is false, a table hit is returned without
     * members filled in and is not cached.
     */
    public SessionInfo getSession(String sessionId, boolean cached) {
        SessionInfo session = null;
        if (sessionId != null) {
            session = (SessionInfo) this.sessionCache.get(sessionId);
        }
        if (session != null) {
            if (session.getMembers() == null || session.getMembers().size() == 0) {
                session.setMembers(getMembers(sessionId));
                updateCache(session, false);
            }
            return session;
        }
        List<SessionInfo> sessions = querySessions(SqlSelector.fromTable(SessionInfo.class, "sessions").where("sessionId", "=", sessionId).toSqlInfo());

        if (sessions != null) {
            session = sessions.get(0);
        }
        if (session != null && cached) {
            session.setMembers(getMembers(session.getSessionId()));
            updateCache(session, false);
        }
        return session;
    }

    /**
     * Writes the merged session only when no row exists or the incoming one is newer by isNewer; a
     * skipped write still returns true. Only the table is written here, not sessionCache.
     */
    protected boolean saveOrMerge(final SessionInfo session) {
        boolean success = false;

        try {
            SessionInfo _session = null;
            final List<SessionInfo> sessions = querySessions(SqlSelector.fromTable(SessionInfo.class, "sessions").where("sessionId", "=", session.getSessionId()).toSqlInfo());
            if (sessions != null) {
                _session = sessions.get(0);
            }
            if (null == _session || isNewer(_session, session)) {
                final SessionInfo merged = mergeSessions(_session, session);

                getDb().runInTransaction(new DbManager.DbTransaction() {
                    @Override
                    public void run() throws DbException {
                        getDb().createTableIfNotExist(merged.getClass());
                        saveSession(merged);
                    }
                });
            }
            success = true;
        } catch (DbException ex) {
            LogUtils.logThrowable(ex);
            success = false;
        }

        return success;
    }

    /**
     * If deleteById throws, the cache and the three id maps are left as they were.
     */
    protected void removeSession(String _sessionId) {
        try {
            // deletes the row by its id
            getDb().deleteById(SessionInfo.class, _sessionId);

            sessionCache.remove(_sessionId);

            // loadMaxShowMsgIds returns the field itself once it is loaded, so this removes from
            // the live map and then saves it; the same holds for the two blocks below.
            maxShowMsgIds = loadMaxShowMsgIds();
            maxShowMsgIds.remove(_sessionId);
            saveMaxShowMsgIds(maxShowMsgIds);

            minFirstMsgIds = loadMinFirstMsgIds();
            minFirstMsgIds.remove(_sessionId);
            saveMinFirstMsgIds(minFirstMsgIds);

            nativeFirstMsgIds = loadNativeFirstMsgIds();
            nativeFirstMsgIds.remove(_sessionId);
            saveNativeFirstMsgIds(nativeFirstMsgIds);
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * A non-empty cached member list is returned directly, which is the same list object the
     * cached session holds; otherwise the ids are read from the member table.
     */
    protected List<Long> getMembers(String sessionId) {
        SessionInfo sess = (SessionInfo) this.sessionCache.get(sessionId);
        if (!(sess == null || sess.getMembers() == null || sess.getMembers().size() <= 0)) {
            return sess.getMembers();
        }
        return getStore().getMemberIds(sessionId);
    }

    /**
     * Returns false without touching the member table on null. An empty list is still passed to
     * replaceMembers.
     */
    protected boolean saveMembers(String sessionId, List<Long> ids) throws DbException {
        if (ids == null) {
            return false;
        }
        return getStore().replaceMembers(sessionId, ids);
    }

    /**
     * Changes the given list in place. Each incoming session gets its descriptive fields (members,
     * right, title, type and others) copied from the local copy. Ids that are missing locally,
     * have an older local version or have no members are fetched from the server and replace their
     * entries. Those the server does not return are dropped. For example, with [A, B], B missed
     * and an empty reply, the list becomes [A]. The method always returns true.
     */
    public boolean syncSessionInfo(List<SessionInfo> sessions) {
        List<String> missed = new ArrayList<>();

        for (SessionInfo sess : sessions) {
            String sessionId = sess.getSessionId();

            // cached=true, so a session read from the table here also enters the cache with its
            // members.
            SessionInfo _sess = getSession(sessionId, true);
            if (_sess == null || _sess.getVersion() < sess.getVersion() || _sess.getMembers() == null || _sess.getMembers().size() == 0) {
                missed.add(sessionId);
            }

            if (null != _sess) {
                sess.setMembers(_sess.getMembers());
                sess.setSessionRight(_sess.getSessionRight());
                sess.setTitle(_sess.getTitle());
                sess.setCellId(_sess.getCellId());
                sess.setDeleted(_sess.isDeleted());
                sess.setInitiator(_sess.getInitiator());
                sess.setType(_sess.getType());
                sess.setGroup(_sess.isGroup());
                sess.setRight(_sess.getRight());
            }
        }

        if (missed.size() > 0) {
            int offset;
            String key;
            List<SessionInfo> users = fetchSessionsByIds(missed);

            // Matches by session id with a linear scan of the server reply. Sessions that were not
            // missed and are absent from the reply keep their locally enriched copy.
            for (int i = 0; i < sessions.size(); i++) {
                key = sessions.get(i).getSessionId();
                offset = -1;

                for (int j = 0; j < users.size(); j++) {
                    if (key.equals(users.get(j).getSessionId())) {
                        offset = j;
                        break;
                    }
                }
                if (offset != -1) {
                    sessions.set(i, users.get(offset));
                } else if (missed.contains(key)) {
                    sessions.remove(i);
                    i--;
                }
            }

        }
        return true;
    }

    /**
     * Posts {"req":{"from","count"}} and parses the "sessList" reply with parseSession. Returns
     * null on failure, and the list may hold null entries for elements that failed to parse.
     */
    public List<SessionInfo> fetchHistorySnippets(final long from, final int count) {
        JSONObject req = new JSONObject();
        req.put("from", from);
        req.put("count", count);

        JSONObject json = new JSONObject();
        json.put("req", req);

        return CipherHttpClient.post(YDURL.Session.HistorySnippet, json.toJSONString(), new DownloadCallback<List<SessionInfo>>() {
            @Override
            public List<SessionInfo> onSuccess(YDHttpResponse res) {
                return parseSessions(res.getJsonBody());
            }

            @Override
            public List<SessionInfo> onFailure(YDHttpResponse res) {
                return null;
            }
        });
    }

    /**
     * Same request shape and parsing as fetchHistorySnippets, always starting from 0.
     */
    public List<SessionInfo> fetchUnreadSnippets() {
        JSONObject json = new JSONObject();
        JSONObject req = new JSONObject();
        req.put("from", 0);
        json.put("req", req);
        return CipherHttpClient.post(YDURL.Session.UnreadSnippet, json.toJSONString(), new DownloadCallback<List<SessionInfo>>() {
            @Override
            public List<SessionInfo> onSuccess(YDHttpResponse res) {
                return parseSessions(res.getJsonBody());
            }

            @Override
            public List<SessionInfo> onFailure(YDHttpResponse res) {
                return null;
            }
        });
    }

    /**
     * Returns null when the server returns nothing. When the server copy has a larger maxMsgId
     * than the local one, the stored max-show id is reset to 0 on both the store and the returned
     * session. setMaxShowMsgId always writes 0 unless 0 is already stored.
     */
    public SessionInfo fetchSession(String sessionId) {
        final List<String> ids = new ArrayList<String>();
        ids.add(sessionId);
        List<SessionInfo> sess = fetchSessionsByIds(ids);
        if (sess.size() > 0) {
            SessionInfo newsess = sess.get(0);
            SessionInfo oldsess = getSession(sessionId, true);
            if (oldsess != null) {
                if (oldsess.getMaxMsgId() < newsess.getMaxMsgId()) {
                    getContext().getSessionStore().setMaxShowMsgId(sessionId, 0);
                    newsess.setMaxShowId(0);
                }
            }
            return newsess;
        }
        return null;
    }

    public boolean removeWithMsgId(String sessionId, Long messageId) {
        final List<Pair<String, Long>> sessions = new ArrayList<>();
        sessions.add(new Pair<>(sessionId, messageId));
        return removeSessions(sessions);
    }

    /**
     * The fixed assistant session id is never sent. If every entry is skipped, the method returns
     * true without a request. Otherwise it posts {"session":[{"id","msgId"}]} and returns whether
     * the post succeeded.
     */
    public boolean removeSessions(final List<Pair<String, Long>> sessiongs) {
        if (sessiongs == null) {
            return false;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < sessiongs.size(); i++) {
            if (!sessiongs.get(i).first.equals("assistant-10000")) {
                JSONObject elem = new JSONObject();
                elem.put("id", sessiongs.get(i).first);
                elem.put("msgId", sessiongs.get(i).second);
                array.add(elem);
            }
        }
        if (array.size() == 0) {
            return true;
        }
        JSONObject json = new JSONObject();
        json.put("session", array);
        return CipherHttpClient.post(YDURL.Session.Remove, json.toJSONString(), new DownloadCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse res) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse res) {
                return false;
            }
        });
    }

    /**
     * Uses the RCA update endpoint when isRca is true. A success is parsed with parseSessionInfo.
     * A status-code failure whose JSON status code is 1007 gives a bare SessionInfo marked
     * deleted. Any other failure gives a null session with the server's prompt.
     */
    public Pair<SessionInfo, String> updateTitle(boolean isRca, String sessionId, String title, boolean republish) {
        JSONObject json = new JSONObject();
        json.put("sessionId", sessionId);
        json.put("title", title);

        JSONObject cipher = new JSONObject();
        cipher.put("req", json);

        YDURL.EndpointUrl endpoint = isRca ? YDURL.RCA.SessionUpdate : YDURL.Session.TitleUpdated;
        return CipherHttpClient.post(endpoint, cipher.toJSONString(), new DownloadCallback<Pair<SessionInfo, String>>() {
            @Override
            public Pair<SessionInfo, String> onSuccess(YDHttpResponse res) {
                return new Pair<SessionInfo, String>(parseSessionInfo(res.getJsonBody()), null);
            }

            @Override
            public Pair<SessionInfo, String> onFailure(YDHttpResponse res) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(res.getStatusCode())) {
                    int code = res.getJsonBody().getJSONObject("status").getInteger("code");
                    if (code == 1007) {
                        SessionInfo info = new SessionInfo();
                        info.setDeleted(true);
                        return new Pair<SessionInfo, String>(info, null);
                    }
                }

                return new Pair<SessionInfo, String>(null, res.getPrompt());
            }
        });
    }

    /**
     * Returns null without a request when there is nothing to add; removeMembers below follows the
     * same rule for removals.
     */
    public Pair<SessionInfo, String> addMembers(boolean isRca, String sessionId, List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        return updateMembers(isRca, sessionId, ids, new ArrayList<Long>());
    }

    public Pair<SessionInfo, String> removeMembers(boolean isRca, String sessionId, List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        return updateMembers(isRca, sessionId, new ArrayList<Long>(), ids);
    }

    /**
     * Only non-empty lists are sent, as "add" and "rem", so one call can add, remove or do both.
     * Failures are handled the same way as in updateTitle, including code 1007.
     */
    private Pair<SessionInfo, String> updateMembers(boolean isRca, String sessionId, List<Long> ids, List<Long> removes) {
        JSONObject json = new JSONObject();
        json.put("sessionId", sessionId);
        if (ids.size() > 0) {
            json.put("add", ids);
        }
        if (removes.size() > 0) {
            json.put("rem", removes);
        }

        JSONObject cipher = new JSONObject();
        cipher.put("req", json);

        YDURL.EndpointUrl endpoint = isRca ? YDURL.RCA.SessionUpdate : YDURL.Session.MemberUpdated;
        return CipherHttpClient.post(endpoint, cipher.toJSONString(), new DownloadCallback<Pair<SessionInfo, String>>() {
            @Override
            public Pair<SessionInfo, String> onSuccess(YDHttpResponse res) {
                return new Pair<SessionInfo, String>(parseSessionInfo(res.getJsonBody()), null);
            }

            @Override
            public Pair<SessionInfo, String> onFailure(YDHttpResponse res) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(res.getStatusCode())) {
                    int code = res.getJsonBody().getJSONObject("status").getInteger("code");
                    if (code == 1007) {
                        SessionInfo info = new SessionInfo();
                        info.setDeleted(true);
                        return new Pair<SessionInfo, String>(info, null);
                    }
                }
                return new Pair<SessionInfo, String>(null, res.getPrompt());
            }
        });
    }

    /**
     * A missing "sessList" gives an empty list. Elements that fail to parse stay in the list as
     * null.
     */
    protected List<SessionInfo> parseSessions(JSONObject body) {
        List<SessionInfo> sessions = new ArrayList<>();
        JSONArray arr = body.getJSONArray("sessList");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                SessionInfo sess = parseSession(arr.getJSONObject(i));
                sessions.add(sess);
            }
        }
        return sessions;
    }

    protected List<SessionInfo> parseCommSessions(JSONObject body) {
        List<SessionInfo> sessions = new ArrayList<>();
        JSONArray arr = body.getJSONArray("sessList");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                SessionInfo sess = parseCommSession(arr.getJSONObject(i));
                sessions.add(sess);
            }
        }
        return sessions;
    }

    /**
     * Reads a list element in which the "commSession" object holds the shared session fields and
     * member ids, and the outer object holds the per-user fields: lastReadMsgId, firstMsgId,
     * sessionRight and visibility. A missing member array gives an empty member list. A
     * JSONException is logged and gives null.
     */
    public SessionInfo parseCommSession(JSONObject object) {
        SessionInfo result = null;
        try {
            result = new SessionInfo();
            JSONObject comm = object.getJSONObject("commSession");
            result.setSessionId(comm.getString("sessionId"));
            result.setType(comm.getIntValue("type"));
            result.setGroup(comm.getBoolean("isGroup"));
            result.setMaxMsgId(comm.getLong("maxMsgId"));
            result.setActiveTime(comm.getLong("activeTime"));
            result.setVersion(comm.getIntValue("version"));
            result.setTitle(comm.getString("title"));
            result.setInitiator(comm.getLong("initiator"));
            result.setRight(comm.getIntValue("right"));

            JSONArray members = comm.getJSONArray("member");
            List<Long> mumbers = new ArrayList<>();
            if (members != null) {
                for (int i = 0; i < members.size(); i++) {
                    Long id = members.getLong(i);
                    mumbers.add(id);
                }
            }
            result.setMembers(mumbers);

            result.setLastReadMsgId(object.getLong("lastReadMsgId"));
            result.setFirstMsgId(object.getLong("firstMsgId"));
            result.setSessionRight(object.getIntValue("sessionRight"));
            result.setVisibility(object.getIntValue("visibility"));
        } catch (JSONException e) {
            LogUtils.error(e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Reads the flat snippet shape, which has no title, type or members. A nonzero remMsgId, where
     * getLongValue gives 0 when the key is absent, marks that message removed through the
     * context's member store while parsing.
     */
    public SessionInfo parseSession(JSONObject object) {
        SessionInfo result = null;
        try {
            result = new SessionInfo();
            result.setSessionId(object.getString("sessionId"));
            result.setMaxMsgId(object.getLong("maxMsgId"));
            result.setActiveTime(object.getLong("activeTime"));
            result.setVersion(object.getIntValue("version"));
            result.setLastReadMsgId(object.getLong("lastReadMsgId"));
            result.setFirstMsgId(object.getLong("firstMsgId"));
            result.setVisibility(object.getIntValue("visibility"));

            long removedMessageId = object.getLongValue("remMsgId");
            if (removedMessageId != 0) {
                getContext().getMemberStore().markMsgRemoved(result.getSessionId(), removedMessageId, true);
            }
        } catch (JSONException e) {
            LogUtils.error(e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Reads only the "commSession" part, as returned by the update endpoints, so lastReadMsgId,
     * firstMsgId and visibility are left unset.
     */
    public SessionInfo parseSessionInfo(JSONObject object) {
        SessionInfo result = null;
        try {
            result = new SessionInfo();
            JSONObject comm = object.getJSONObject("commSession");
            result.setSessionId(comm.getString("sessionId"));
            result.setType(comm.getIntValue("type"));
            result.setGroup(comm.getBoolean("isGroup"));
            result.setMaxMsgId(comm.getLong("maxMsgId"));
            result.setActiveTime(comm.getLong("activeTime"));
            result.setVersion(comm.getIntValue("version"));
            result.setTitle(comm.getString("title"));
            result.setInitiator(comm.getLong("initiator"));
            result.setRight(comm.getIntValue("right"));

            JSONArray members = comm.getJSONArray("member");
            List<Long> mumbers = new ArrayList<>();
            for (int i = 0; i < members.size(); i++) {
                Long id = members.getLong(i);
                mumbers.add(id);
            }
            result.setMembers(mumbers);
        } catch (JSONException e) {
            LogUtils.error(e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Returns null, never an empty list, when the table is missing, the query matches no rows, or
     * a DbException occurs. The callers rely on this before calling get(0).
     */
    private List<SessionInfo> querySessions(SqlInfo sqlInfo) {
        try {
            List<SessionInfo> sessions;

            if (!getDb().tableExists(SessionInfo.class)) {
                return null;
            }

            List<DbRow> rows = getDb().findDbRows(sqlInfo);
            if (rows == null || rows.size() == 0) {
                return null;
            }

            sessions = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                sessions.add(SessionInfo.createByDbModel(rows.get(i)));
            }

            return sessions;
        } catch (DbException e) {
            LogUtils.error(e.toString());
            return null;
        }
    }

    private List<SessionInfo> querySessionsBySql(String sql) {
        return querySessions(new SqlInfo(sql));
    }

    /**
     * 0 means no value is recorded; needsSync treats it that way.
     */
    public long getMinFirstMsgId(String sessionId) {
        if (this.minFirstMsgIds == null) {
            this.minFirstMsgIds = loadMinFirstMsgIds();
        }
        if (this.minFirstMsgIds.containsKey(sessionId)) {
            return ((Long) this.minFirstMsgIds.get(sessionId)).longValue();
        }
        return 0L;
    }

    /**
     * Returns the loaded field when there is one. Otherwise it parses a JSON array of {sessionId,
     * minFirstMsgId} objects. Any failure, such as an absent or malformed string, resets the
     * stored value to "[]" and gives an empty map.
     */
    public HashMap<String, Long> loadMinFirstMsgIds() {
        if (this.minFirstMsgIds != null) {
            return this.minFirstMsgIds;
        }
        HashMap<String, Long> result = new HashMap<>();
        try {
            String jsonStr = cacheStore.getString("kCacheMinFirstMsgId");
            JSONArray jsonArray = JSON.parseArray(jsonStr);

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                result.put(object.getString("sessionId"), object.getLong("minFirstMsgId"));
            }
        } catch (Exception e) {
            cacheStore.putString("kCacheMinFirstMsgId", "[]");
        }
        return result;
    }

    /**
     * Keeps the smallest id per session once the map is loaded. For example, with 50 stored, 80
     * returns at once and 30 replaces it. Before the map is loaded the value is stored without a
     * comparison. The method always returns true.
     */
    public boolean setMinFirstMsgId(String sessionId, long messageId) {
        if (this.minFirstMsgIds != null && getMinFirstMsgId(sessionId) <= messageId) {
            return true;
        }
        HashMap<String, Long> cache = loadMinFirstMsgIds();
        synchronized (cache) {
            cache.put(sessionId, Long.valueOf(messageId));
        }
        this.minFirstMsgIds = cache;
        // The whole map is written back as one JSON string on each change.
        saveMinFirstMsgIds(cache);
        return true;
    }

    private void saveMinFirstMsgIds(HashMap<String, Long> mapping) {
        JSONArray array = toMinFirstJson(mapping);
        cacheStore.putString("kCacheMinFirstMsgId", array.toString());
    }

    public long getMaxShowMsgId(String sessionId) {
        // loadMaxShowMsgIds returns the field once it is set, so this reassignment only parses the
        // store on the first call.
        this.maxShowMsgIds = loadMaxShowMsgIds();
        Long result = (Long) this.maxShowMsgIds.get(sessionId);
        if (result == null) {
            return 0L;
        }
        return result.longValue();
    }

    private HashMap<String, Long> loadMaxShowMsgIds() {
        if (this.maxShowMsgIds != null) {
            return this.maxShowMsgIds;
        }
        HashMap<String, Long> result = new HashMap<>();
        try {
            String jsonStr = cacheStore.getString("kCacheMaxShowMsgId");
            JSONArray jsonArray = JSON.parseArray(jsonStr);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                result.put(object.getString("sessionId"), object.getLong("maxShowMsgId"));
            }
        } catch (Exception e) {
            cacheStore.putString("kCacheMaxShowMsgId", "[]");
        }
        return result;
    }

    /**
     * Once the map is loaded, the same value returns false, and so does a positive id larger than
     * a positive stored one. For example, with 40 stored, 60 is rejected and 30 is saved. 0 and
     * negative values are always saved, and so is any value when the map was not loaded.
     */
    public boolean setMaxShowMsgId(String sessionId, long messageId) {
        if (this.maxShowMsgIds != null) {
            Long result = getMaxShowMsgId(sessionId);
            if (result.longValue() == messageId) {
                return false;
            }
            if (messageId > 0 && result.longValue() > 0 && messageId > result.longValue()) {
                return false;
            }
        }

        HashMap<String, Long> cache = loadMaxShowMsgIds();
        synchronized (cache) {
            cache.put(sessionId, Long.valueOf(messageId));
            this.maxShowMsgIds = cache;
        }
        saveMaxShowMsgIds(cache);
        // Storing -1 also records the session's current maxMsgId as its native first id, so the
        // session is fetched with cached=true.
        if (messageId == -1L) {
            setNativeFirstMsgId(sessionId, getSession(sessionId, true).getMaxMsgId());
        }
        return true;
    }

    private void saveMaxShowMsgIds(HashMap<String, Long> maxShowMsgIds) {
        JSONArray array = toMaxShowJson(maxShowMsgIds);
        cacheStore.putString("kCacheMaxShowMsgId", array.toString());
    }


    public long getNativeFirstMsgId(String sessionId) {
        if (this.nativeFirstMsgIds == null) {
            this.nativeFirstMsgIds = loadNativeFirstMsgIds();
        }
        if (this.nativeFirstMsgIds.containsKey(sessionId)) {
            return ((Long) this.nativeFirstMsgIds.get(sessionId)).longValue();
        }
        return 0L;
    }

    private HashMap<String, Long> loadNativeFirstMsgIds() {
        if (this.nativeFirstMsgIds != null) {
            return this.nativeFirstMsgIds;
        }
        HashMap<String, Long> result = new HashMap<>();
        try {
            String jsonStr = cacheStore.getString("kCacheNativeFirstMsgId");
            JSONArray jsonArray = JSON.parseArray(jsonStr);

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                result.put(object.getString("sessionId"), object.getLong("nativeFirstMsgId"));
            }
        } catch (Exception e) {
            cacheStore.putString("kCacheNativeFirstMsgId", "[]");
        }
        return result;
    }

    /**
     * Returns false without writing when the value is unchanged; otherwise it stores the value and
     * writes the whole map.
     */
    public boolean setNativeFirstMsgId(String sessionId, long messageId) {
        if (getNativeFirstMsgId(sessionId) == messageId) {
            return false;
        }
        HashMap<String, Long> cache = loadNativeFirstMsgIds();
        cache.put(sessionId, Long.valueOf(messageId));
        this.nativeFirstMsgIds = cache;
        saveNativeFirstMsgIds(cache);
        return true;
    }

    private void saveNativeFirstMsgIds(HashMap<String, Long> mapping) {
        JSONArray array = toNativeFirstJson(mapping);
        cacheStore.putString("kCacheNativeFirstMsgId", array.toString());
    }

    private JSONArray toNativeFirstJson(HashMap<String, Long> mapping) {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Long> entry : mapping.entrySet()) {
            String key = (String) entry.getKey();
            Long value = (Long) entry.getValue();
            JSONObject elem = new JSONObject();
            elem.put("sessionId", key);
            elem.put("nativeFirstMsgId", value);
            if (elem != null) {
                array.add(elem);
            }
        }
        return array;
    }

    private JSONArray toMaxShowJson(HashMap<String, Long> mapping) {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Long> entry : mapping.entrySet()) {
            String key = (String) entry.getKey();
            Long value = (Long) entry.getValue();
            JSONObject elem = new JSONObject();
            elem.put("sessionId", key);
            elem.put("maxShowMsgId", value);
            array.add(elem);
        }
        return array;
    }

    private JSONArray toMinFirstJson(HashMap<String, Long> mapping) {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Long> entry : mapping.entrySet()) {
            String key = (String) entry.getKey();
            Long value = (Long) entry.getValue();
            JSONObject elem = new JSONObject();
            elem.put("sessionId", key);
            elem.put("minFirstMsgId", value);
            array.add(elem);
        }
        return array;
    }

    /**
     * A session's own entry is used first, then the "global" entry. Returns null when neither
     * exists. A missing color reads as 0 through getIntValue.
     */
    public synchronized Pair<String, Integer> getBackground(String sessionId) {
        if (this.backgroundInfo == null) {
            this.backgroundInfo = loadBackgroundInfo();
        }

        JSONObject obj = null;
        if (sessionId != null) {
            obj = this.backgroundInfo.getJSONObject(sessionId);
        }
        if (obj == null) {
            obj = this.backgroundInfo.getJSONObject("global");
        }
        if (obj != null) {
            return new Pair<>(obj.getString("fileId"), obj.getIntValue("color"));
        }

        return null;
    }

    /**
     * An absent string gives an empty object, and a parse failure resets the stored value to "{}".
     * Only getBackground assigns the result to the field; before that, setBackground and
     * clearBackground work on a fresh parse and store it back.
     */
    private JSONObject loadBackgroundInfo() {
        if (this.backgroundInfo != null) {
            return this.backgroundInfo;
        }

        JSONObject result = null;
        try {
            String jsonStr = cacheStore.getString("kCacheBackgroundInfo");
            result = JSON.parseObject(jsonStr);
        } catch (Exception e) {
            cacheStore.putString("kCacheBackgroundInfo", "{}");
        }
        if (result != null) {
            return result;
        }
        return new JSONObject();
    }

    public synchronized boolean setBackground(String sessionId, String fileId, int color) {
        JSONObject obj = new JSONObject();
        obj.put("fileId", fileId);
        obj.put("color", Integer.valueOf(color));

        JSONObject info = loadBackgroundInfo();
        // A null sessionId sets the default under "global".
        info.put(sessionId == null ? "global" : sessionId, obj);
        cacheStore.putString("kCacheBackgroundInfo", info.toJSONString());
        return true;
    }

    /**
     * Drops every per-session background but keeps the global one, then writes the object back.
     */
    public synchronized boolean clearBackground() {
        JSONObject info = loadBackgroundInfo();
        JSONObject global = info.getJSONObject("global");
        info.clear();
        if (global != null) {
            info.put("global", global);
        }
        cacheStore.putString("kCacheBackgroundInfo", info.toJSONString());
        return true;
    }

    /**
     * Posts the ids to the session list endpoint and parses each element with parseCommSession.
     * The callbacks return an empty list on failure or an empty body, never null, which
     * fetchSession and syncSessionInfo rely on.
     */
    public List<SessionInfo> fetchSessionsByIds(List<String> ids) {
        JSONObject req = new JSONObject();
        req.put("sessionIds", ids);

        JSONObject json = new JSONObject();
        json.put("req", req);

        return CipherHttpClient.post(YDURL.Session.List, json.toJSONString(), new DownloadCallback<List<SessionInfo>>() {
            @Override
            public List<SessionInfo> onSuccess(YDHttpResponse res) {
                if (res.getJsonBody() == null) {
                    return new ArrayList<>();
                }
                List<SessionInfo> list = parseCommSessions(res.getJsonBody());
                return new ArrayList<>(list);
            }

            @Override
            public List<SessionInfo> onFailure(YDHttpResponse res) {
                return new ArrayList<>();
            }
        });
    }

    /**
     * Sends {"req":{"sessionId","right"}}; a success is parsed with parseSessionInfo, and a
     * failure carries only the server's prompt.
     */
    public Pair<SessionInfo, String> updateRight(boolean isRca, String sessionId, int right) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("right", right);

        JSONObject json = new JSONObject();
        json.put("req", req);

        YDURL.EndpointUrl endpoint = isRca ? YDURL.RCA.SessionUpdate : YDURL.Session.UpdateRight;
        return CipherHttpClient.post(endpoint, json.toJSONString(), new DownloadCallback<Pair<SessionInfo, String>>() {
            @Override
            public Pair<SessionInfo, String> onSuccess(YDHttpResponse res) {
                return new Pair<SessionInfo, String>(parseSessionInfo(res.getJsonBody()), null);
            }

            @Override
            public Pair<SessionInfo, String> onFailure(YDHttpResponse res) {
                return new Pair<SessionInfo, String>(null, res.getPrompt());
            }
        });
    }

    public Pair<SessionInfo, String> updateAdmin(boolean isRca, String sessionId, long newIniitiator) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        // The RCA endpoint takes the new value under "owner", and the plain endpoint takes it
        // under "initiator".
        if (isRca) {
            req.put("owner", newIniitiator);
        } else {
            req.put("initiator", newIniitiator);
        }

        JSONObject json = new JSONObject();
        json.put("req", req);

        YDURL.EndpointUrl endpoint = isRca ? YDURL.RCA.SessionUpdate : YDURL.Session.UpdateAdmin;
        return CipherHttpClient.post(endpoint, json.toJSONString(), new DownloadCallback<Pair<SessionInfo, String>>() {
            @Override
            public Pair<SessionInfo, String> onSuccess(YDHttpResponse res) {
                return new Pair<SessionInfo, String>(parseSessionInfo(res.getJsonBody()), null);
            }

            @Override
            public Pair<SessionInfo, String> onFailure(YDHttpResponse res) {
                return new Pair<SessionInfo, String>(null, res.getPrompt());
            }
        });
    }

    /**
     * Unlike the update calls, the request is posted without a "req" wrapper. A success gives (0,
     * null), and a failure gives the JSON status code with the prompt.
     */
    public Pair<Integer, String> exitSession(boolean isRca, String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);

        YDURL.EndpointUrl endpoint = isRca ? YDURL.RCA.SessionExit : YDURL.Session.Exit;
        return CipherHttpClient.post(endpoint, req.toJSONString(), new DownloadCallback<Pair<Integer, String>>() {
            @Override
            public Pair<Integer, String> onSuccess(YDHttpResponse res) {
                return new Pair<Integer, String>(0, null);
            }

            @Override
            public Pair<Integer, String> onFailure(YDHttpResponse res) {
                return new Pair<Integer, String>(res.getJsonStatusCode(), res.getPrompt());
            }
        });
    }

    /**
     * Same request and result shape as exitSession, sent to the destroy endpoint instead.
     */
    public Pair<Integer, String> destroySession(boolean isRca, String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);

        YDURL.EndpointUrl endpoint = isRca ? YDURL.RCA.SessionDestroy : YDURL.Session.Destroy;
        return CipherHttpClient.post(endpoint, req.toJSONString(), new DownloadCallback<Pair<Integer, String>>() {
            @Override
            public Pair<Integer, String> onSuccess(YDHttpResponse res) {
                return new Pair<Integer, String>(0, null);
            }

            @Override
            public Pair<Integer, String> onFailure(YDHttpResponse res) {
                return new Pair<Integer, String>(res.getJsonStatusCode(), res.getPrompt());
            }
        });
    }
}
