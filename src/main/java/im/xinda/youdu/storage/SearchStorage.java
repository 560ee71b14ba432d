/*
 * Keeps a searchable index of chat messages in search.db. saveMessages turns each MessageInfo into
 * a MessageIndex row holding the session, message id, sender, send time and a plain-text key built
 * by extractSearchText. A row is stored only when no row with the same session and message id
 * exists. The query methods page through rows by LIKE matching on the key, newest first, or by a
 * nonzero collectTime that updateTime sets. The msgindex table and its unique (sessionId, msgId)
 * index come from the two static callbacks handed to the base class, either when the table is
 * created or when upgrading from version 1.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.database.SQLiteDatabase;

import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlSelector;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.AppResources.StringRes;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.EmojiUtil;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchStorage extends LazyDbStorage {
    /**
     * Fires whenever the database layer creates a table, but acts only for MessageIndex, so a
     * fresh database gets the unique index along with the table.
     */
    public static DbManager.TableCallback tableCallback = new DbManager.TableCallback() {
        @Override
        public void onTableCreated(DbManager db, Class<?> table) {
            if (table == MessageIndex.class) {
                createMsgIndexTable(db);
            }
        }
    };
    public static DbManager.DbUpgradeListener upgradeCallback = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
            // Runs one step per version from oldVersion up to newVersion minus one. For example,
            // opening a version 1 database at version 2 runs case 1 once, which creates msgindex
            // and its index. Version steps without a case do nothing.
            for (int version = oldVersion; version < newVersion; version++) {
                switch (version) {
                    case 1: {
                        upgradeTables(db);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    protected SearchStorage(DataManager manager, String path) {
        super(manager, path);
    }

    @Override
    protected DbManager.DbUpgradeListener getUpgradeCallback() {
        return upgradeCallback;
    }

    @Override
    protected DbManager.TableCallback getTableCallback() {
        return tableCallback;
    }

    private static void upgradeTables(DbManager db) {
        createMsgIndexTable(db);
    }

    /**
     * Any failure here is only logged, including a second CREATE UNIQUE INDEX on an index that
     * already exists (the statement has no IF NOT EXISTS), so either callback can call this
     * without aborting the open or upgrade.
     */
    private static void createMsgIndexTable(DbManager db) {
        try {
            db.createTableIfNotExist(MessageIndex.class);
            db.getDatabase().execSQL("CREATE UNIQUE INDEX msgindex_index ON msgindex (sessionId, msgId);"); //unique index on (sessionId, msgId)
        } catch(Exception e) {
            LogUtils.error(e.toString());
        }
    }

    @Override
    protected String getDbName() {
        return "search.db";
    }

    /**
     * Raising this number needs a matching case in upgradeCallback, or the new version step
     * changes nothing.
     */
    @Override
    protected int getVersion() {
        return 2;
    }

    /**
     * Parses the stored message content to JSON and reduces it to the plain text used as the
     * LIKE-searchable key.
     */
    private String buildSearchText(final MessageInfo msg) {
        final JSONObject msgJsonObj = MessageHelper.parseMessageContent(msg);
        final String searchText = extractSearchText(msgJsonObj);
        return searchText;
    }

    /**
     * save message indexes into the search database
     * @param msgList the messages to index
     */
    public void saveMessages(List<MessageInfo> msgList) {
        // A null list does nothing. Entries that toIndexEntity rejects are dropped, and the rest
        // are written together in one transaction.
        if (msgList == null) {
            return;
        }
        List<MessageIndex> toInsertIndexes = new ArrayList<>();

        for (final MessageInfo msg : msgList) {
            final MessageIndex msgIndex = toIndexEntity(msg);
            if (msgIndex != null) {
                toInsertIndexes.add(msgIndex);
            }
        }

        insertIfAbsent(toInsertIndexes);
    }

    /**
     * Returns null for a null message or a negative id, and saveMessages drops those. A blank key
     * is still returned here and is filtered later in insertIfAbsent.
     */
    private MessageIndex toIndexEntity(MessageInfo msg) {
        if (msg == null) {
            return null;
        }
        if (msg.getMsgId() < 0) {
            return null;
        }

        final long nCurMsgId = msg.getMsgId();
        final String sessionId = msg.getSessionId();
        final String searchtext = buildSearchText(msg);

        MessageIndex msgIndex = new MessageIndex();
        msgIndex.setSessionId(sessionId);
        msgIndex.setMsgId(nCurMsgId);
        msgIndex.setSender(msg.getSender());
        msgIndex.setTime(msg.getSendTime());
        msgIndex.setKey(searchtext);

        return msgIndex;
    }


    /**
     * Returns true whenever the delete does not throw, even when no row matched the session.
     */
    public boolean deleteBySession(String sessionId) {
        try {
            getDb().delete(MessageIndex.class,
                    WhereBuilder.create("sessionId", "=", sessionId));
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * Deletes each id in one transaction. A missing table returns true without deleting anything,
     * and an empty id list also returns true.
     */
    public boolean deleteMessages(final String sessionId, final ArrayList<Long> msgIds) {
        try {
            getDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {

                    if (!getDb().tableExists(MessageIndex.class)) {
                        return;
                    }

                    for (Long msgId : msgIds) {
                         // The session id is quoted through escapeSqlLiteral, so a session id a'b
                         // is written as 'a''b'. msgId is a number concatenated directly.
                         getDb().execNonQuery("DELETE FROM msgindex WHERE sessionId = '" + escapeSqlLiteral(sessionId) + "' AND msgId = " + msgId);
                    }
                }
            });
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }

        return false;
    }

    // doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Blank-key entries are skipped, and each remaining entry is saved only when findMessage finds
     * no row with its sessionId and msgId, so indexing the same message twice leaves one row.
     */
    private void insertIfAbsent(final List<MessageIndex> indexes) {

        if (indexes == null || indexes.size() == 0) {
            return;
        }

        try {
            getDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    // Creates the table inside the same transaction before any lookup, so the
                    // first save works even if no callback has created msgindex yet.
                    getDb().createTableIfNotExist(MessageIndex.class);
                    for (int i = 0; i < indexes.size(); i++) {
                        MessageIndex index = indexes.get(i);
                        if (index.getKey() != null && !AppUtils.isBlank(index.getKey())) {
                            // findMessage returns null on a lookup error too, so a failed lookup
                            // also leads to a save attempt.
                            MessageIndex tmp = findMessage(index.getSessionId(), index.getMsgId());
                            if (tmp == null) {
                                // not exists, add it
                                getDb().save(index);
                            }
                        }
                    }
                }
            });
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }
    }

    /**
     * Only messages already indexed get a collect time. The collected queries treat any nonzero
     * collectTime as collected, so passing 0 takes the message out of their results.
     */
    protected void updateTime(String sessionId, long nMsgId, long time) {

        MessageIndex index = findMessage(sessionId, nMsgId);

        if (index != null) {
            index.setCollectTime(time);

            try {
                getDb().update(index);
            } catch (DbException e) {
                LogUtils.logThrowable(e);
            }
        }
    }

    /**
     * Returns the single matching row, or null when there is none or the query throws.
     */
    private MessageIndex findMessage(String sessionId, long nMsgId) {
        SqlSelector selector = SqlSelector.from(MessageIndex.class).where("sessionId", "=", sessionId).and("msgId", "=", nMsgId).limit(1).offset(0);
        MessageIndex result = null;

        try {
            List<MessageIndex> dbResult = getDb().findAll(selector);
            if (dbResult != null) {
                result = dbResult.size() != 0 ? dbResult.get(0) : null;
            }
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }

        return result;
    }



    /**
     * Returns null rather than an empty list when the table is missing or the query fails. Rows
     * come newest send time first; pageSize 20 with offset 40 gives the third page of 20.
     */
    public List<MessageIndex> queryRecent(String word, int offset, int pageSize) {

        //backslash is declared as the LIKE escape character
        String searchKey = AppUtils.toLikeContainsPattern(word);

        try {
            if (!getDb().tableExists(MessageIndex.class)) {
                return null;
            }

            return getDb().findAllByCursor(MessageIndex.class,
                    getDb().getDatabase().rawQuery("select * from msgindex where key like ? escape '\\' order by time desc "
                            + " LIMIT " + pageSize + " OFFSET " +offset, new String[] {searchKey}));

        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return null;
        }
    }

    /**
     * @param sessionId the session to search in
     * @param word the key word to search
     * @param offset used for pagination
     * @param pageSize used for pagination
     *
     * @return the results set for this session
     */
    public List<MessageIndex> searchBySession(String sessionId, String word, int offset, int pageSize) {

        //backslash is declared as the LIKE escape character
        String searchKey = AppUtils.toLikeContainsPattern(word);

        try {
            if (!getDb().tableExists(MessageIndex.class)) {
                return null;
            }

            // Only the keyword is bound as a parameter; the session id is embedded as an escaped
            // literal and the paging numbers are concatenated into the SQL.
            return getDb().findAllByCursor(MessageIndex.class,
                    getDb().getDatabase().rawQuery("select * from msgindex where sessionId = '" + escapeSqlLiteral(sessionId) + "' and key like ? escape '\\' order by time desc " +
                            " LIMIT " + pageSize + " OFFSET " + offset, new String[] {searchKey}));

        } catch (DbException e) {
            // Unlike the other queries, this one logs only the exception text rather than the
            // throwable.
            LogUtils.error(e.toString());
            return null;
        }
    }

    /**
     *
     * @param senders the senderId list
     * @param offset used for pagination
     * @param pageSize used for pagination
     *
     * @return results from the db
     */
    public List<MessageIndex> queryCollectedFromSenders(List<Long> senders, int offset, int pageSize) {
        // Unlike the keyword queries, this checks no table existence and has no ORDER BY, so row
        // order is left to the database. Any exception yields null.
        try {
            SqlSelector selector = SqlSelector
                    .from(MessageIndex.class)
                    .where("collectTime", "!=", 0)
                    .and("sender", "in", senders)
                    .limit(pageSize).offset(offset);

            List<MessageIndex> indexes = getDb().findAll(selector);
            return indexes;
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
        return null;
    }

    public List<MessageIndex> queryCollected(String word, int offset, int pageSize) {

        //backslash is declared as the LIKE escape character
        String searchKey = AppUtils.toLikeContainsPattern(word);

        try {
            if (!getDb().tableExists(MessageIndex.class)) {
                return null;
            }

            // Ordered by collectTime, newest first, rather than by send time as in queryRecent.
            return getDb().findAllByCursor(MessageIndex.class,
                    getDb().getDatabase().rawQuery("SELECT * FROM msgindex WHERE collectTime != 0 AND key like ? escape '\\' order by collectTime desc "
                    + " LIMIT " + pageSize + " OFFSET " + offset, new String[] {searchKey}));
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return null;
        }
    }


    /**
     * Returns an empty string for a null object or an unhandled type. After an exception it
     * returns whatever ret held when it was thrown; for example, a text message without a text
     * array throws on size() before ret is set, giving an empty key that insertIfAbsent then
     * skips.
     */
    public static String extractSearchText(final JSONObject psnMsgObj) {

        StringBuilder msgCacheBuilder = new StringBuilder();

        if (psnMsgObj == null)
            return "";

        String ret = "";

        try {
            // Types 0, 1 and 10 join their text pieces; 3 and 11 use the name field; 26 prefixes
            // the title with a localized location label.
            switch (psnMsgObj.getIntValue("msgType")) {
                case 0:
                case 1:
                case 10: {
                    JSONArray textArray = psnMsgObj.getJSONArray("text");
                    //parse every content
                    for (int j = 0; j < textArray.size(); ++j) {
                        JSONObject temObject = textArray.getJSONObject(j);
                        // The single space keeps words on either side of an image from joining
                        // into one token.
                        if (temObject.containsKey("img")) { //images are replaced by a space
                            msgCacheBuilder.append(" ");
                        } else {
                            String txtValue = "";

                            if (temObject.containsKey("txt")) {
                                txtValue = temObject.getString("txt");

                            } else if (temObject.containsKey("em")) {
                                // An emoji piece becomes its translated text in square brackets,
                                // and a piece with none of img, txt or em adds nothing.
                                txtValue = '[' + EmojiUtil.translateEmojiText((CharSequence) temObject.getString("em")) + "]";
                            }

                            msgCacheBuilder.append(txtValue);
                        }
                    }

                    ret = msgCacheBuilder.toString();

                    //drop the leading "@senderName" of a referenced message
                    if (psnMsgObj.containsKey("reference")) {
                        JSONObject referenceObject = psnMsgObj.getJSONObject("reference");
                        // With senderName x, the text "@x hi" becomes " hi"; the space after the
                        // tag is kept, and text that does not start with the tag is unchanged.
                        final String stag = '@' + referenceObject.getString("senderName");
                        if (ret.startsWith(stag)) {
                            ret = ret.substring(stag.length(),ret.length());
                        }
                    }
                    break;
                }
                case 3:
                case 11: {
                    String name = psnMsgObj.getString("name");
                    if (name != null) {
                        msgCacheBuilder.append(name);
                    }
                    ret = msgCacheBuilder.toString();
                    break;
                }
                case 26: {
                    String title = psnMsgObj.getString("title");
                    if (title != null) {
                        // The label is added only when a title exists, so a location message
                        // without a title gets an empty key.
                        msgCacheBuilder.append(ResourceUtils.getString(StringRes.location_with_bracket));
                        msgCacheBuilder.append(title);
                    }
                    ret = msgCacheBuilder.toString();
                    break;
                }
                default: break;
            }

        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }

        return ret;
    }
}
