/*
 * Stores chat messages, unsent temporary messages, local records and read receipts in a local
 * database, and wraps the server calls for message lists, message states, recall, events and
 * receipts. Local reads go through messageCache first, keyed by session and msgId. Cache misses
 * fall back to SQL queries, and those fill the cache again. saveMessages runs in one transaction:
 * it finds the row ids of messages already stored per session, updates those rows and inserts the
 * rest. Schema version 4 is reached by per-step migrations, and table-creation callbacks add
 * unique (sessionId, msgId) indexes. At-mention message ids persist as a JSON array in a
 * preference store and are mirrored in atMsgIdCache once a map has been saved.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.Cursor;

import im.xinda.youdu.analytics.YDAnalytics;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.LocalMessage;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Receipt;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.TempMessage;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.common.IOUtil;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlSelector;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.db.table.DbRow;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.model.AssistantModel;
import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.model.DownloadCallback;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.MemoryCache;
import im.xinda.youdu.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MessageDb extends LazyDbStorage {

    /**
     * Preference key under which the serialized at-mention list is stored in keyValueStore.
     */
    private final String atMsgIdListKey = "kCacheAtMsgIdList";
    /**
     * Keys are the sessionId, a colon, then the decimal msgId, so session "abc" with msgId
     * 42 is stored under "abc:42". The cache holds at most 10000 entries.
     */
    private final MemoryCache<String, MessageInfo> messageCache = new MemoryCache<String, MessageInfo>(10000);
    /**
     * Per session, first holds every at-mention msgId and second holds those that were replies.
     * Stays null until saveAtMsgIdCache or clearAtMsgIds assigns a map; until then each
     * getAtMsgIdCache call parses the stored JSON again.
     */
    private HashMap<String, Pair<List<Long>, List<Long>>> atMsgIdCache;
    /**
     * Taken from the context's file cache in the constructor; only the at-mention list is read
     * from and written to it here.
     */
    private PreferenceStore keyValueStore;

    protected MessageDb(DataManager messageContext, String dbName) {
        super(messageContext, dbName);
        keyValueStore = messageContext.getFileCache();
    }

    @Override
    protected DbManager.DbUpgradeListener getUpgradeCallback() {
        return MessageDb.migrationListener;
    }

    @Override
    protected DbManager.TableCallback getTableCallback() {
        return MessageDb.createListener;
    }

    /**
     * Raising this value makes migrationListener run one step for each version between the stored
     * one and this; steps exist for 1, 2 and 3.
     */
    @Override
    protected int getVersion() {
        return 4;
    }

    @Override
    protected String getDbName() {
        return "message.Db";
    }

    /**
     * Finds the two lowest msgIds of the session "assistant-10000" (ascending order, limit 2) and
     * rewrites their contents: the first becomes the welcome text and the second the guide text.
     * Fewer than two stored messages leaves everything as it was. Database errors are logged and
     * not rethrown, so the migration continues.
     */
    private static void seedAssistantMessages(DbManager db) {
        try {
            SqlSelector selector = SqlSelector
                    .from(MessageInfo.class)
                    .where("sessionId", "=", "assistant-10000")
                    .limit(2)
                    .offset(0)
                    .orderBy("msgId", false);

            List<MessageInfo> list = db.findAll(selector);
            if (list != null && list.size() >= 2) {
                MessageInfo info = list.get(0);
                info.setContent(AssistantModel.buildWelcomeContent());
                info = list.get(1);
                info.setContent(AssistantModel.buildGuideContent());
                db.saveOrUpdate(list);
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * Creates the messages table if needed, then a unique index on (sessionId, msgId). SQLite
     * rejects CREATE INDEX when the index name already exists or when duplicate pairs are stored;
     * either failure is logged and swallowed. With the index in place, a second insert of the same
     * pair fails. saveMessages catches that failure per message.
     */
    private static void createMessagesIndex(DbManager db) {
        try {
            db.createTableIfNotExist(MessageInfo.class);
            db.getDatabase().execSQL("CREATE UNIQUE INDEX messages_index ON messages (sessionId, msgId);");
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * Same pattern as createMessagesIndex, for receipt_info. It is reached only from
     * createListener, so only a receipt table created through the library gets this index.
     */
    private static void createReceiptIndex(DbManager db) {
        try {
            db.createTableIfNotExist(Receipt.class);
            db.getDatabase().execSQL("CREATE UNIQUE INDEX receipt_info_index ON receipt_info (sessionId, msgId);");
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * Adds sendTime to t_temp_msg. Rows already present get 0 through the NOT NULL DEFAULT clause,
     * which SQLite requires when adding a NOT NULL column to a filled table.
     */
    private static void addSendTimeColumn(DbManager db) {
        String sql = "ALTER TABLE 't_temp_msg' ADD 'sendTime' BIGINT NOT NULL DEFAULT 0";
        db.alterTable(TempMessage.class, sql);
    }

    private static void upgradeToV2(DbManager dbManager) {
        createMessagesIndex(dbManager);
    }

    private static void upgradeToV3(DbManager dbManager) {
        addSendTimeColumn(dbManager);
    }

    /**
     * Step i upgrades from version i to i + 1, so the loop runs every step from oldVersion up to
     * newVersion - 1. Example: old 1, new 4 seeds the assistant messages, then adds the messages
     * index, then adds the sendTime column. Old 3, new 4 runs only the column step. Steps without
     * a case are skipped.
     */
    protected static DbManager.DbUpgradeListener migrationListener = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
            for (int i = oldVersion; i < newVersion; i++) {
                switch (i) {
                    case 1:
                        seedAssistantMessages(db);
                        break;

                    case 2:
                        upgradeToV2(db);
                        break;
                    case 3:
                        upgradeToV3(db);
                        break;
                }
            }
        }
    };

    /**
     * When the library reports that it created the MessageInfo or Receipt table, adds that table's
     * unique index. A newly created messages table thus gets the same index that the version-2
     * step adds to an existing one.
     */
    protected static DbManager.TableCallback createListener = new DbManager.TableCallback() {

        @Override
        public void onTableCreated(DbManager db, Class<?> clazz) {
            if (clazz == MessageInfo.class) {
                createMessagesIndex(db);
            } else if (clazz == Receipt.class) {
                createReceiptIndex(db);
            }
        }
    };


    /**
     * Skips null and msgId <= 0. Temporary messages, which the temp queries select by negative
     * msgId, therefore never enter the cache. The key format must match the lookups in getMessage,
     * getMessagesByKeys and getMessageRange.
     */
    public void cacheMessage(MessageInfo info) {
        if (info != null && info.getMsgId() > 0) {
            synchronized (this.messageCache) {
                String key = info.getSessionId() + ":" + info.getMsgId();
                this.messageCache.put(key, info);
            }
        }
    }

    /**
     * Drops every cached entry, whatever sessionId is passed; the argument is not read.
     */
    protected void clearCache(String sessionId) {
        this.messageCache.clear();
    }

    /**
     * Writes nine columns with positional string arguments and leaves id to the table's key. A
     * (sessionId, msgId) pair that is already stored conflicts with the unique index and throws,
     * which the caller catches per message.
     */
    private void insertMessage(MessageInfo info) {
        String sql = "INSERT INTO messages(buin, sessionId, msgId, type, sender,             sendTime, content, msgState, offTime)             VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

        String[] args = new String[]{
                info.getBuin() + "",
                info.getSessionId(),
                info.getMsgId() + "",
                info.getType() + "",
                info.getSender() + "",
                info.getSendTime() + "",
                info.getContent(),
                info.getMsgState() + "",
                info.getOffTime() + ""};
        this.getDb().getDatabase().execSQL(sql, args);
    }

    /**
     * Returns sessionId -> list of (msgId, row id) for the messages already stored. Messages
     * without an id are grouped by session, and each session is looked up with one IN query.
     * Messages that already carry an id > 0 are added as they are, without a lookup. Example:
     * A(s1, 5, id 0), B(s1, 6, id 0), C(s1, 7, id 12), with msgId 5 stored at row 30, gives s1 ->
     * [(5, 30), (7, 12)]; B has no pair and will be inserted.
     */
    private HashMap<String, List<Pair<Long, Long>>> collectMsgIdPairs(List<MessageInfo> messages) {
        // 需要根据SessionId和msgId找到对应的msgRowId(也就是自增主键)
        HashMap<String, List<Long>> sessionIds = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() > 0) {
                // 已经有id的消息不需要再找id了
                continue;
            }

            String sessionId = messages.get(i).getSessionId();
            List<Long> msgIds = sessionIds.get(sessionId);
            if (msgIds == null) {
                msgIds = new ArrayList<>();
                sessionIds.put(sessionId, msgIds);
            }

            msgIds.add(messages.get(i).getMsgId());
        }

        HashMap<String, List<Pair<Long, Long>>> result = new HashMap<>();

        for (Map.Entry<String, List<Long>> entry : sessionIds.entrySet()) {

            List<Pair<Long, Long>> rows = this.queryMsgRowIds(entry.getKey(), entry.getValue());
            // queryMsgRowIds returns null when nothing matches or the query fails. The session is
            // then left out here and may be re-created by the loop below for messages that have
            // ids.
            if (rows == null) {
                continue;
            }

            result.put(entry.getKey(), rows);
        }

        for (MessageInfo info : messages) {
            if (info.getId() <= 0) {
                continue;
            }

            String sessionId = info.getSessionId();
            List<Pair<Long, Long>> sessionResults = result.get(sessionId);
            if (sessionResults == null) {
                sessionResults = new ArrayList<>();
                result.put(sessionId, sessionResults);
            }

            sessionResults.add(new Pair<>(info.getMsgId(), info.getId()));
        }
        return result;
    }

    /**
     * A null list counts as success. Per-row UPDATE and INSERT failures are only logged and do not
     * abort the transaction. False comes back only when the transaction itself throws a
     * DbException, for example from createTableIfNotExist.
     */
    protected boolean saveMessages(final List<MessageInfo> messages) {
        if (messages == null) {
            return true;
        }
        try {
            this.getDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {

                    List<MessageInfo> criticalList = new ArrayList<>();

                    // Ensures the table exists before collectMsgIdPairs queries it. Without it,
                    // queryMsgRowIds would find no table and every message would be treated as
                    // new.
                    getDb().createTableIfNotExist(MessageInfo.class);
                    HashMap<String, List<Pair<Long, Long>>> msgIdMaps = collectMsgIdPairs(messages);
                    for (int i = 0; i < messages.size(); i++) {
                        MessageInfo msg = messages.get(i);
                        JSONObject content = MessageHelper.parseMessageContent(msg);
                        int type = MessageHelper.getMsgType(content);
                        // All three conditions must hold: the sender equals the current account's
                        // gid, the parsed type is 21 and MessageHelper reports the content as
                        // re-editable.
                        if (msg.getSender() == AppSessionManager.getUserSession().getAccountInfo().getGid() && type == 21 && MessageHelper.isReeditable(content)) {
                            //标记撤回的消息为全员可双击重新编辑
                            msg.setRecallEditable();
                        }
                        // 已存在的消息直接更新, 否则插入
                        List<Pair<Long, Long>> sessionValues = msgIdMaps.get(msg.getSessionId());
                        // Linear scan of this session's pairs for the matching msgId. A message
                        // whose session or msgId has no pair stays null and goes to the insert
                        // path.
                        Pair<Long, Long> value = null;
                        if (sessionValues != null) {
                            for (Pair<Long, Long> tempValue : sessionValues) {
                                long tempMsgId = (long) tempValue.first;
                                if (tempMsgId == msg.getMsgId()) {
                                    value = tempValue;
                                    break;
                                }
                            }
                        }
                        if (value != null) {
                            // Copies the stored row id into the caller's object, so it refers to
                            // the existing row after the call.
                            msg.setId(((Long) value.second).longValue());
                            try {
                                // Only msgId, msgState and sendTime are rewritten; the stored
                                // content and the other columns keep their values for rows that
                                // already exist.
                                String sql = "UPDATE messages SET msgId = ?, msgState = ?, sendTime = ? WHERE id = ?";
                                String[] args = new String[]{
                                        msg.getMsgId() + "",
                                        msg.getMsgState() + "",
                                        msg.getSendTime() + "",
                                        msg.getId() + ""
                                };
                                getDb().getDatabase().execSQL(sql, args);
                            } catch (Exception e) {
                                LogUtils.error(e.toString());
                            }
                        } else {
                            criticalList.add(msg);
                        }
                    }
                    // The group store and the org-file store receive only the messages about to be
                    // inserted, and they do so before the inserts run, inside the same transaction
                    // callback.
                    getContext().getGroupStore().saveMessages(criticalList);
                    getContext().getOrgFileStore().saveMessageFiles(criticalList);
                    for (MessageInfo info : criticalList) {
                        try {
                            insertMessage(info);
                        } catch (Exception e) {
                            LogUtils.error(e.toString());
                        }
                    }
                }
            });
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
        return true;
    }


    /**
     * Builds one query with an OR of "sessionId=? AND msgId=?" per key, so two keys give
     * "sessionId=? AND msgId=? OR sessionId=? AND msgId=?" with args [s1, 5, s2, 9]. AND binds
     * tighter than OR in SQL, so each pair matches as a unit. Rows come back in database order,
     * not key order, and keys with no row are simply absent. Every row found is cached. A null or
     * empty key list returns null without querying.
     */
    public List<MessageInfo> queryMessagesByKeys(List<Pair<String, Long>> msgKeys) {
        if (msgKeys == null || msgKeys.size() == 0) {
            return null;
        }

        StringBuilder sql = new StringBuilder("SELECT * FROM messages WHERE ");
        Object[] args = new Object[msgKeys.size() * 2];
        for (int i = 0; i < msgKeys.size(); i++) {
            Pair<String, Long> key = msgKeys.get(i);

            args[i * 2] = key.first;
            args[i * 2 + 1] = key.second;

            if (i > 0) {
                sql.append(" OR ");
            }

            sql.append(" sessionId=? AND msgId=? ");
        }

        List<MessageInfo> infos = this.queryMessages(new SqlInfo(sql.toString(), args));
        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                cacheMessage(infos.get(i));
            }
        }

        return infos;
    }

    /**
     * Returns a list with the same length and order as msgKeys. Cache hits go straight into their
     * slots, misses are fetched in one batch and matched back by sessionId and msgId, and keys
     * found nowhere stay null. When every key hits the cache, queryMessagesByKeys gets an empty
     * list, returns null and the matching loop is skipped.
     */
    public List<MessageInfo> getMessagesByKeys(List<Pair<String, Long>> msgKeys) {
        if (msgKeys == null || msgKeys.size() == 0) {
            return null;
        }

        List<MessageInfo> result = new ArrayList<>();
        List<Pair<String, Long>> needQueryList = new ArrayList<>();
        for (Pair<String, Long> msgKey : msgKeys) {
            String sessionId = msgKey.first;
            long msgId = msgKey.second;
            String key = sessionId + ":" + msgId;
            MessageInfo cache = this.messageCache.get(key);
            result.add(cache);
            if (cache == null) {
                needQueryList.add(msgKey);
            }
        }

        List<MessageInfo> queryResult = queryMessagesByKeys(needQueryList);
        if (queryResult != null) {
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i) != null) {
                    continue;
                }

                for (int j = 0; j < queryResult.size(); j++) {
                    // msgKeys and result share indexes, so msgKeys.get(i) is the key of the empty
                    // slot i; the Long is unboxed for the == comparison.
                    if (queryResult.get(j).getSessionId().equals(msgKeys.get(i).first)
                            && queryResult.get(j).getMsgId() == msgKeys.get(i).second) {
                        result.set(i, queryResult.get(j));
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * On a cache miss the message is read from the database and cached. A message that is not
     * stored comes back null and is not cached, so every later call for it queries again.
     */
    public MessageInfo getMessage(String sessionId, long msgId) {
        String key = sessionId + ":" + msgId;
        MessageInfo result = this.messageCache.get(key);
        if (result == null) {
            result = this.queryMessage(sessionId, msgId);
            cacheMessage(result);
        }
        return result;
    }

    /**
     * Newest message with a msgId strictly below the given one (descending, limit 1), skipping
     * rows whose msgState is 7. The result is not cached.
     */
    public MessageInfo getLastMessageBefore(String sessionId, long msgId) {
        SqlSelector selector = SqlSelector.fromTable(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", "<", msgId)
                .and("msgState", "!=", 7)
                .orderBy("msgId", true)
                .limit(1)
                .offset(0);
        List<MessageInfo> list = this.queryMessages(selector.toSqlInfo());
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 从缓存中获取msgInfo, 缓存中没有的从数据库中加载
     *
     * @param sessionId session id
     * @param beginMsgId 开始id
     * @param endMsgId 结束id
     * @return MessageInfo数组
     */
    public MessageInfo[] getMessageRange(String sessionId, long beginMsgId, long endMsgId) {
        int rangeCount = (int) (endMsgId - beginMsgId + 1);
        MessageInfo[] result = new MessageInfo[rangeCount];
        List<Long> restMsgIds = new ArrayList<>();
        //如果msgId存在于缓存中就直接加载
        //没有的话就把对应的id放进db的查询
        for (long i = beginMsgId; i <= endMsgId; i += 1) {
            String key = sessionId + ":" + i;
            MessageInfo cached = this.messageCache.get(key);
            int index = (int) ((i) - beginMsgId);
            result[index] = cached;
            if (cached == null) {
                restMsgIds.add(i);
            }
        }
        if (restMsgIds.size() > 0) {
            List<MessageInfo> msgList;
            //根据要加载的消息条数选择查询方式
            if (restMsgIds.size() < 10) {
                SqlSelector selector = SqlSelector.fromTable(MessageInfo.class, "messages")
                        .where("sessionId", "=", sessionId)
                        .and("msgId", "in", restMsgIds)
                        .orderBy("msgId");
                msgList = this.queryMessages(selector.toSqlInfo());
            } else {
                SqlSelector selector = SqlSelector
                        .fromTable(MessageInfo.class, "messages")
                        .where("sessionId", "=", sessionId)
                        .and("msgId", ">=", beginMsgId)
                        .and("msgId", "<=", endMsgId)
                        .limit(rangeCount << 1)
                        .offset(0);
                msgList = this.queryMessages(selector.toSqlInfo());
            }
            if (msgList != null) {
                // 检查是否有重复的msgId，报错并且删除
                if (msgList.size() > rangeCount) {
                    LogUtils.error("getMessageInfo " + beginMsgId + "," + endMsgId + "," + msgList.size() + "," + sessionId);
                    removeDuplicateMsgIds(msgList);
                }

                //把所有加载到的消息放进集合
                for (int i = 0; i < msgList.size(); i++) {
                    long msgId = msgList.get(i).getMsgId();
                    long index = msgId - beginMsgId;
                    // Rows outside the requested range are not placed in the array but are still
                    // cached below.
                    if (index >= 0 && index < rangeCount) {
                        result[(int) index] = msgList.get(i);
                    }

                    this.cacheMessage(msgList.get(i));
                }
            }
        }
        return result;
    }

    //删除列表中msgId重复的消息
    private void removeDuplicateMsgIds(List<MessageInfo> objects) {
        HashSet<Long> checkMap = new HashSet<>();
        List<MessageInfo> toBeDeletedMessages = new ArrayList<>();
        for (int i = 0; i < objects.size(); ++i) {
            long id = objects.get(i).getMsgId();
            if (checkMap.contains(id)) {
                toBeDeletedMessages.add(objects.get(i));
                objects.remove(i);
                i -= 1;
                continue;
            }
            checkMap.add(id);
        }
        if (toBeDeletedMessages.size() > 0) {
            LogUtils.error("deleteSameMsgIdInfo size :" + toBeDeletedMessages.size());
            getContext().getMessageDBUpdateExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    try {
                        getDb().delete(toBeDeletedMessages);
                    } catch (DbException e) {
                        LogUtils.error(e.toString());
                    }
                }
            });
        }
    }

    /**
     * Rows with msgId strictly greater than the given one, in ascending order, at most limit of
     * them, each cached. No rows, a missing table or a query error all give null rather than an
     * empty list.
     */
    public List<MessageInfo> getMessagesAfter(String sessionId, long msgId, int limit) {
        SqlSelector selector = SqlSelector
                .fromTable(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", ">", msgId)
                .limit(limit)
                .offset(0)
                .orderBy("msgId", false);
        List<MessageInfo> result = this.queryMessages(selector.toSqlInfo());
        if (result == null || result.size() == 0) {
            return null;
        }
        for (int i = 0; i < result.size(); i++) {
            cacheMessage(result.get(i));
        }
        return result;
    }

    /**
     * The first stored message of the session from msgId on (msgId included), or null.
     */
    public MessageInfo getMessageAfter(String sessionId, long msgId) {
        // The strict ">" in getMessagesAfter is offset by passing msgId - 1; msgId 50 queries
        // msgId > 49, so 50 itself can be returned.
        List<MessageInfo> result = getMessagesAfter(sessionId, msgId - 1, 1);
        return result == null ? null : result.get(0);
    }

    /**
     * Rows with msgId up to and including the given one, newest first, at most limit of them. Rows
     * with negative msgIds are removed from the result and not cached, so the list can come back
     * shorter than limit, or even empty rather than null.
     */
    public List<MessageInfo> getMessagesBefore(String sessionId, long msgId, int limit) {
        SqlSelector selector = SqlSelector
                .fromTable(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", "<=", msgId)
                .limit(limit)
                .offset(0)
                .orderBy("msgId", true);
        List<MessageInfo> result = this.queryMessages(selector.toSqlInfo());
        if (result == null || result.size() == 0) {
            return null;
        }
        for (int i = 0; i < result.size(); i++) {
            MessageInfo messageInfo = result.get(i);
            if (messageInfo.getMsgId() < 0) {
                result.remove(i);
                i -= 1;
            } else {
                cacheMessage(result.get(i));
            }
        }
        return result;
    }

    /**
     * Returns null when the messages table does not exist, the cursor is null or any error occurs.
     * A query that finds no rows gives an empty list. Errors while reading rows are wrapped in
     * DbException, so they also end in null. The cursor is closed in finally whether or not
     * reading succeeds.
     */
    private List<MessageInfo> queryMessages(SqlInfo sqlInfo) {
        try {
            if (!this.getDb().tableExists("messages")) {
                return null;
            }
            Cursor cursor = this.getDb().execQuery(sqlInfo);
            if (cursor == null) {
                return null;
            }
            try {
                List<MessageInfo> result = new ArrayList<>();
                while (cursor.moveToNext()) {
                    result.add(MessageInfo.fromCursor(cursor));
                }
                return result;
            } catch (Throwable e) {
                throw new DbException(e);
            } finally {
                IOUtil.closeQuietly(cursor);
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
            return null;
        }
    }

    private List<MessageInfo> queryMessagesBySql(String sql) {
        return this.queryMessages(new SqlInfo(sql));
    }

    /**
     * Converts t_temp_msg rows into MessageInfo objects and sets each one's state to MSG_FAIL,
     * whatever state was stored. A missing table, no rows or an error gives null.
     */
    private List<MessageInfo> queryTempMessages(SqlInfo sqlInfo) {
        try {
            if (!this.getDb().tableExists("t_temp_msg")) {
                return null;
            }
            List<DbRow> rows = this.getDb().findDbRows(sqlInfo);
            if (rows == null || rows.size() == 0) {
                return null;
            }
            List<MessageInfo> result = new ArrayList<>();
            for (int i = 0; i < rows.size(); ++i) {
                MessageInfo messageInfo = MessageInfo.fromDbModel(rows.get(i));
                messageInfo.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
                result.add(messageInfo);
            }
            return result;
        } catch (DbException e) {
            LogUtils.error(e.toString());
            return null;
        }
    }

    /**
     * Maps each stored row to (requested msgId, row id), in row order. Integer.MAX_VALUE in effect
     * removes the row limit. Null is returned when the table is absent, nothing matches or the
     * query fails, and collectMsgIdPairs relies on that null to leave the session out.
     */
    private List<Pair<Long, Long>> queryMsgRowIds(String sessionId, List<Long> msgIds) {
        SqlSelector selector = SqlSelector
                .fromTable(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", "in", msgIds)
                .limit(Integer.MAX_VALUE)
                .offset(0);
        try {
            if (!this.getDb().tableExists(MessageInfo.class)) {
                return null;
            }
            List<DbRow> rows = this.getDb().findDbRows(selector.toSqlInfo());
            if (rows == null || rows.size() == 0) {
                return null;
            }
            List<Pair<Long, Long>> result = new ArrayList<>();
            for (DbRow row : rows) {
                for (long msgId : msgIds) {
                    if (row.getLong("msgId") == msgId) {
                        Pair<Long, Long> oneResult = new Pair<>(msgId, row.getLong("id"));
                        result.add(oneResult);
                        break;
                    }
                }
            }
            return result;
        } catch (DbException e) {
            LogUtils.error(e.toString());
            return null;
        }
    }

    /**
     * Reads one row straight from the database, without looking at or filling the cache.
     */
    private MessageInfo queryMessage(String sessionId, long msgId) {
        SqlSelector selector = SqlSelector
                .fromTable(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", "=", msgId)
                .limit(1)
                .offset(0);
        List<MessageInfo> result = this.queryMessages(selector.toSqlInfo());
        if (result == null || result.size() == 0) {
            return null;
        }
        return result.get(0);
    }

	/**
	 * For each session, returns the temp message with the most negative msgId. Rows with null
	 * content are deleted from t_temp_msg and dropped first. Example: session s with -1, -3 and -2
	 * maps to the -3 message. Only the five selected columns are filled, and the state is MSG_FAIL
	 * from queryTempMessages. A database error returns whatever the map holds at that point.
	 */
	public HashMap<String, MessageInfo> getTempMessageMap() {
		HashMap<String, MessageInfo> result = new HashMap<>();
		try {
			String sql = "select sessionId,sender,content,msgId,type from t_temp_msg where msgId < 0";
			List<MessageInfo> rows = this.queryTempMessages(new SqlInfo(sql));
			if (rows == null || rows.size() == 0) {
				return result;
			}
			// content为null的临时消息不合法, 直接删除
			for (int i = 0; i < rows.size(); ++i) {
                if (rows.get(i).getContent() == null) {
                    this.getDb().delete(TempMessage.class,
                            WhereBuilder.create("sessionId", "=", rows.get(i).getSessionId())
                                    .and("msgId", "=", rows.get(i).getMsgId()));
                    // Removing at i and stepping i back keeps the next row from being skipped.
                    rows.remove(i);
                    i -= 1;
                }
			}
			for (int i = 0; i < rows.size(); ++i) {
				MessageInfo minInfo = result.get(rows.get(i).getSessionId());
				if (minInfo == null || minInfo.getMsgId() > rows.get(i).getMsgId()) {
					result.put(rows.get(i).getSessionId(), rows.get(i));
				}
			}
			return result;
		} catch (DbException e) {
			LogUtils.error(e.toString());
			return result;
		}
	}

    /**
     * Temp row for this exact key, with its state forced to MSG_FAIL; null when absent.
     */
    public MessageInfo getTempMessage(String sessionId, long msgId) {
        SqlSelector selector = SqlSelector
                .from(TempMessage.class)
                .where("sessionId", "=", sessionId)
                .and("msgId", "=", msgId);
        List<MessageInfo> result = this.queryTempMessages(selector.toSqlInfo());
        if (result == null || result.size() == 0) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Temp messages of the session with msgId < 0, sorted by msgId descending, so -1 comes before
     * -2 and -3. Null when there are none.
     */
    public List<MessageInfo> getSortedTempMessages(String sessionId) {
        SqlSelector selector = SqlSelector
                .from(TempMessage.class)
                .where("sessionId", "=", sessionId)
                .and("msgId", "<", 0);
        List<MessageInfo> allTempMessages = this.queryTempMessages(selector.toSqlInfo());
        if (allTempMessages == null || allTempMessages.size() == 0) {
            return null;
        }
        Collections.sort(allTempMessages, new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                MessageInfo p1 = (MessageInfo) o;
                MessageInfo p2 = (MessageInfo) t1;
                // A negative result when p1 has the larger msgId puts larger ids first.
                return p1.getMsgId() > p2.getMsgId() ? -1 : ((p1.getMsgId() == p2.getMsgId()) ? 0 : 1);
            }
        });
        return allTempMessages;
    }

    /**
     * The same where clause deletes from messages and then from t_temp_msg. A failure in the first
     * delete skips the second. Entries in messageCache are not touched here.
     */
    public boolean deleteSessionMessages(String sessionId) {
        try {
            WhereBuilder sqlWhere = WhereBuilder.create("sessionId", "=", sessionId);
            getDb().delete(MessageInfo.class, sqlWhere);
            getDb().delete(TempMessage.class, sqlWhere);
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * Asks the server for the one-message range [msgId, msgId] instead of reading the local table.
     * Returns the first parsed message, or null when the server returns null or nothing.
     */
    public MessageInfo getMessageAt(String sessionId, long msgId) {
        List<MessageInfo> msgInfos = this.fetchMessagesFromServer(sessionId, msgId, msgId);
        if (msgInfos == null || msgInfos.size() == 0) {
            return null;
        }

        return msgInfos.get(0);
    }

    /**
     * Sends {"req": {"sessionId", "from", "to"}}. Success returns the parsed list, nothing here
     * stores it locally. A failure with error code 1007 returns null, and any other failure
     * returns an empty list, so callers can tell the two apart.
     */
    public List<MessageInfo> fetchMessagesFromServer(final String sessionId, long beginMsgId, long endMsgId) {
        JSONObject reqContent = new JSONObject();
        reqContent.put("sessionId", sessionId);
        reqContent.put("from", beginMsgId);
        reqContent.put("to", endMsgId);
        JSONObject json = new JSONObject();
        json.put("req", reqContent);

        return CipherHttpClient.post(YDURL.Message.List, json.toString(),
                new DownloadCallback<List<MessageInfo>>() {
                    @Override
                    public List<MessageInfo> onSuccess(final YDHttpResponse response) {
                        return parseMessageList(response.getJsonBody());
                    }

                    @Override
                    public List<MessageInfo> onFailure(final YDHttpResponse response) {
                        if (response.getErrorCode() == 1007) {
                            return null;
                        }
                        return new ArrayList<>();
                    }
                });
    }

    /**
     * Sets the stored message (and its cached copy) to MSG_DELETED, or back to MSG_SUCC when
     * removed is false. Returns false when the message is not stored or the write fails.
     */
    public boolean markMsgRemoved(String sessionId, long msgId, boolean removed) {
        // The message comes from getMessage, so a cached object is changed in place, and cached
        // readers see the new state. It keeps that state even if the UPDATE below fails.
        MessageInfo info = getMessage(sessionId, msgId);
        if (info == null) {
            return false;
        }
        info.setMsgState(removed ? MessageInfo.MsgState.MSG_DELETED.getValue() : MessageInfo.MsgState.MSG_SUCC.getValue());
        try {
            getDb().execNonQuery(new SqlInfo("UPDATE messages SET msgState = ? WHERE sessionId = ? AND msgId = ?",
                    info.getMsgState(), sessionId, msgId));
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * Posts the read position with keepReceipt set to true. The Boolean result of the call is not
     * used, and the caller gets no indication of success.
     */
    public void markRead(String sessionId, long msgId, long sendTime) {
        JSONObject reqContent = new JSONObject();
        reqContent.put("sessionId", sessionId);
        reqContent.put("time", sendTime);
        reqContent.put("msgId", msgId);
        reqContent.put("keepReceipt", true);

        JSONObject request = new JSONObject();
        request.put("req", reqContent);

        Boolean result = CipherHttpClient.post(YDURL.Message.ReadSet, request.toJSONString(),
                new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(final YDHttpResponse response) {
                        return true;
                    }

                    @Override
                    public Boolean onFailure(final YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * A missing "msgList" gives an empty list. Otherwise each element is parsed, and the whole
     * list goes to the message model's updateReadState before it is returned.
     */
    private List<MessageInfo> parseMessageList(final JSONObject jsonContext) {
        List<MessageInfo> messages = new ArrayList<>();
        JSONArray msgList = jsonContext.getJSONArray("msgList");
        if (msgList == null) {
            return messages;
        }
        for (int i = 0; i < msgList.size(); i += 1) {
            messages.add(parseMessage(msgList.getJSONObject(i)));
        }

        AppSessionManager.getUserSession().getMessageModel().updateReadState(messages);
        return messages;
    }

    /**
     * Returns null for an empty session list without sending a request; the list must not be null.
     * Success reads ack.msgs through parseMessages, which can hold null entries; failure gives
     * null.
     */
    public List<MessageInfo> fetchLastMessages(List<String> sessionIds) {
        if(sessionIds.size() == 0) {
            return null;
        }
        JSONArray array = new JSONArray();
        array.addAll(sessionIds);
        JSONObject req = new JSONObject();
        req.put("sessions", array);

        return CipherHttpClient.post(YDURL.Message.LastList, req.toJSONString(),
                new DownloadCallback<List<MessageInfo>>() {
                    @Override
                    public List<MessageInfo> onSuccess(final YDHttpResponse response) {
                        JSONArray array = response.getJsonBody().getJSONObject("ack").getJSONArray("msgs");
                        return parseMessages(array);
                    }

                    @Override
                    public List<MessageInfo> onFailure(final YDHttpResponse response) {
                        return null;
                    }
                });
    }

    /**
     * buin, sender and offTime are read only when present. sessionId, content, msgId and sendTime
     * are always read, and fastjson's getLong returns null for a missing key, so msgId and
     * sendTime must be present or the unboxing throws. A parsed "receipt" object sets msgAttr 1000
     * and attaches the receipt. Every message parsed here gets the MSG_SUCC state.
     */
    public MessageInfo parseMessage(JSONObject json) {
        MessageInfo info = new MessageInfo();
        try {
            if (json.containsKey("buin"))
                info.setBuin(json.getInteger("buin").intValue());
            info.setSessionId(json.getString("sessionId"));
            if (json.containsKey("sender"))
                info.setSender(json.getLong("sender").longValue());
            info.setContent(MessageHelper.convertContent(json.getString("content")));
            info.setMsgId(json.getLong("msgId").longValue());
            info.setSendTime(json.getLong("sendTime").longValue());
            if (json.containsKey("offTime"))
                info.setOffTime(json.getInteger("offTime").intValue());
            info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
            JSONObject receiptJson = json.getJSONObject("receipt");
            if (receiptJson != null) {
                info.setMsgAttr(1000);
                info.setReceipt(receiptJson);
            }
        } catch (JSONException e) {
            LogUtils.error(e.toString());
        }
        return info;
    }

    /**
     * A null array gives an empty list. A JSONException for one element adds null in its place, so
     * positions still line up with the input array.
     */
    public List<MessageInfo> parseMessages(JSONArray json) {
        List<MessageInfo> messages = new ArrayList<>();
        if (json == null) {
            return messages;
        }
        for (int i = 0; i < json.size(); i++) {
            try {
                MessageInfo info = parseMessage(json.getJSONObject(i));
                messages.add(info);
            } catch (JSONException e) {
                LogUtils.error(e.toString());
                messages.add(null);
            }
        }
        return messages;
    }

    // 查询本地区间内未删除消息的最大msgId
    public synchronized long getMaxMsgId(String sessionId, long from, long to) {
        String selectSql = "select max(msgId) as msgId from messages where sessionId = ?"
                + " and msgId > " + from
                + " and msgId <= " + to
                + " and msgState <> " + MessageInfo.MsgState.MSG_DELETED.getValue();
        long result = -1;
        try {
            DbRow row = this.getDb().findDbModelFirst(new SqlInfo(selectSql, new Object[]{sessionId}));
            try {
                result = row.getLong("msgId");
            } catch (Exception e) {
            }
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }
        return result;
    }

    /**
     * Gives the msgId for a new temp message: the smallest stored temp msgId minus one, counting
     * all of the session's rows. Example: a minimum of -3 gives -4, and a minimum of 0 gives -1. A
     * positive minimum, an unreadable value or an error gives -1. The table is created first so
     * the query does not fail on a fresh database.
     */
    public long getMinTempMsgId(String sessionId) {
        String selectSql = "select min(msgId) as msgId from t_temp_msg where sessionId = ?";
        long result;

        try {
            this.getDb().createTableIfNotExist(TempMessage.class);
            DbRow row = this.getDb().findDbModelFirst(new SqlInfo(selectSql, new Object[]{sessionId}));
            try {
                result = row.getLong("msgId");
            } catch (Exception e) {
                return -1;
            }
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return -1;
        }

        if (result > 0) {
            return -1;
        }
        return result - 1;
    }

    /**
     * Sends {"msg": {"sessionId", "msgId"}}. The result is true only when the response's "state"
     * equals 1; a failure gives false.
     */
    public boolean fetchMessageState(String sessionId, long msgId) {
        JSONObject contentJson = new JSONObject();
        contentJson.put("sessionId", sessionId);
        contentJson.put("msgId", msgId);

        JSONObject requestJson = new JSONObject();
        requestJson.put("msg", contentJson);

        return CipherHttpClient.post(YDURL.Message.State.Single,
                requestJson.toJSONString(), new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(final YDHttpResponse response) {
                        JSONObject result = response.getJsonBody();
                        return result.getIntValue("state") == 1;
                    }

                    @Override
                    public Boolean onFailure(final YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * One Boolean per element of the response's "state" array, in response order, each true when
     * that element's state is 1. A null body or a failure gives an empty list.
     */
    public List<Boolean> fetchMessageStates(String sessionId, List<Long> msgIds) {
        JSONObject contentJson = new JSONObject();
        contentJson.put("sessionId", sessionId);
        JSONArray msgIdArray = new JSONArray();
        msgIdArray.addAll(msgIds);
        contentJson.put("msgId", msgIdArray);

        JSONObject requestJson = new JSONObject();
        requestJson.put("msg", contentJson);

        return CipherHttpClient.post(YDURL.Message.State.Multi,
                requestJson.toJSONString(), new DownloadCallback<List<Boolean>>() {
                    @Override
                    public List<Boolean> onSuccess(final YDHttpResponse response) {
                        if (response.getJsonBody() == null) {
                            return new ArrayList<>();
                        }
                        List<Boolean> result = new ArrayList<>();
                        JSONArray resultArray = response.getJsonBody().getJSONArray("state");
                        for (int i = 0; i < resultArray.size(); i += 1) {
                            JSONObject item = resultArray.getJSONObject(i);
                            int state = item.getIntValue("state");
                            result.add(state == 1);
                        }
                        return result;
                    }

                    @Override
                    public List<Boolean> onFailure(final YDHttpResponse response) {
                        return new ArrayList<>();
                    }
                });
    }

    /**
     * Sends the whole id list with state 1 or 0 under "msgState". Success needs a body whose
     * status.code is 0; a null body or a failure gives false.
     */
    public boolean setMessageStates(String sessionId, List<Long> msgIds, boolean state) {
        JSONObject contentJson = new JSONObject();
        contentJson.put("sessionId", sessionId);
        JSONArray msgIdArray = new JSONArray();
        msgIdArray.addAll(msgIds);
        contentJson.put("msgId", msgIdArray);
        contentJson.put("state", state ? 1 : 0);

        JSONObject requestJson = new JSONObject();
        requestJson.put("msgState", contentJson);

        return CipherHttpClient.post(YDURL.Message.State.Set,
                requestJson.toJSONString(), new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(final YDHttpResponse response) {
                        JSONObject result = response.getJsonBody();
                        if (result == null)
                            return false;
                        result = response.getJsonBody().getJSONObject("status");
                        return result.getIntValue("code") == 0;
                    }

                    @Override
                    public Boolean onFailure(final YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * Returns the saved map when there is one. Otherwise parses the stored form, for example
     * [{"sessionId":"s1","msgId":[5,8],"reply":[8]}], into s1 -> ([5, 8], [8]). getString on an
     * array field yields its JSON text, which is parsed again into Longs. Any exception overwrites
     * the stored value with "[]" and returns the entries parsed so far. The parsed map is not
     * assigned to atMsgIdCache.
     */
    public HashMap<String, Pair<List<Long>, List<Long>>> getAtMsgIdCache() {
        if (this.atMsgIdCache != null) {
            return this.atMsgIdCache;
        }

        HashMap<String, Pair<List<Long>, List<Long>>> result = new HashMap<>();
        try {
            JSONArray array = JSON.parseArray(keyValueStore.getString(this.atMsgIdListKey));
            for (int i = 0; i < array.size(); ++i) {
                JSONObject json = array.getJSONObject(i);
                String sessionId = json.getString("sessionId");
                List<Long> msgIds = JSON.parseArray(json.getString("msgId"), Long.class);
                List<Long> replayIds = JSON.parseArray(json.getString("reply"), Long.class);
                Pair<List<Long>, List<Long>> value = new Pair<>(msgIds, replayIds);
                result.put(sessionId, value);
            }
        } catch (Exception ex) {
            keyValueStore.putString(atMsgIdListKey, "[]");
        }
        return result;
    }

    /**
     * List.toString gives text such as "[5, 8]", which is valid JSON array text, so it is parsed
     * straight into a JSONArray; null lists become []. A parse failure returns null, and
     * toJsonArray then skips that session.
     */
    private JSONObject buildAtMsgJson(String sessionId, List<Long> atMsgIds, List<Long> replyAtMsgIds) {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("sessionId", sessionId);
            String atString = atMsgIds == null ? "[]" : atMsgIds.toString();
            json.put("msgId", JSON.parseArray(atString));
            String replyAtString = replyAtMsgIds == null ? "[]" : replyAtMsgIds.toString();
            json.put("reply", JSON.parseArray(replyAtString));
        } catch (JSONException e) {
            LogUtils.error(e.toString());
            return null;
        }
        return json;
    }

    /**
     * Plain ids are added with isReply false and reply ids with true, then the map is persisted
     * once. Both lists must not be null.
     */
    public void addAtMsgIds(String sessionId, List<Long> atMsgIds, List<Long> replyAtMsgIds) {
        HashMap<String, Pair<List<Long>, List<Long>>> cache = getAtMsgIdCache();
        for (int i = 0; i < atMsgIds.size(); i += 1) {
            addAtMsgId(cache, sessionId, atMsgIds.get(i), false);
        }
        for (int i = 0; i < replyAtMsgIds.size(); i += 1) {
            addAtMsgId(cache, sessionId, replyAtMsgIds.get(i), true);
        }
        saveAtMsgIdCache(cache);
    }

    /**
     * Stores the map in the field first, so later getAtMsgIdCache calls return this same instance
     * instead of parsing again.
     */
    public void saveAtMsgIdCache(HashMap<String, Pair<List<Long>, List<Long>>> cache) {
        this.atMsgIdCache = cache;
        JSONArray array = toJsonArray(cache);
        keyValueStore.putString(atMsgIdListKey, array.toString());
    }

    /**
     * Every id goes into pair.first; reply ids also go into pair.second, so first always contains
     * second. Example: adding 8 as a reply to an empty session gives ([8], [8]). Pair fields are
     * final, so a null list is replaced by putting a new Pair. contains checks keep each list free
     * of duplicates.
     */
    public void addAtMsgId(HashMap<String, Pair<List<Long>, List<Long>>> cache, String sessionId, Long msgId, boolean isReply) {
        Pair<List<Long>, List<Long>> pair = cache.get(sessionId);
        if (pair == null) {
            pair = new Pair<>(new ArrayList<Long>(), new ArrayList<Long>());
            cache.put(sessionId, pair);
        }
        List<Long> msgIds = pair.first;
        if (msgIds == null) {
            msgIds = new ArrayList<>();
            pair = new Pair<>(msgIds, pair.second);
            cache.put(sessionId, pair);
        }
        if (!msgIds.contains(msgId)) {
            msgIds.add(msgId);
        }
        if (isReply) {
            List<Long> replyids = pair.second;
            if (replyids == null) {
                replyids = new ArrayList<>();
                cache.put(sessionId, new Pair<>(pair.first, replyids));
            }
            if (!replyids.contains(msgId)) {
                replyids.add(msgId);
            }
        }
    }

    /**
     * Sessions with a null value, or whose JSON could not be built, are left out of the array.
     */
    private JSONArray toJsonArray(HashMap<String, Pair<List<Long>, List<Long>>> cache) {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Pair<List<Long>, List<Long>>> entry : cache.entrySet()) {
            String sessionId = entry.getKey();
            if (entry.getValue() != null) {
                Pair<List<Long>, List<Long>> pair = entry.getValue();
                JSONObject json = buildAtMsgJson(sessionId, pair.first, pair.second);
                if (json != null) {
                    array.add(json);
                }
            }
        }
        return array;
    }

    /**
     * rca chooses between the two recall endpoints. Success records a REVOCATION analytics event
     * with the session's member count and returns 0. On failure, a status-code error returns the
     * server error code, an HTTP 404 returns 404, and anything else returns -1.
     */
    public Integer recallMessage(boolean rca, String sessionId, long msgId) {

        JSONObject contentJson = new JSONObject();
        contentJson.put("sessionId", sessionId);
        contentJson.put("msgId", msgId);

        JSONObject requestJson = new JSONObject();
        requestJson.put("req", contentJson);

        return CipherHttpClient.post(rca ? YDURL.RCA.MessageRecall : YDURL.Message.RevocationMessage, requestJson.toJSONString(), new DownloadCallback<Integer>() {
            @Override
            public Integer onSuccess(YDHttpResponse response) {
                String eventId = YDAnalytics.getInstance().newTraceId();
                // The session is looked up through the model manager to get the member count for
                // the analytics event.
                SessionInfo sessionInfo = AppRuntime.instance.getModelManager().getSessionModel().findSession(sessionId);
                YDAnalytics.EventContentType type = YDAnalytics.EventContentType.REVOCATION;
                YDAnalytics.MsgEventInfo info = new YDAnalytics.MsgEventInfo();
                info.setErr_co(0);
                info.setIs_success(true);
                info.setNumber(sessionInfo.getMemberCount());
                info.setSubtype("");
                info.setEventType(YDAnalytics.EventType.MESSAGE);
                info.setContentType(type);
                YDAnalytics.getInstance().track(eventId, info);
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse response) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorMessage())) {
                    return response.getErrorCode();
                }
                if (response.getStatusCode() == 404) {
                    return 404;
                }
                return -1;
            }
        });
    }

    /**
     * Returns the response's "events" array, or null on failure.
     */
    public JSONArray fetchEvents() {
        return CipherHttpClient.postJson(YDURL.Message.EventGet, new DownloadCallback<JSONArray>() {
            @Override
            public JSONArray onSuccess(YDHttpResponse response) {
                JSONArray events = response.getJsonBody().getJSONArray("events");
                return events;
            }

            @Override
            public JSONArray onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * An id of 0 returns false without sending a request.
     */
    public boolean readEvent(long eventId) {
        if (eventId == 0) {
            return false;
        }
        JSONObject json = new JSONObject();
        json.put("id", eventId);

        return CipherHttpClient.post(YDURL.Message.EventRead, json.toJSONString(), new DownloadCallback<Boolean>() {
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
     * Removes the session's entry and rewrites the stored JSON only when the session is present;
     * otherwise nothing is written.
     */
    public void clearAtMsgIds(String sessionId) {
        HashMap<String, Pair<List<Long>, List<Long>>> cache = getAtMsgIdCache();
        if (cache.containsKey(sessionId)) {
            cache.remove(sessionId);
            this.atMsgIdCache = cache;
            JSONArray array = toJsonArray(cache);
            keyValueStore.putString(this.atMsgIdListKey, array.toString());
        }
    }

    /**
     * Converts to a TempMessage, saves or updates it, and copies the resulting row id back into
     * info so later calls can refer to the same row.
     */
    public boolean saveTempMessage(MessageInfo info) {
        try {
            TempMessage tempMsg = MessageHelper.toTempMessage(info);
            getDb().saveOrUpdate(tempMsg);
            info.setId(tempMsg.getId());
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * The delete runs later on the message update executor, so this returns before the row is
     * gone. Failures are only logged.
     */
    public void deleteTempMessage(final String sessionId, final long msgId) {
        this.getContext().getMessageDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                try {
                    getDb().delete(TempMessage.class,
                            WhereBuilder.create("sessionId", "=", sessionId)
                                    .and("msgId", "=", msgId));
                } catch (DbException e) {
                    LogUtils.logThrowable(e);
                }
            }
        });
    }

    /**
     * Same lookup as getTempMessage, but with the query limited to one row.
     */
    public MessageInfo getFirstTempMessage(String sessionId, long msgId) {
        SqlSelector selector = SqlSelector
                .from(TempMessage.class)
                .where("sessionId", "=", sessionId)
                .and("msgId", "=", msgId)
                .limit(1)
                .offset(0);
        List<MessageInfo> result = this.queryTempMessages(selector.toSqlInfo());
        if (result == null || result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    /**
     * A null record counts as success with nothing written.
     */
    public boolean saveRecord(LocalMessage record) {
        if (record == null) {
            return true;
        }
        try {
            this.getDb().saveOrUpdate(record);
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * The row key is derived from the session and the client-side msgId by LocalMessage.buildId,
     * so the same pair must have been used when the record was saved.
     */
    public boolean deleteRecord(String sessionId, long clientMsgId) {
        try {
            getDb().delete(LocalMessage.class,
                    WhereBuilder.create("id", "=", LocalMessage.buildId(sessionId, clientMsgId)));
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * Produces {"text":[],"msgType":20} as the stored JSON text.
     */
    public static String emptyMessageContent() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        json.put("text", array);
        json.put("msgType", 20);
        return json.toJSONString();
    }

    /**
     * Reads the row directly, replaces its content with emptyMessageContent, saves it and caches
     * the new object in place of any earlier cached copy. Null when the message is not stored or
     * the save fails.
     */
    public MessageInfo retryMessage(String sessionId, long msgId) {
        MessageInfo info = queryMessage(sessionId, msgId);
        if (info == null) {
            return null;
        }
        info.setContent(emptyMessageContent());
        try {
            this.getDb().saveOrUpdate(info);
            cacheMessage(info);
            return info;
        } catch (Exception e) {
            LogUtils.error(e.toString());
            return null;
        }
    }

    /**
     * A null or empty list succeeds without work. Otherwise every receipt is written in one
     * transaction, and any exception gives false.
     */
    boolean saveReceipts(final List<Receipt> receipts) {
        if (receipts != null && receipts.size() > 0) {
            try {
                this.getDb().runInTransaction(new DbManager.DbTransaction() {
                    @Override
                    public void run() throws DbException {
                        saveReceiptList(receipts);
                    }
                });
            } catch (Exception e) {
                LogUtils.logThrowable(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Only messages marked as receipt messages that carry a receipt object convert; readState
     * stores that object's JSON text.
     */
    public Receipt toReceipt(MessageInfo messageInfo) {
        if (messageInfo == null) {
            return null;
        }
        if (messageInfo.isReceiptMsg() && messageInfo.getReceipt() != null) {
            Receipt receipt = new Receipt();
            receipt.setReadState(messageInfo.getReceipt().toJSONString());
            receipt.setSessionId(messageInfo.getSessionId());
            receipt.setMsgId(messageInfo.getMsgId());
            return receipt;
        } else {
            return null;
        }
    }

    /**
     * The list is created only when a first receipt is found, so an empty input or one without
     * receipts returns null.
     */
    public List<Receipt> toReceipts(List<MessageInfo> messageInfos) {
        if (messageInfos == null || messageInfos.size() == 0) {
            return null;
        }
        List<Receipt> result = null;
        for (MessageInfo info : messageInfos) {
            Receipt receipt = toReceipt(info);
            if (receipt != null) {
                if (result == null)
                    result = new ArrayList<>();
                result.add(receipt);
            }
        }
        return result;
    }

    /**
     * Receipts of the session whose msgId is in the list; errors are logged and give null.
     */
    public List<Receipt> queryReceipts(String sessionId, List<Long> msgIds) {
        try {
            SqlSelector selector = SqlSelector.from(Receipt.class).where("sessionId", "=", sessionId)
                    .and("msgId", "in", msgIds);
            return this.getDb().findAll(selector);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            return null;
        }
    }

    /**
     * First matching receipt, or null when none exists or the query fails.
     */
    public Receipt queryReceipt(String sessionId, long msgId) {
        try {
            SqlSelector selector = SqlSelector.from(Receipt.class).where("sessionId", "=", sessionId)
                    .and("msgId", "=", msgId);
            List<Receipt> receipts = this.getDb().findAll(selector);
            if (receipts != null && receipts.size() > 0) {
                return receipts.get(0);
            }
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
        return null;
    }

    /**
     * A receipt without an id takes the id of the stored receipt for the same session and msgId,
     * so replace writes to that existing row.
     */
    private void saveReceiptList(List<Receipt> receipts) throws DbException {
        if (receipts == null) {
            return;
        }
        this.getDb().createTableIfNotExist(Receipt.class);
        for (Receipt receipt : receipts) {
            if (receipt.getId() == 0) {
                Receipt cached = queryReceipt(receipt.getSessionId(), receipt.getMsgId());
                if (cached != null) {
                    receipt.setId(cached.getId());
                }
            }
            this.getDb().replace(receipt);
        }
    }

    /**
     * readState is a JSON object keyed by user id text. Each listed user is set to true on the
     * stored state or on a new receipt. Example: {"101":true} merged with users [102, 101] gives
     * {"101":true,"102":true}. Empty users, a null session or msgId 0 give null. The result is not
     * saved here.
     */
    private Receipt mergeReceipt(String sessionId, long msgId, JSONArray users) {
        if (users == null || users.size() == 0 || sessionId == null || msgId == 0) {
            return null;
        }
        Receipt existing = queryReceipt(sessionId, msgId);
        if (existing == null) {
            existing = new Receipt();
            existing.setSessionId(sessionId);
            existing.setMsgId(msgId);
        }
        JSONObject json = JSON.parseObject(existing.getReadState());
        if (json == null) {
            json = new JSONObject();
        }
        for (int i = 0; i < users.size(); i += 1) {
            json.put("" + users.getLongValue(i), true);
        }
        existing.setReadState(json.toJSONString());
        return existing;
    }

    /**
     * Merges the server's "read" user list into the local receipt and returns it without saving. A
     * null body, or a missing or empty "read" array, gives null.
     */
    public Receipt fetchReceiptStatus(final String sessionId, final long msgId) {
        JSONObject requestJson = new JSONObject();
        requestJson.put("sessionId", sessionId);
        requestJson.put("msgId", msgId);

        return CipherHttpClient.post(YDURL.Message.ReceiptStatus, requestJson.toJSONString(),
                new DownloadCallback<Receipt>() {
                    @Override
                    public Receipt onSuccess(final YDHttpResponse response) {
                        if (response.getJsonBody() != null) {
                            JSONArray read = response.getJsonBody().getJSONArray("read");
                            return mergeReceipt(sessionId, msgId, read);
                        }
                        return null;
                    }

                    @Override
                    public Receipt onFailure(final YDHttpResponse response) {
                        return null;
                    }
                });
    }

    /**
     * Posts the caller-built JSON text as is. True on success, false on failure.
     */
    public boolean markReceiptsRead(String content) {
        return CipherHttpClient.post(YDURL.Message.ReceiptMultiSet, content,
                new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(final YDHttpResponse response) {
                        return true;
                    }

                    @Override
                    public Boolean onFailure(final YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * Sends the caller's version. Success returns the server's new version with the merged
     * receipts; items whose read list is empty or whose msgId is 0 are dropped. Nothing is saved
     * here, and a null body or a failure gives null.
     */
    public Pair<Long, List<Receipt>> fetchReceiptUpdates(long version) {
        JSONObject requestJson = new JSONObject();
        requestJson.put("version", version);

        return CipherHttpClient.post(YDURL.Message.ReceiptNew, requestJson.toJSONString(),
                new DownloadCallback<Pair<Long, List<Receipt>>>() {
                    @Override
                    public Pair<Long, List<Receipt>> onSuccess(final YDHttpResponse response) {
                        if (response.getJsonBody() != null) {
                            long version = response.getJsonBody().getLongValue("version");
                            JSONArray list = response.getJsonBody().getJSONArray("list");
                            List<Receipt> receipts = new ArrayList<>();
                            if (list != null) {
                                for (int i = 0; i < list.size(); i += 1) {
                                    JSONObject item = list.getJSONObject(i);
                                    Receipt receipt = mergeReceipt(item.getString("sessionId"),
                                            item.getLongValue("msgId"), item.getJSONArray("read"));
                                    if (receipt != null) {
                                        receipts.add(receipt);
                                    }
                                }
                            }
                            return new Pair<>(version, receipts);
                        }
                        return null;
                    }

                    @Override
                    public Pair<Long, List<Receipt>> onFailure(final YDHttpResponse response) {
                        return null;
                    }
                });
    }
}
