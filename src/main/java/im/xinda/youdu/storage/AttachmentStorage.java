/*
 * Keeps per-user file records in a local SQLite database named attachment.db at schema version 4.
 * There are two kinds of rows: Attachment rows keyed by file id, with an in-memory cache in front
 * of them, and ChatMessage rows describing each file carried by a chat message. The static create
 * and upgrade callbacks reach the LazyDbStorage base through the two getters, and AvatarStorage
 * reuses them, so both classes build and migrate one schema. Messages enter through
 * saveMessageFiles, and the find methods query those rows by session, message, file id or content
 * type, mostly logging errors and returning null, false or empty results instead of throwing.
 */
package im.xinda.youdu.storage;

import android.util.Log;

import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.ChatMessage;
import im.xinda.youdu.datastructure.tables.ExtraField;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.item.UIAudioInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.item.UIVideoInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlSelector;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.segment.MsgSegmentBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentStorage extends LazyDbStorage{

    /**
     * Runs after a table is created: a new ChatMessage table gets its unique sessionId/msgId index
     * straight away, a new ExtraField table is passed to ExtraFieldTableListener, and other
     * classes get nothing.
     */
    public static DbManager.TableCallback tableCreator = new DbManager.TableCallback() {
        @Override
        public void onTableCreated(DbManager db, Class<?> cls) {
            if (cls == ChatMessage.class) {
                createAttachmentIndex(db);
            } else if (cls == ExtraField.class) {
                ExtraFieldTableListener.instance.onTableCreated(db);
            }
        }
    };

    public static DbManager.DbUpgradeListener tableUpgrader = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
            // Applies one step per version crossed, in order, where case v moves the schema from v
            // to v+1. Opening a version 2 database at version 4 runs upgradeToVersion3 and then
            // upgradeToVersion4. Versions without a case are skipped, and each step logs its own
            // failure, so the loop continues.
            for (int v=oldVersion; v<newVersion; v++) {
                switch (v) {
                    case 1:
                        upgradeToVersion2(db);
                        break;
                    case 2:
                        upgradeToVersion3(db);
                        break;
                    case 3:
                        upgradeToVersion4(db);
                        break;
                }
            }
        }
    };

    @Override
    protected DbManager.DbUpgradeListener getUpgradeCallback() {
       return tableUpgrader;
    }

    @Override
    protected DbManager.TableCallback getTableCallback() {
        return tableCreator;
    }

    private static void  upgradeToVersion2(final DbManager db) {
        try {
            // Table creation and the user_version write run in one transaction; a DbException is
            // logged and the later upgrade steps still run.
            db.runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    db.createTableIfNotExist(ChatMessage.class);
                    db.execNonQuery("PRAGMA main.user_version = 2;");
                }
            });

        }catch (DbException e) {
            LogUtils.logThrowable(e);
        }
    }

    private static void upgradeToVersion3(final DbManager db) {
        try {
            db.runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    db.createTableIfNotExist(ChatMessage.class);
                    db.execNonQuery("ALTER TABLE " + "t_msg_attachment" + " ADD isGif tinyint" + ";");
                    db.execNonQuery( "PRAGMA main.user_version = 3;");
                }
            });
            // Reached only when the transaction did not throw; the index helper handles its own
            // errors.
            createAttachmentIndex(db);
        }catch (DbException e) {
            LogUtils.logThrowable(e);
        }

    }

    /**
     * Called from both the create callback and the version 3 upgrade. Once the index exists,
     * t_msg_attachment cannot hold two rows with the same sessionId and msgId.
     */
    private static void createAttachmentIndex(final DbManager db) {
        try {
            db.createTableIfNotExist(ChatMessage.class);
            db.getDatabase().execSQL("CREATE UNIQUE INDEX t_msg_attachment_index ON t_msg_attachment (" +
                    "sessionId" + ", " + "msgId" +");");
        }catch (Exception e) {
            // the index may already exist
            LogUtils.error(e.toString());
        }
    }

    private static void upgradeToVersion4(final DbManager db) {
        // nothing to migrate for version 4
    }

    @Override
    protected int getVersion() {
        return 4;
    }

    @Override
    protected String getDbName() {
        return "attachment.db";
    }

    /**
     * Keyed by file id and filled by getAttachmentByFileId and cacheAttachment; entries leave only
     * through deleteAttachment. Callers receive the cached instance itself, so changes they make
     * show up in later lookups.
     */
    private ConcurrentHashMap<String, Attachment> attachmentCache = new ConcurrentHashMap<>();
    protected AttachmentStorage(final DataManager dm, final String userName) {
        super(dm, userName);
    }

    /**
     * Inserts or updates the row without touching attachmentCache; returns false after logging a
     * DbException.
     */
    public boolean saveAttachment(Attachment attachment) {
        try {
            getDb().saveOrUpdate(attachment);
            return true;
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }


    /**
     * Looks only at rows whose type is FILE; an empty result and a query error both come back as
     * null, never as an empty list.
     */
    public List<Attachment> findAttachmentsByPath(String path) {
        List<Attachment> attachmentList = null;
        try {
            attachmentList = getDb().findAll(
                    SqlSelector.from(Attachment.class).
                            where("filePath", "=", path)
                            .and("attachmenType", "=",
                                    Integer.valueOf(MsgSegmentBase.ContentType.FILE.getValue())));
            if (attachmentList != null && attachmentList.size() == 0) {
                return null;
            }
        }catch (Exception e) {
            LogUtils.logThrowable(e);
            attachmentList = null;
        }
        return attachmentList;
    }

    /**
     * Resolves in three tiers: memory cache, then database, then a placeholder. A null fileId gets
     * a fresh PENDING placeholder with an empty path that is not cached, and a database error is
     * logged and treated like a missing row.
     */
    public Attachment getAttachmentByFileId(String fileId) {

        Attachment attachment = null;
        if (fileId == null) {
           LogUtils.error("request attachment but fileId is null");
            Attachment emptyAttachment = new Attachment();
            emptyAttachment.setPath("");
            emptyAttachment.setState(Attachment.AttachmentState.PENDING.getValue());
            return emptyAttachment;
        }
        attachment = attachmentCache.get(fileId);
        if (attachment != null) {
            attachment.setFileId(fileId);
            return attachment;
        }


        try {
            attachment = (Attachment) getDb().findFirst(SqlSelector.from(Attachment.class)
                    .where("fileId", "=", fileId));
        }catch (DbException e) {
            Log.e("attachment", e.getMessage());
        }
        // The placeholder is cached too, so later calls for this fileId return it without querying
        // until cacheAttachment replaces it or deleteAttachment removes it.
        if (attachment == null) {
            attachment = new Attachment();
            attachment.setFileId(fileId);
            attachment.setPath("");
            attachment.setState(Attachment.AttachmentState.PENDING.getValue());
        }

        cacheAttachment(attachment);

        // Runs after caching, but the cached entry is this same object, so it also ends up with an
        // empty path instead of null.
        if (attachment.getPath() == null) {
            attachment.setPath("");
        }
        return attachment;
    }

    /**
     * Removes the stored record of the attachment's file id and its cache entry.
     */
    public boolean deleteAttachment(Attachment attachment) {
        if (attachment == null || attachment.getFileId() == null) {
            return false;
        }
        // The cache entry goes first, so even when the database delete fails the next lookup
        // reloads from the database instead of returning the removed object.
        attachmentCache.remove(attachment.getFileId());
        try {
            getDb().delete(attachment);
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * Replaces any cached entry with the same file id; a null attachment or file id is ignored.
     */
    public void cacheAttachment(Attachment attachment) {
        if (attachment == null || attachment.getFileId() == null) {
            return;
        }
        attachmentCache.put(attachment.getFileId(), attachment);
    }

    /**
     * Saves the batch in one transaction. Errors are only logged, so callers cannot tell whether
     * anything was written.
     */
    public void saveFileInfos(final List<ChatMessage> fileInfos) {
        try {
            getDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    getDb().createTableIfNotExist(ChatMessage.class);
                    for (int i = 0; i < fileInfos.size(); i++) {
                        ChatMessage fileInfo = fileInfos.get(i);
                        // Entries with a null sessionId are always saved. Otherwise existsFileInfo
                        // matches on sessionId and msgId only, so once any file of a message is
                        // stored, further files of that message are skipped.
                        if (fileInfo.getSessionId() == null ||
                                !existsFileInfo(fileInfo)) {
                            getDb().save(fileInfo);
                        }
                    }
                }
            });
        }catch (DbException e) {
            LogUtils.error(e.toString());
        }
    }

    public List<ChatMessage> findFileInfosByType(String sessionId, long messageId,
                                                 MsgSegmentBase.ContentType type) {

        // msgId < messageId + 1 keeps rows up to and including messageId; for messageId 50 the
        // bound is 51, so message 50 is included. Rows are sorted by msgId.
        SqlSelector sqlSelector = SqlSelector.from(ChatMessage.class).
                where("sessionId", "=", sessionId).
                and("fileType", "=", Integer.valueOf(type.getValue())).
                and("msgId", "<", Long.valueOf(messageId + 1L)).
                orderBy("msgId");
        try {
            List<ChatMessage> result = getDb().findAll(sqlSelector);
            // Never returns null: a null result and a DbException both yield an empty list.
            if (result == null) {
                result = new ArrayList<ChatMessage>();
            }
            return result;
        }catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return new ArrayList<ChatMessage>();
    }

    public ChatMessage findFileInfoByFileId(String fileId) {
        // Takes the first matching row via offset 0 and limit 1; null when there is none or the
        // query fails.
        SqlSelector sqlSelector =
                SqlSelector.from(ChatMessage.class).
                where("fileId", "=", fileId).offset(0).limit(1);
        try {
            List<ChatMessage> result = getDb().findAll(sqlSelector);
            if (result != null && !result.isEmpty()) {
                return result.get(0);
            }
            else {
                return null;
            }
        }catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return null;
    }

    public boolean deleteFileInfosBySession(final String sessionId) {
        try {
            // Removes every ChatMessage row of the session in one statement; returns false after
            // logging a failure.
            getDb().delete(ChatMessage.class, WhereBuilder.create("sessionId", "=", sessionId));
            return true;
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * Flattens all messages into one list so a single saveFileInfos transaction stores them. The
     * list must not be null, and null elements add no rows. Returns true even when saving fails.
     */
    public boolean saveMessageFiles(List<MessageInfo> messages) {
        List<ChatMessage> chatMessages = new ArrayList<>();
        for (int i=0; i<messages.size(); i++){
            MessageInfo message = messages.get(i);
            List<ChatMessage> fileInfos =
                    convertMessageToFileInfos(message);
            if (fileInfos != null) {
                chatMessages.addAll(fileInfos);
            }
        }
        saveFileInfos(chatMessages);
        return true;
    }


    /**
     * Builds one ChatMessage per file, copying session, message id, sender, send time, name, id
     * and size. fileType follows the file object's runtime class: images add width, height and
     * thumbnail flag; videos add width, height and duration; audio adds duration; anything else
     * becomes FILE. A message without files yields an empty list, a null message yields null.
     */
    public List<ChatMessage> convertMessageToFileInfos(
            final MessageInfo message) {
        if (message == null) {
            return null;
        }
        List<ChatMessage> fileInfos =new ArrayList<ChatMessage>();
        for (UIFileInfo uiFileInfo : message.getFiles()){

            ChatMessage fileInfo = new ChatMessage();
            fileInfo.setSessionId(message.getSessionId());
            fileInfo.setMsgId(message.getMsgId());
            fileInfo.setSender(message.getSender());
            fileInfo.setMsgTime(message.getSendTime());
            fileInfo.setFileName(uiFileInfo.getFileName());
            fileInfo.setFileId(uiFileInfo.getFileId());
            fileInfo.setFileSize((long) uiFileInfo.getFileSize());
            if (uiFileInfo instanceof UIImageInfo) {
                UIImageInfo imageFile = (UIImageInfo)uiFileInfo;
                fileInfo.setFileType(MsgSegmentBase.ContentType.IMAGE.getValue());
                fileInfo.setWidth(imageFile.getWidth());
                fileInfo.setHeight(imageFile.getHeight());
                fileInfo.setThumbnail(imageFile.isThumbnail());
            }
            else if(uiFileInfo instanceof UIVideoInfo) {
                UIVideoInfo videoFile = (UIVideoInfo)uiFileInfo;
                fileInfo.setFileType(MsgSegmentBase.ContentType.VIDEO.getValue());
                fileInfo.setWidth(videoFile.getWidth());
                fileInfo.setHeight(videoFile.getHeight());
                fileInfo.setDuration(videoFile.getDuration());
            }
            else if (uiFileInfo instanceof UIAudioInfo) {
                UIAudioInfo audioFile = (UIAudioInfo)uiFileInfo;
                fileInfo.setFileType(MsgSegmentBase.ContentType.AUDIO.getValue());
                fileInfo.setDuration(audioFile.getDuration());
            }
            else {
                fileInfo.setFileType(MsgSegmentBase.ContentType.FILE.getValue());
            }
            fileInfos.add(fileInfo);
        }
        return  fileInfos;
    }


    public List<ChatMessage> findFileInfosByMessage(String sessionId, long messageId) {

        List<ChatMessage> result = null;
        try {
            // Exact match on one message; null after an error, so callers must handle both null
            // and empty.
            result = getDb().findAll(SqlSelector.from(ChatMessage.class).
                    where("sessionId", "=", sessionId).
                    and("msgId", "=", Long.valueOf(messageId)));
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            result = null;
        }
        return result;
    }

    public List<ChatMessage> findFileInfosUpToMessage(
            String sessionId, long messageId) {

        List<ChatMessage> result = null;
        try {
            // Like findFileInfosByMessage but with msgId <= messageId and, unlike
            // findFileInfosByType, no ordering.
            result = getDb().findAll(SqlSelector.from(ChatMessage.class).
                    where("sessionId", "=", sessionId).
                    and("msgId", "<=", Long.valueOf(messageId)));
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            result = null;
        }
        return result;
    }

    public List<ChatMessage> findOtherFileInfos(String fileId, String sessionId, long messageId, int count) {
        List<ChatMessage> result;
        try {
            // A row is excluded if it is in the given session or has the given msgId. With
            // sessionId "s1" and messageId 9, a row (s2, 8) matches but (s2, 9) and (s1, 8) do
            // not. count caps the rows returned.
            result = getDb().findAll(SqlSelector.from(ChatMessage.class)
                    .where("fileId", "=", fileId)
                    .and("sessionId", "<>", sessionId)
                    .and("msgId", "<>", Long.valueOf(messageId)).limit(count));
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            result = null;
        }

       return result;
    }

    public boolean hasOtherFileInfo(String fileId, String sessionId, long messageId) {
        List<ChatMessage> items = findOtherFileInfos(fileId, sessionId, messageId, 1);
        return items != null && items.size() > 0;
    }


    public ChatMessage findFileInfoById(long fileInfoId) {
        ChatMessage fileInfo = null;
        try {
            // Primary-key lookup; null when absent or on error.
            fileInfo = getDb().findById(ChatMessage.class, Long.valueOf(fileInfoId));
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            fileInfo = null;
        }
        return fileInfo;
    }

    public List<ChatMessage> findAllFileInfos() {
        List<ChatMessage> result = null;
        try {
            // FILE-type rows from every session ordered by msgTime; null after an error.
            result = getDb().findAll(SqlSelector.from(ChatMessage.class)
                    .where("fileType", "=", Integer.valueOf(MsgSegmentBase.ContentType.FILE.getValue()))
                    .orderBy("msgTime", true));
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            result = null;
        }
        return result;
    }

    public ChatMessage findUniqueFileInfoByFileId(String fileId) {
        ChatMessage result = null;
        try {
            result = (ChatMessage)getDb().findFirst(SqlSelector.from(ChatMessage.class)
                    .where("fileId", "=", fileId));
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            result = null;
        }
        return  result;

    }

    public List<ChatMessage> findMediaFileInfos() {
        List<ChatMessage> result = null;
        try {
            // Image and video rows from all sessions except "assistant-10000", ordered by msgTime;
            // null after an error.
            List<Integer> filters = new ArrayList<Integer>();
            filters.add(Integer.valueOf(MsgSegmentBase.ContentType.IMAGE.getValue()));
            filters.add(Integer.valueOf(MsgSegmentBase.ContentType.VIDEO.getValue()));
            result = getDb().findAll(SqlSelector.from(ChatMessage.class)
                    .where("fileType", "in", filters)
                    .and("sessionId", "<>", "assistant-10000")
                    .orderBy("msgTime", true));
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            result = null;
        }
        return result;
    }

    /**
     * True when any row shares the entry's sessionId and msgId. A DbException is printed and
     * counts as no match, so the caller saves the entry anyway.
     */
    private boolean existsFileInfo(ChatMessage fileInfo) {
        ChatMessage dbFileInfo = null;
        boolean result = false;
        try {
            dbFileInfo = (ChatMessage)getDb().findFirst(
                    SqlSelector.from(ChatMessage.class).where("sessionId", "=", fileInfo.getSessionId())
                            .and("msgId", "=",  Long.valueOf(fileInfo.getMsgId())));
        }catch (DbException e) {
            e.printStackTrace();
        }
        if (dbFileInfo != null) {
            result = true;
        }
        return result;
    }

    public void deleteMessage(ChatMessage fileInfo) {
        try {
            // Errors are only logged; the caller gets no signal.
            getDb().delete(fileInfo);
        }catch (DbException e) {
            LogUtils.logThrowable(e);
        }
    }

    public void updateFileInfo(ChatMessage fileInfo) {
        try {
            getDb().update(fileInfo);
        }catch (DbException e) {
            LogUtils.logThrowable(e);
        }
    }

    public void updateAttachment(Attachment att) {
        try {
            // attachmentCache is not refreshed, so if att is not the cached instance for its file
            // id, getAttachmentByFileId keeps returning the older cached object.
            getDb().update(att);
        }catch (DbException e) {
            LogUtils.logThrowable(e);
        }
    }

}
