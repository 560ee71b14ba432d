/*
 * Runs the client's message lifecycle: it builds JSON payloads for text, image, sticker, file,
 * audio, video, location, SMS, announcement and forwarded messages, sends and resends them,
 * handles pushes, reads and repairs stored history, and handles deletes, revokes and read
 * receipts. Public entry points mostly move onto the global TaskExecutors executor, build a
 * payload, record any local file with saveAttachment, and end in sendJsonMessage. sendJsonMessage
 * creates a failed-state MessageInfo and hands it to sendMessageToServer, which saves it and
 * submits it to RetryThread. The tagged resend path, sendMessageWithAnalytics, uploads the
 * attachment through uploadMessageContent, posts the message with sendMessageRequest and settles
 * it through markMessageSuccess or markMessageFailed. Shared state is the per-session last-push
 * map, held under its own lock, and the in-memory pendingMsgIds set, which loadMessages uses to
 * show stored failed rows as pending.
 */
package im.xinda.youdu.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;
import android.util.LongSparseArray;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.analytics.YDAnalytics;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.NotificationCallback;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.ChatMessage;
import im.xinda.youdu.datastructure.tables.ExtraField;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Receipt;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.datastructure.task.KeyRange;
import im.xinda.youdu.datastructure.task.RangeTask;
import im.xinda.youdu.datastructure.task.TaskFuture;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.item.ImmediateEventInfo;
import im.xinda.youdu.item.LocationInfo2;
import im.xinda.youdu.item.LocationItem;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.UIAudioInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.item.UIVideoInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.jgapi_impl.ApiClientImpl;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.AppPackageInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.loader.ResourceDownloader;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.TextSegment;
import im.xinda.youdu.service.NetworkRetryManager;
import im.xinda.youdu.service.RetryThread;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.storage.UserAccountInfo;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextSegmentParser;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;
import im.xinda.youdu.utils.async.TaskRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * MessageModel implementation bound to one AppModelManager2. That manager's data manager, session
 * model, upload model, org model and account info supply the storage, network access and identity
 * that every operation here relies on.
 */
public final class MessageModel2 extends MessageModel {
    /**
     * Highest pushed message id already handled, per session id. handlePush skips pushes at or
     * below it and clearLastMessageId drops it. Every read or write holds the map's own monitor,
     * because push tasks run on other threads.
     */
    private final HashMap<String, Long> lastMsgIdBySession = new HashMap<>();
    /**
     * Ids (getId values) of messages between saveMessage and markMessageSuccess or
     * markMessageFailed. loadMessages uses this set to show stored rows, which are written in
     * failed state, as pending. The set lives only in memory, so after a restart such rows show as
     * failed.
     */
    private CopyOnWriteArraySet<Long> pendingMsgIds = new CopyOnWriteArraySet<>();
    private final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private final ExecutorService executor = new ThreadPoolExecutor(4, 8, 30, TimeUnit.SECONDS,
            taskQueue);
    /**
     * Source of every store and sibling model used below; set once by the constructor.
     */
    AppModelManager2 context;
    /**
     * Result codes passed to upload callbacks and analytics. 0 is success. 1 is a local failure,
     * such as no upload token, a failed upload record or a failed space-file search. 3 means a
     * size limit was hit. 4 means the upload request failed. 5 covers a missing local file, a
     * failed zip or an exception.
     */
    int STATE_SUCCESS = 0;
    private int STATE_LOCAL_FAIL = 1;
    int STATE_WARNING = 2;
    private int STATE_EXCEED_LIMIT = 3;
    private int STATE_NETWORK_ERROR = 4;
    private int STATE_UPLOAD_ERROR = 5;

    protected MessageModel2(AppModelManager2 context) {
        this.context = context;
    }

    // ==================== sendMessage overloads ====================

    @Override
    public void sendText(String sessionId, String text) {
        // Passes an empty at list, so buildTextMessageWithAt produces msgType 0 rather than 10.
        sendTextMessage(sessionId, text);
    }

    @Override
    public void sendTextMessage(String sessionId, String text, Pair<Long, String>... at) {
        // Text without a quoted reference; a non-empty at array switches the payload to msgType
        // 10.
        sendTextMessageWithAt(sessionId, text, null, at);
    }

    @Override
    public void sendTextMessageWithAt(String sessionId, String text, LocationInfo2 reference, Pair<Long, String>... at) {
        // All text sends end in sendTextMessageInternal, which picks the assistant or the regular
        // builder from the session type.
        sendTextMessageInternal(sessionId, text, reference, at);
    }

    @Override
    public void sendImageOrOriginal(String sessionId, String imagePath, boolean isOriginal) {
        sendImage(sessionId, imagePath, isOriginal);
    }

    /**
     * Sends a bundled sticker by file name as an image message, on the global executor. Each
     * failed check ends the task quietly, without a notification to the caller.
     */
    @Override
    public void sendSticker(final String sessionId, final String fileName) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Stickers are read from the sticker directory by file name; if the file is not
                // there, nothing is sent.
                String sourcePath = FileUtils.getPathFor(FileUtils.PathType.Sticker) + "/" + fileName;
                if (!FileUtils.fileExists(sourcePath)) return;
                // Checked against the image upload limit with isOrig true, so
                // isWithinLimitOrOriginal never falls back to a scaled copy for stickers.
                if (!checkFileLimit(sessionId, 0, sourcePath, true)) return;
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                if (session == null) return;
                Pair<JSONObject, JSONObject> msgData;

                if (session.isAssistantType()) {
                    msgData = AssistantHelper.buildImageMessage(sourcePath, true);
                } else {
                    // The sticker flag adds isSticker 1 to the image object. The returned pair is
                    // (whole message, nested image object), and only the first element is sent.
                    msgData = buildImagePair(sourcePath, true, true);
                }

                if (msgData == null) return;
                String attachmentId = msgData.second.getString("id");
                // Records the image id against the sticker path with image content type, file
                // state 2 and READY state before sending; if the save fails, nothing is sent.
                boolean saved = saveAttachment(attachmentId, sourcePath, MsgSegmentBase.ContentType.IMAGE.getValue(), 2);
                if (!saved) return;

                // Channel sessions bypass sendJsonMessage: the JSON text is Base64-encoded without
                // line wraps and passed to the assistant model together with the session id.
                if (session.isChannelSession()) {
                    String content = Base64.encodeToString(JSON.toJSONString(msgData.first).getBytes(), Base64.NO_WRAP);
                    MessageModel2.this.context.getAssistantModel().sendContent(content, session.getSessionId());
                } else {
                    sendJsonMessage(sessionId, msgData.first);
                }
            }
        });
    }

    @Override
    public void sendFile(String sessionId, String filePath) {
        sendImageFile(sessionId, filePath);
    }

    @Override
    public void sendAttachmentRecord(final String sessionId, final long chatMessageId) {
        sendAttachment(sessionId, chatMessageId);
    }

    /**
     * Sends an existing file record again: it looks the record up by message id in the org file
     * store, rebuilds a file payload from it, and stops quietly if either step finds nothing.
     */
    private void sendAttachment(final String sessionId, final long msgId) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                ChatMessage chatMessage = context.getDataManager().getOrgFileStore().findFileInfoById(msgId);
                if (chatMessage == null) return;
                JSONObject content = buildAttachmentJson(chatMessage);
                if (content == null) return;
                sendJsonMessage(sessionId, content);
            }
        });
    }

    /**
     * Needs an attachment row for the record's file id, yet fills id, size and name from the
     * ChatMessage itself. msgType is 11 when the upload API type is QINIU and 3 otherwise, the
     * same as buildFileJson. That value later decides whether uploadMessageContent takes the
     * token-based upload.
     */
    private JSONObject buildAttachmentJson(ChatMessage chatMessage) {
        Attachment attachment = context.getDataManager().getOrgFileStore().getAttachmentByFileId(chatMessage.getFileId());
        if (attachment == null) return null;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", chatMessage.getFileId());
        jsonObject.put("size", chatMessage.getFileSize());
        jsonObject.put("name", chatMessage.getFileName());
        if (context.getUploadModel().getUploadApiType() == YDUploadModel.UPLOAD_API_TYPE.QINIU) {
            jsonObject.put("msgType", 11);
        } else {
            jsonObject.put("msgType", 3);
        }
        return jsonObject;
    }

    @Override
    public void sendAudioMessage(String sessionId, String path, int useTime) {
        sendAudio(sessionId, path, useTime);
    }

    @Override
    public void sendVideoMessage(String sessionId, String path) {
        sendVideo(sessionId, path);
    }

    @Override
    public void sendSmsWithCallback(final String sessionId, final List<String> mobiles, final String content,
                                    final String message, final Callback<Pair<Integer, Pair<List<String>, List<String>>>> callback) {
        sendSmsMessage(sessionId, mobiles, content, message, callback);
    }

    @Override
    public void sendLocation(final String sessionId, final LocationItem poiInfo, final int zoom, final String imagePath) {
        sendLocationMessage(sessionId, poiInfo, zoom, imagePath);
    }

    // ==================== chat messages ====================

    private boolean isRepostableType(int type) {
        // Returns true only for the listed types; loadChatMessages rewrites every other type to 6.
        // Example: a type 3 item is not listed, so it is returned with type 6.
        int[] NoLongerRepostMsgType = new int[]{0, 1, 2, 5, 6, 7, 9};
        for (int i = 0; i < NoLongerRepostMsgType.length; i++) {
            if (NoLongerRepostMsgType[i] == type) return true;
        }
        return false;
    }

    /**
     * Loads one message by index through getMessage (positive ids from the stored table, zero or
     * negative from temp rows). MessageHelper expands merged forwards into a list, unlisted types
     * are retyped, and the list is delivered on the main executor. With a null callback the load
     * still runs but nothing is delivered.
     */
    @Override
    public void loadChatMessages(final String sessionId, final long index, final Callback<List<MessageItem>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<MessageItem> messages = MessageHelper.parseMergedForwards(getMessage(sessionId, index));
                for (int i = 0; i < messages.size(); i++) {
                    // Retyping changes only the parsed items handed to the callback; the stored
                    // message is left as it was.
                    if (!isRepostableType(messages.get(i).getType())) {
                        messages.get(i).setType(6);
                    }
                }
                if (callback != null) {
                    final List<MessageItem> list = messages;
                    // Results are delivered on the main executor, unlike queryMessagesBetween and
                    // queryMessagesWithLimit, whose callbacks run on the worker thread.
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(list);
                        }
                    });
                }
            }
        });
    }

    /**
     * The callback can fire twice and runs on a worker thread; see fetchMessages for the (Boolean,
     * array) meaning.
     */
    @Override
    public void queryMessagesBetween(String sessionId, long from, long to,
                               Callback<Pair<Boolean, MessageInfo[]>> callback) {
        queryMessagesFrom(sessionId, from, to, callback);
    }

    /**
     * The callback runs on the worker thread and receives null when the store returns no list.
     */
    @Override
    public void queryMessagesWithLimit(String sessionId, long from, long to, int limit,
                             Callback<MessageInfo[]> callback) {
        queryMessagesTo(sessionId, from, to, limit, callback);
    }

    /**
     * Returns the session's temp rows in the store's order, with those still in pendingMsgIds
     * switched to pending on the returned objects.
     */
    @Override
    public List<MessageInfo> loadMessagesBySession(String sessionId){
        return loadMessages(sessionId);
    }


    // ==================== retry / forward ====================

    @Override
    public void retryMessageAsync(String sessionId, long msgId) {
        retryMessage(sessionId, msgId);
    }

    /**
     * Runs on the calling thread. A null tag resends through sendMessageToServer; a tag runs the
     * full upload-and-send in sendMessageWithAnalytics.
     */
    @Override
    public void resendMessageById(String taskTag, String sessionId, long msgId) {
        resendMessage(taskTag, sessionId, msgId);
    }

    @Override
    public void forwardMessage(String sessionId, long msgId, String targetSessionId) {
        forwardMessageToSession(sessionId, msgId, targetSessionId);
    }

    @Override
    public void repostMessagesTo(String sessionId, ArrayList<Long> msgIds, String targetSessionId) {
        repostMessages(sessionId, msgIds, targetSessionId);
    }

    // ==================== voice state ====================

    @Override
    public void updateVoiceReadState(final String sessionId, final List<Long> msgIds) {
        // Fetches read states for the ids from the member store, writes each locally as 2 or 0,
        // and posts NOTIFICATION_VOICE_STATE with ids and states only when at least one state came
        // back.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<Boolean> results = updateMessageReadState(sessionId, msgIds);
                if (results.size() > 0) {
                    NotificationDispatcher.post("NOTIFICATION_VOICE_STATE", sessionId, msgIds, results);
                }
            }
        });
    }

    @Override
    public List<Boolean> updateMessageReadStates(String sessionId, List<Long> msgIds) {
        // Same update as updateVoiceReadState, but synchronous and without a notification; the
        // returned list lines up with msgIds by index.
        List<Boolean> newStates = updateMessageReadState(sessionId, msgIds);
        return newStates;
    }

    // ==================== push messages (handlePush) ====================
    @Override
    protected void onPushMessage(final PushMsgInfo info) {
        // Every push goes through handlePush, which filters on lastMsgIdBySession before
        // scheduling any work.
        handlePush(info);
    }

    // ==================== read status ====================

    @Override
    public void setReadStatus(final String sessionId, final List<Long> msgIds) {
        // Marks the messages read in the member store, then records local state 2 if that call
        // succeeded and 1 if it failed, for the same ids.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                boolean success = context.getDataManager().getMemberStore().setMessageStates(sessionId, msgIds, true);
                int state;
                if (success) {
                    state = 2;
                } else {
                    state = 1;
                }
                context.getDataManager().updateMessageStates(sessionId, msgIds, state);
            }
        });
    }

    // ==================== remove session record ====================

    @Override
    protected boolean removeSessionRecord(String sessionId) {
        // Deletes the stored session data first, then calls the file data model with the session's
        // max message id. The session must still be found by findSession, because its getMaxMsgId
        // is read directly.
        boolean flag = this.context.getDataManager().deleteSessionData(sessionId);
        SessionInfo session = this.context.getSessionModel().findSession(sessionId);
        this.context.getFileDataModel().getCacheSizeBefore(sessionId, session.getMaxMsgId());
        return flag;
    }

    // ==================== delete session ====================

    @Override
    public void deleteSession(final String sessionId) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                boolean flag = removeSessionRecord(sessionId);
                // After a full delete the max shown id becomes -1. deleteMessages writes a
                // recomputed id instead, and the push and send paths write 0.
                context.getDataManager().getSessionStore().setMaxShowMsgId(sessionId, -1L);
                NotificationDispatcher.post("DELETE_MESSAGE", flag, sessionId);
            }
        });
    }

    // ==================== delete messages ====================

    private boolean deleteSingleMessage(String sessionId, Long msgId) {
        // Wraps one id in a list, so single and batch deletes share the cleanup and max-shown-id
        // recomputation in deleteMessages.
        ArrayList<Long> msgIds = new ArrayList<>();
        msgIds.add(msgId);
        return deleteMessages(sessionId, msgIds);
    }

    /**
     * Negative ids are temp rows and are deleted outright. Positive ids are loaded, marked deleted
     * and saved again in one batch. Ids with no stored message are skipped. Search entries are
     * removed for all given ids, then the max shown id is recomputed from what remains. Always
     * returns true, and the session must exist.
     */
    private boolean deleteMessages(final String sessionId, ArrayList<Long> msgIds) {
        List<MessageInfo> tmpMsgs = new ArrayList<>();
        for (Long msgId : msgIds) {
            // In the assistant-10000 session, ids below -1000 are also removed from the assistant
            // model; being negative, they still take the temp-row branch below.
            if ("assistant-10000".equals(sessionId) && msgId < -1000L) {
                this.context.getAssistantModel().deleteMessage(msgId);
            }
            if (msgId < 0) {
                this.context.getDataManager().getMemberStore().deleteTempMessage(sessionId, msgId);
            } else {
                MessageInfo msg = this.context.getDataManager().getMemberStore().getMessage(sessionId, msgId);
                if (msg != null) {
                    msg.markDeleted();
                    tmpMsgs.add(msg);
                } else {
                    // A stored id with no message also skips the cache-size call that follows.
                    continue;
                }
            }
            this.context.getFileDataModel().getSessionCacheSize(sessionId, msgId);
        }
        this.context.getDataManager().saveMessages(tmpMsgs);
        this.context.getDataManager().deleteSearchMessages(sessionId, msgIds);
        SessionInfo session = this.context.getSessionModel().findSession(sessionId);
        // The lower bound is the larger of the locally known first id and the session's first id.
        // Example: local first 40 and session first 55 give 55, which getMaxMsgId receives
        // together with the session's max id.
        long maxSessionMsgId = Math.max(this.context.getDataManager().getSessionStore().getNativeFirstMsgId(sessionId),
                session.getFirstMsgId());
        long maxMsgId = this.context.getDataManager().getMemberStore().getMaxMsgId(sessionId, maxSessionMsgId, session.getMaxMsgId());
        this.context.getDataManager().getSessionStore().setMaxShowMsgId(sessionId, maxMsgId);
        return true;
    }

    @Override
    public void deleteMessage(final String sessionId, final long msgId) {
        // DELETE_SINGLE_MESSAGE is posted after the store work finishes on the worker thread,
        // whatever the delete returned.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                deleteSingleMessage(sessionId, msgId);
                NotificationDispatcher.post("DELETE_SINGLE_MESSAGE", sessionId, msgId);
            }
        });
    }

    @Override
    public void deleteMessagesBatch(final String sessionId, final ArrayList<Long> msgIds) {
        // Same as deleteMessage for a list; the notice carries the same list instance passed in.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                deleteMessages(sessionId, msgIds);
                NotificationDispatcher.post("DELETE_MULTI_MESSAGE", sessionId, msgIds);
            }
        });
    }

    // ==================== repost messages ====================

    protected void repostMessages(final String sessionId, final ArrayList<Long> msgIds,
                                  final String targetSessionId) {
        // Assistant sessions hand the whole repost to AssistantHelper. Other sessions gather the
        // messages that still exist, in the order given, and pack them into one msgType 12
        // compound message titled from the source session, which is sent to the target. The finish
        // notice is posted only on the non-assistant path, after sendJsonMessage returns. The
        // source session must exist.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                if (session.isAssistantType()) {
                    context.getAssistantHelper().onEvent(sessionId, msgIds, targetSessionId);
                } else {
                    ArrayList<MessageInfo> messages = new ArrayList<>();
                    for (int i = 0; i < msgIds.size(); i++) {
                        MessageInfo message = context.getDataManager().getMemberStore().getMessage(sessionId, msgIds.get(i));
                        if (message != null) messages.add(message);
                    }
                    String title = MessageHelper.buildSessionTitle(session);
                    JSONObject content = buildCompoundMessage(title, messages);
                    if (content == null) return;
                    sendJsonMessage(targetSessionId, content);
                    NotificationDispatcher.post("NOTIFICATION_REPOST_FINISH");
                }
            }
        });
    }

    /**
     * Shape: msgType 12, title, and list, where each entry holds sender, senderName, sendTime and
     * the message's Base64 JSON as content. Entries whose encoding is empty are dropped, so the
     * list can be shorter than the input or empty. Example: three messages where the second
     * encodes to empty give a list of two entries.
     */
    private JSONObject buildCompoundMessage(String title, ArrayList<MessageInfo> forwardedMessages) {
        JSONObject data = new JSONObject();
        data.put("msgType", 12);
        data.put("title", title);
        List<Object> transpondClientMessages = new ArrayList<>();
        for (int i = 0; i < forwardedMessages.size(); i++) {
            JSONObject object = new JSONObject();
            object.put("sender", forwardedMessages.get(i).getSender());
            object.put("senderName", MessageHelper.getNameOfGid(forwardedMessages.get(i).getSender()));
            object.put("sendTime", forwardedMessages.get(i).getSendTime());
            String encodedContent = encodeMessage(forwardedMessages.get(i));
            if (StringUtils.isEmpty(encodedContent)) continue;
            object.put("content", encodedContent);
            transpondClientMessages.add(object);
        }
        data.put("list", transpondClientMessages);
        return data;
    }

    /**
     * Forwards one message. The stored content is parsed into a display item; type 4 items are
     * refused quietly, and all attached files must exist locally. MessageHelper then splits the
     * content into one or more payloads for the target. Each payload becomes its own failed-state
     * MessageInfo, sent on a separate task, so NOTIFICATION_REPOST_FINISH can be posted before any
     * of them is saved.
     */
    protected void forwardMessageToSession(final String sessionId, final long msgId,
                                           final String targetSessionId) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                JSONObject content = MessageHelper.parseMessageContent(getMessage(sessionId, msgId));
                if (content == null) return;
                MessageItem item = new MessageItem();
                MessageHelper.fillDisplayFields(item, content);
                if (item.getType() == 4) return;
                if (!checkFilesReady(item)) return;

                // Mode for buildSendPayloads: 0 when the target is the file assistant, otherwise 1
                // when the source session is an assistant, otherwise 2. The target check comes
                // first, so forwarding from an assistant to the file assistant uses 0.
                int msgType;
                if (SessionInfo.isFileAssistantId(targetSessionId)) {
                    msgType = 0;
                } else if (session.isAssistantType()) {
                    msgType = 1;
                } else {
                    msgType = 2;
                }

                List<String> contents = MessageHelper.buildSendPayloads(item, content.toString(), msgType);
                if (contents == null) return;
                // All payloads are checked before any is sent, so a single empty payload cancels
                // the whole forward instead of sending only part of it.
                for (String c1 : contents) {
                    if (StringUtils.isEmpty(c1)) {
                        return;
                    }
                }
                for (String c : contents) {
                    // Each payload is wrapped as a new outgoing message from the current user in
                    // the target session, with receipt flag settings taken from that session.
                    final MessageInfo messageInfo = createFailedMessage(targetSessionId, c);
                    TaskExecutors.getGlobalExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            sendMessageToServer(messageInfo);
                        }
                    });
                }
                NotificationDispatcher.post("NOTIFICATION_REPOST_FINISH");
            }
        });
    }

    /**
     * Checks files only for items whose getFileSize() is at least 0. The first file without a
     * local copy posts NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST, with a text chosen by its class
     * (image, video, audio, else the generic file text), and returns false. Later files are not
     * examined.
     */
    private boolean checkFilesReady(MessageItem item) {
        if (item.getFileSize() >= 0) {
            for (UIFileInfo fileInfo : item.getFiles()) {
                if (!fileInfo.isLocalFileExists()) {
                    if (fileInfo instanceof UIImageInfo) {
                        NotificationDispatcher.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST",
                                ResourceUtils.getString(AppResources.StringRes.unable_to_repost_an_undownloaded_pic));
                    } else if (fileInfo instanceof UIVideoInfo) {
                        NotificationDispatcher.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST",
                                ResourceUtils.getString(AppResources.StringRes.unable_to_repost_an_undownloaded_video));
                    } else if (fileInfo instanceof UIAudioInfo) {
                        NotificationDispatcher.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST",
                                ResourceUtils.getString(AppResources.StringRes.voice_cannot_be_repost));
                    } else {
                        NotificationDispatcher.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST",
                                ResourceUtils.getString(AppResources.StringRes.unable_to_repost_an_undownloaded_file));
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * msgType 10 content is first passed through normalizeAtMessage. The result is the JSON text's
     * bytes in Base64 without line wraps, the same encoding sendSticker uses for channel sessions.
     * parseMessageContent must return an object here.
     */
    private String encodeMessage(MessageInfo forwardedMessage) {
        JSONObject messageContent = MessageHelper.parseMessageContent(forwardedMessage);
        if (messageContent.getIntValue("msgType") == 10) {
            MessageHelper.normalizeAtMessage(messageContent);
        }
        return Base64.encodeToString(JSON.toJSONString(messageContent).getBytes(), Base64.NO_WRAP);
    }

    // ==================== clear last message id ====================

    @Override
    protected void clearLastMessageId(String sessionId) {
        // Removing the marker lets the next push for the session be processed even if its id is
        // not above the last handled one; handlePush then reaches back at most 20 ids.
        synchronized (this.lastMsgIdBySession) {
            this.lastMsgIdBySession.remove(sessionId);
        }
    }

    // ==================== handlePush ====================

    private void handlePush(final PushMsgInfo info) {
        // Deduplicates pushes per session. It then submits a RangeTask to NetworkRetryManager that
        // loads a window of at most 20 messages ending at the pushed id, scans them for mentions
        // of the current user, updates the session's max message and notifies listeners. The
        // marker is read here, but it is only written inside the task, once the pushed message has
        // been found.
        Long lastMsgId;
        synchronized (this.lastMsgIdBySession) {
            lastMsgId = this.lastMsgIdBySession.get(info.getSessionId());
        }
        if ((lastMsgId == null) || (lastMsgId < info.getMsgId())) {
            // lastId is the exclusive lower bound of the window. With no marker it is msgId - 20.
            // Example: push 100 gives 80, so ids 81 to 100 are read, or fewer if the session's
            // first id is higher.
            final long lastId = lastMsgId == null ? info.getMsgId() - 20L : lastMsgId.longValue();
            // The session id, pushed id and session version go into the KeyRange, and the task
            // reads them back from its request instead of from info.
            KeyRange request = new KeyRange().setKey(info.getSessionId()).setStart(info.getMsgId()).setSequence(info
                    .getSessionVer());
            // The task returns its boolean to NetworkRetryManager. False means the session could
            // not be resolved or the pushed message was not in the fetched window.
            NetworkRetryManager.submit(new TaskFuture<Boolean>(new RangeTask(request) {
                @Override
                public Boolean call()
                        throws Exception {
                    return executeRequest();
                }

                public Boolean executeRequest() throws Exception {
                    KeyRange range = (KeyRange) getRequest();
                    String sessionId = range.getKey();
                    long msgId = range.getStart();
                    long version = range.getSequence();
                    SessionInfo session = context.getSessionModel().findSession(sessionId);
                    // A session not known to the session model is loaded from the session store
                    // with the true flag and passed to updateSession before use.
                    if (session == null) {
                        session = context.getDataManager().getSessionStore().getSession(sessionId, true);
                        context.getDataManager().updateSession(session);
                    }
                    if (session == null) return false;
                    // Assistant sessions also need their display session in the store; otherwise
                    // the push is dropped with false.
                    if (session.isAssistantType() && context.getDataManager().getSessionStore().getSession(session.getDisplaySessionId(), true) == null) {
                        return false;
                    }
                    // fileSize holds the larger of the local and session first ids and is the
                    // floor of the window. Example: floor 90, lastId 80 and push 100 make the
                    // window start after 90, so ids 91 to 100 are read.
                    long fileSize = Math.max(context.getDataManager().getSessionStore().getNativeFirstMsgId(sessionId),
                            session.getFirstMsgId());
                    // getMessagesRange reads (from, to] locally, fills gaps from the server, and
                    // starts media preloading for the window on another thread.
                    MessageInfo[] messages = AppRuntime.instance.getModelManager().getMessageModel()
                            .getMessagesRange(sessionId,
                                    Math.max(fileSize, Math.max(lastId, msgId - 20L)),
                                    msgId);

                    List<Long> normalAtMsgIds = new ArrayList<>();
                    List<Long> alarmAtMsgIds = new ArrayList<>();
                    boolean flag = false;
                    MessageInfo lastMsg = null;
                    boolean atMe = false;
                    boolean repliedMe = false;
                    for (int i = 0; i < messages.length; i++) {
                        if (messages[i] == null) continue;
                        String sessionId1 = messages[i].getSessionId();
                        MessageItem item = MessageHelper.toChatMessage(messages[i]);
                        // In broadcast and system sessions, and for items of type 3, any state
                        // below 4 is forced to unread on the array entry. Nothing here saves it;
                        // it changes only the objects passed on to listeners below.
                        if ((SessionInfo.isBroadcastSession(sessionId1)) || (SessionInfo.isSystemSession(sessionId1))
                                || (item.getType() == 3)) {
                            if (messages[i].getMsgState() < 4) {
                                messages[i].setMsgState(MessageInfo.MsgState.MSG_UNREAD.getValue());
                            }
                        }
                        // Each sender's user record is loaded with the true flag before any
                        // display name for the notification is built.
                        context.getOrgModel().loadUser(messages[i].getSender(), true);

                        // The item whose getFileSize() equals the pushed id supplies lastMsg. The
                        // mention checks below compare the same value with lastReadMsgId and
                        // msgId.
                        if (item.getFileSize() == msgId) {
                            lastMsg = messages[i];
                        }

                        // 是否@ 是否有回复过我的消息
                        if (item.getAtUserIds() != null && item.getFileSize() > session.getLastReadMsgId()) {
                            // Only items above the session's last read id are checked. An item
                            // listing the current user's gid among its at users goes to the normal
                            // list. If its getLocationInfo() sender is also the current user, it
                            // goes to the alarm list too. For the pushed item itself this sets
                            // atMe, and sets repliedMe when that sender matches.
                            List<Long> atUsers = item.getAtUserIds();
                            long myGid = context.getAccountInfo().getGid();
                            for (int j = 0; j < atUsers.size(); j++) {
                                if (atUsers.get(j).longValue() == myGid) {
                                    normalAtMsgIds.add(item.getFileSize());
                                    if (item.getLocationInfo().getSender() == myGid) {
                                        alarmAtMsgIds.add(item.getFileSize());
                                    }
                                    if (item.getFileSize() == msgId) {
                                        if (item.getLocationInfo().getSender() == myGid) {
                                            repliedMe = true;
                                        }
                                        atMe = true;
                                    }
                                    flag = true;
                                    // One match per item is enough, so the rest of that item's at
                                    // list is not scanned.
                                    break;
                                }
                            }
                        }
                    }
                    if (flag) {
                        // Mention ids are stored only when some item matched; the session model
                        // then reloads its sessions.
                        context.getDataManager().getMemberStore().addAtMsgIds(sessionId, normalAtMsgIds, alarmAtMsgIds);
                        context.getSessionModel().loadSessions();
                    }
                    // When the pushed message was not found, the marker stays unchanged, so a
                    // later push for the same or a higher id is still processed.
                    if (lastMsg == null) {
                        LogUtils.info("message is null for push");
                        return false;
                    }
                    synchronized (lastMsgIdBySession) {
                        // The marker advances only here, after the pushed message was found in the
                        // window.
                        lastMsgIdBySession.put(sessionId, msgId);
                    }
                    context.getDataManager().getSessionStore().setMaxShowMsgId(lastMsg.getSessionId(), 0L);
                    boolean updateSession = true;
                    // If the store lacks this session version, the session is reloaded from the
                    // store, and when that returns a session, updateSessionMaxMsg is skipped.
                    // Otherwise the max id, its send time and whether the current user sent it are
                    // recorded.
                    if (!context.getDataManager().getSessionStore().hasSessionVersion(sessionId, version)) {
                        session = context.getDataManager().getSessionStore().getSession(sessionId, true);
                        context.getDataManager().updateSession(session);
                        if (session != null) updateSession = false;
                    }
                    if (updateSession) {
                        boolean fromMe = (context.getAccountInfo().getGid() == lastMsg.getSender());
                        context.getDataManager().updateSessionMaxMsg(sessionId, msgId, lastMsg.getSendTime(), fromMe);
                    }
                    // RECEIVE_NEW_MSG with true is posted for the entry whose getMsgId equals the
                    // pushed id; FetchMessageNotification then carries lastMsg.
                    for (int i = 0; i < messages.length; i++) {
                        if ((messages[i] != null) && (messages[i].getMsgId() == info.getMsgId())) {
                            NotificationDispatcher
                                    .post("RECEIVE_NEW_MSG", messages[i], true);
                        }
                    }
                    NotificationDispatcher.post("FetchMessageNotification", lastMsg);
                    // The immediate At event text names the sender and uses the replied string
                    // when repliedMe is set, the mentioned string otherwise. It is passed on only
                    // when a chat handler is registered.
                    if (atMe) {
                        String title = MessageHelper.getNameOfGid(lastMsg.getSender());
                        ImmediateEventInfo iev = new ImmediateEventInfo();
                        String msg;
                        if (!repliedMe) {
                            msg = ResourceUtils.getString(AppResources.StringRes.fs_mentioned_you_click_to_see, title);
                        } else {
                            msg = ResourceUtils.getString(AppResources.StringRes.fs_replied_you_click_to_see, title);
                        }
                        iev.setContent(msg);
                        iev.setMsgId(msgId);
                        iev.setSessionId(sessionId);
                        iev.setType(ImmediateEventInfo.Type.At);
                        NotificationCallback listener = AppRuntime.instance.getChatHandler();
                        if (listener != null) {
                            listener.onImmediateEvent(iev);
                        }
                    }
                    LogUtils.info("receiver a notification of message info");
                    NotificationCallback listener = AppRuntime.instance.getChatHandler();
                    if (listener != null) {
                        listener.onMessage(lastMsg);
                    }
                    return true;
                }
            }));
        }
    }

    // ==================== send text internal ====================

    private void sendTextMessageInternal(final String sessionId, final String message,
                                         final LocationInfo2 reference, final Pair<Long, String>... at) {
        // Resolves the session on the worker thread; if no session is found, the text is dropped.
        // Assistant sessions get AssistantHelper's content JSON, which receives only the text, so
        // at users and the reference are not used there.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                if (session == null) return;
                JSONObject content;
                if (session.isAssistantType()) {
                    content = AssistantHelper.buildContentJson(message);
                } else {
                    content = buildTextMessageWithAt(message, reference, at);
                }
                if (content == null) return;
                sendJsonMessage(sessionId, content);
            }
        });
    }

    @Override
    protected void sendAnnouncement(final String sessionId, final String title, final String content) {
        // Sent only when the session exists; the payload is the fixed @all msgType 10 form from
        // buildAnnouncementMessage.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                if (session == null) return;
                JSONObject jsonObject = buildAnnouncementMessage(title, content);
                sendJsonMessage(sessionId, jsonObject);
            }
        });
    }

    // ==================== image / file / audio / video ====================

    private void sendImage(final String sessionId, final String srcPath, final boolean isOrig) {
        // Checks the image limit, which may create a scaled copy and delete it again. Then it
        // builds the image payload and, unless the original is sent, switches the attachment id to
        // the scaled file's id. The attachment is recorded against the source path before the
        // message is sent.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (!checkFileLimit(sessionId, 0, srcPath, isOrig)) return;
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                if (session == null) return;
                Pair<JSONObject, JSONObject> msgData;

                if (session.isAssistantType()) {
                    msgData = AssistantHelper.buildImageMessage(srcPath, isOrig);
                } else {
                    msgData = buildImagePair(srcPath, isOrig, false);
                }

                if (msgData == null) return;
                JSONObject imgJson = msgData.second;
                // isOrig is read back from the built JSON because buildImagePair forces it true
                // for encrypted sources and GIFs, whatever the caller passed.
                boolean isOriginal = imgJson.getBooleanValue("isOrig");
                String attachmentId = imgJson.getString("id");

                // For buildImagePair, imgJson is the same object nested under text[0].img in
                // msgData.first, so replacing its id also changes the message that is sent.
                if (!isOriginal) {
                    String scaledPath = ImageUtils.getScaledImagePath(srcPath);
                    if (!StringUtils.isEmpty(scaledPath)) {
                        attachmentId = CipherHttp.FileId(scaledPath);
                        imgJson.put("id", attachmentId);
                    }
                }

                // The chosen id (original or scaled) is recorded against srcPath with image
                // content type and file state 2; if this save fails, the message is not sent.
                boolean saved = saveAttachment(attachmentId, srcPath, MsgSegmentBase.ContentType.IMAGE.getValue(), 2);
                if (!saved) return;
                sendJsonMessage(sessionId, msgData.first);
            }
        });
    }

    /**
     * fileType selects the config: 0 image, 1 file, 2 audio and 3 video by the getters used; any
     * other value means no limit. Sessions where isTenOrElevenType is true always use the RCA file
     * config. Only image checks read isOrig, and only its first element. A missing session fails
     * the check. A failed check schedules NOTIFICATION_FILE_TOO_LARGE one second later.
     */
    private boolean checkFileLimit(String sessionId, int fileType, String sourceFile, boolean... isOrig) {
        SessionInfo session = context.getSessionModel().findSession(sessionId);
        if (session == null) return false;
        if (session.isTenOrElevenType()) {
            fileType = 4;
        }
        boolean withinLimit = true;
        CommonConfig config;
        switch (fileType) {
            case 0:
                config = context.getDataManager().getSettingsStore().getImageUploadConfig();
                break;
            case 1:
                config = context.getDataManager().getSettingsStore().getFileUploadConfig();
                break;
            case 2:
                config = context.getDataManager().getSettingsStore().getAudioUploadConfig();
                break;
            case 3:
                config = context.getDataManager().getSettingsStore().getVideoUploadConfig();
                break;
            case 4:
                config = context.getDataManager().getSettingsStore().getRcaFileConfig();
                break;
            default:
                return true;
        }
        if (fileType == 0) {
            withinLimit = isWithinLimitOrOriginal(config, sourceFile, isOrig.length > 0 && isOrig[0]);
        } else {
            withinLimit = isWithinLimit(config, sourceFile);
        }
        if (!withinLimit) {
            notifyFileTooLarge(sessionId, config);
        }
        return withinLimit;
    }

    /**
     * No config means no limit, and a disabled config rejects every file. Otherwise the file
     * passes when getValueByMB() is at least FileUtils.fileLength(filePath). Example: with a limit
     * value of 10, a length of 8 passes and a length of 12 fails.
     */
    public static boolean isWithinLimit(CommonConfig config, String filePath) {
        if (config == null) return true;
        if (!config.isEnable()) return false;
        if (config.getValueByMB() >= FileUtils.fileLength(filePath)) return true;
        return false;
    }

    /**
     * Same rules, but a non-original image that is too large gets a second check on the copy from
     * getScaledImagePath. If the copy is also too large it is deleted asynchronously; a copy that
     * passes stays on disk for the send path.
     */
    public static boolean isWithinLimitOrOriginal(CommonConfig config, String filePath, boolean isOriginal) {
        if (config == null) return true;
        if (!config.isEnable()) return false;
        if (config.getValueByMB() >= FileUtils.fileLength(filePath)) return true;
        if (!isOriginal) {
            String scaledImagePath = ImageUtils.getScaledImagePath(filePath);
            if (config.getValueByMB() >= FileUtils.fileLength(scaledImagePath)) return true;
            FileUtils.deleteAsync(scaledImagePath);
        }
        return false;
    }

    @Override
    public JSONObject getTips() {
        // Returns the cached unsupported-text JSON at once, which may be null. When there is no
        // cache, or compareDates of now against the cached time field is positive, it refreshes in
        // the background by posting the platform and the app version code. A non-null reply is
        // cached and posted as NOTIFICATION_UNSUPPORT_TEXT_GET, so callers receive new tips
        // through that notice, not through the return value.
        JSONObject cache = this.context.getDataManager().getLocalCache().getUnsupportedText();
        if ((cache == null) || (TimeFormatter.compareDates(System.currentTimeMillis(), cache.getLongValue("time")) > 0)) {
            TaskExecutors.getGlobalExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    JSONObject req = new JSONObject();
                    req.put("type", "android");
                    req.put("version", "" + AppPackageInfo.getVersionCode(AppRuntime.instance.getContext()));
                    JSONObject res = CipherHttpClient.post(YDURL.Message.TipsLower, req.toJSONString(), new ResponseCallback<JSONObject>() {
                        @Override
                        public JSONObject onSuccess(YDHttpResponse response) {
                            return response.getJsonBody();
                        }

                        @Override
                        public JSONObject onFailure(YDHttpResponse response) {
                            return null;
                        }
                    });
                    if (res != null) {
                        context.getDataManager().getLocalCache().saveUnsupportedText(res);
                        NotificationDispatcher.post("NOTIFICATION_UNSUPPORT_TEXT_GET", res);
                    }
                }
            });
        }
        return cache;
    }

    private void sendSmsMessage(final String sessionId, final List<String> mobile, final String content,
                                final String message, final Callback<Pair<Integer, Pair<List<String>, List<String>>>> calback) {
        // Builds a msgType 7 display message from the receivers text and body, adds the mobiles
        // list, and sends it through sendSms synchronously on the worker thread. The result pair
        // is delivered on the main executor, so the callback must not be null. saveMessage is
        // never called here; the message is stored only when sendSms marks it successful.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject jsonObject = buildDisplayMessage(content, message);
                if (jsonObject == null) return;
                jsonObject.put("mobiles", mobile);
                final MessageInfo messageInfo = createFailedMessage(sessionId, JSON.toJSONString(jsonObject));
                final Pair<Integer, Pair<List<String>, List<String>>> result = sendSms(messageInfo, mobile);
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        calback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Builds a msgType 26 payload whose fileId is the map image's id, and tags it clientType 3 for
     * assistant sessions. The map image is encrypted into the File directory under that id, and
     * the plain image is deleted whether encryption worked or not. The attachment points at the
     * encrypted copy with FILE content type; a null path from encryptFile ends the send.
     */
    private void sendLocationMessage(final String sessionId, final LocationItem poiInfo, final int zoom, final String imagePath) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                if (session == null) return;
                JSONObject content = buildLocationJson(poiInfo, zoom, imagePath);
                if (content == null) return;
                if (session.isAssistantType()) {
                    content.put("clientType", 3);
                }
                String imageFileId = content.getString("fileId");
                String encryptedPath = FileUtils.encryptFile(imagePath, context.getPath(FileUtils.PathType.File), imageFileId);
                FileUtils.deleteAsync(imagePath);
                if (encryptedPath == null) return;
                boolean saved = saveAttachment(imageFileId, encryptedPath, MsgSegmentBase.ContentType.FILE.getValue(), 2);
                if (!saved) return;
                sendJsonMessage(sessionId, content);
            }
        });
    }

    /**
     * Returns (message, image object); the image object is the one nested at message.text[0].img,
     * so edits to the second element show up in the first. Shape of the image object: id, name,
     * width, height, size, isGif, isOrig and, for stickers, isSticker. Returns null when the file
     * is missing or its decoded size is not positive in both dimensions.
     */
    public static Pair<JSONObject, JSONObject> buildImagePair(String filePath, boolean isOriginal,
                                                              boolean isSticker) {
        File imgFile = new File(filePath);
        if (!imgFile.exists()) {
            LogUtils.error("send a image is not exist " + filePath);
            return null;
        }
        // A non-null result is a directory holding a decrypted copy under the original file name.
        // From then on that copy supplies size, id and length, and the image counts as original.
        String tmpPath = FileUtils.decryptToTemp(filePath, imgFile.getName());
        if (tmpPath != null) {
            filePath = tmpPath + "/" + imgFile.getName();
            isOriginal = true;
        }

        Point imageSize = ImageUtils.getImageSize(filePath);
        if (imageSize.x <= 0 || imageSize.y <= 0) {
            LogUtils.error("wrong image size" + JSON.toJSONString(imageSize));
            return null;
        }

        boolean isGif = FileUtils.isGifFile(filePath);

        JSONObject message = new JSONObject();
        JSONArray mixedContent = new JSONArray();
        JSONObject mixesObject = new JSONObject();

        JSONObject imageMsg = new JSONObject();
        String imageId = CipherHttp.FileId(filePath);
        imageMsg.put("id", imageId);
        imageMsg.put("name", imgFile.getName());
        imageMsg.put("width", imageSize.x);
        imageMsg.put("height", imageSize.y);
        imageMsg.put("size", new File(filePath).length());
        imageMsg.put("isGif", isGif ? 1 : 0);

        // GIFs are always marked original, so later steps do not switch them to a scaled copy.
        isOriginal = isOriginal || isGif;
        imageMsg.put("isOrig", isOriginal);
        if (isSticker) {
            imageMsg.put("isSticker", 1);
        }
        mixesObject.put("img", imageMsg);
        mixedContent.add(mixesObject);
        message.put("msgType", 1);
        message.put("text", mixedContent);
        return new Pair<>(message, imageMsg);
    }

    /**
     * Top-level file payload with id, name and size, and msgType 11 or 3 by upload API type;
     * returns null only when the path does not exist.
     */
    private JSONObject buildFileJson(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            LogUtils.error("send a file is not exist " + filePath);
            return null;
        }
        JSONObject message = new JSONObject();
        message.put("id", CipherHttp.FileId(filePath));
        message.put("name", file.getName());
        message.put("size", file.length());
        if (context.getUploadModel().getUploadApiType() == YDUploadModel.UPLOAD_API_TYPE.QINIU) {
            message.put("msgType", 11);
        } else {
            message.put("msgType", 3);
        }

        return message;
    }

    /**
     * Returns null when poiInfo is missing, the map image is absent, or its size is not positive.
     * Shape: msgType 26, fileId, title, address, and location with lat, lng and zoom.
     */
    private JSONObject buildLocationJson(LocationItem poiInfo, int zoom, String imagePath) {
        if (poiInfo == null) {
            LogUtils.error("send a location but poiInfo is null");
            return null;
        }
        File imgFile = new File(imagePath);
        if (!imgFile.exists()) {
            LogUtils.error("send a location but map path is not exist " + imagePath);
            return null;
        }
        Point imageSize = ImageUtils.getImageSize(imagePath);
        if (imageSize.x <= 0 || imageSize.y <= 0) {
            LogUtils.error("wrong map image size" + JSON.toJSONString(imageSize));
            return null;
        }

        JSONObject message = new JSONObject();
        message.put("msgType", 26);
        message.put("fileId", CipherHttp.FileId(imagePath));
        message.put("title", poiInfo.getTitle());
        message.put("address", poiInfo.getAddress());
        JSONObject jsonLatLng = new JSONObject();
        jsonLatLng.put("lat", poiInfo.getLatLng().latitude);
        jsonLatLng.put("lng", poiInfo.getLatLng().longitude);
        jsonLatLng.put("zoom", zoom);
        message.put("location", jsonLatLng);
        return message;
    }

    /**
     * Sends any file as a file message. After the size check, encryptLogFile may replace the path.
     * A user file (FileUtils.isUserFile) is decrypted into Tmp only to build the payload, so id,
     * name and size describe the plain content; the temp copy is deleted right after. The
     * attachment row, content type 3, still points at filePath.
     */
    private void sendImageFile(final String sessionId, final String path) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                String filePath = path;
                if (StringUtils.isEmpty(filePath)) return;
                if (!checkFileLimit(sessionId, 1, filePath)) return;
                filePath = AppUtils.encryptLogFile(filePath);
                if (filePath == null) return;
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                if (session == null) return;

                String tmpFile = null;
                if (FileUtils.isUserFile(filePath)) {
                    tmpFile = FileUtils.decryptFile(filePath, context.getDataManager().getPath(FileUtils.PathType.Tmp),
                            FileUtils.getFileName(filePath));
                    if (tmpFile == null) return;
                }

                JSONObject fileContent;
                String fileId;

                if (session.isAssistantType()) {
                    fileContent = AssistantHelper.buildFileMessage(tmpFile != null ? tmpFile : filePath);
                    if (tmpFile != null) FileUtils.deleteAsync(tmpFile);
                    if (fileContent == null) return;
                    // Assistant payloads nest the file under a file object, so the id is read from
                    // there instead of from the top level.
                    fileId = fileContent.getJSONObject("file").getString("id");
                } else {
                    fileContent = buildFileJson(tmpFile != null ? tmpFile : filePath);
                    if (tmpFile != null) FileUtils.deleteAsync(tmpFile);
                    if (fileContent == null) return;
                    fileId = fileContent.getString("id");
                }

                boolean saved = saveAttachment(fileId, filePath, 3, 2);
                if (!saved) return;
                sendJsonMessage(sessionId, fileContent);
            }
        });
    }


    /**
     * Posted one second later on the main executor, with the session id and the config whose limit
     * was exceeded.
     */
    public static void notifyFileTooLarge(final String sessionId, final CommonConfig config) {
        TaskExecutors.getMainExecutor().executeDelayed(new Task() {
            @Override
            public void run() throws Exception {
                NotificationDispatcher.post("NOTIFICATION_FILE_TOO_LARGE", sessionId, config);
            }
        }, 1000L);
    }


    /**
     * The id is computed from the plain recording first. A recording not yet in user storage is
     * then encrypted into the Audio directory as id plus .amr and the source is deleted; a file
     * already in user storage stays where it is. The attachment uses content type 4, and the
     * payload is msgType 4 with the recorded time.
     */
    private void sendAudio(final String sessionId, final String tmpFile, final int timeSeconds) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (!new File(tmpFile).exists()) return;
                if (!checkFileLimit(sessionId, 2, tmpFile)) return;
                String filePath = tmpFile;
                JSONObject audioContent = buildAudioJson(filePath, timeSeconds);
                if (audioContent == null) return;
                String attachmentId = audioContent.getString("id");
                if (!FileUtils.isUserFile(filePath)) {
                    filePath = FileUtils.encryptFile(filePath, context.getDataManager().getPath(FileUtils.PathType.Audio), attachmentId + ".amr");
                    FileUtils.deleteAsync(tmpFile);
                    if (filePath == null) return;
                    if (!new File(filePath).exists()) return;
                }
                boolean saved = saveAttachment(attachmentId, filePath, 4, 2);
                if (!saved) return;
                sendJsonMessage(sessionId, audioContent);
            }
        });
    }

    /**
     * Needs a decodable first frame. The video attachment is saved first; then the frame is
     * encrypted into VideoPreview under the video id and recycled. A second attachment row, with
     * the preview id from previewFileName and VIDEO_PREVIEW content type, also points at the video
     * path. Either save failing stops the send.
     */
    private void sendVideo(final String sessionId, final String filePath) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (!new File(filePath).exists()) return;
                if (!checkFileLimit(sessionId, 3, filePath)) return;
                JSONObject videoContent = buildVideoJson(filePath);
                if (videoContent == null) return;
                Bitmap bitmap = ImageUtils.extractVideoFrame(filePath);
                if (bitmap == null) return;
                String attachmentId = videoContent.getString("id");
                if (!saveAttachment(attachmentId, filePath, MsgSegmentBase.ContentType.VIDEO.getValue(), 2)) {
                    return;
                }
                ImageUtils.saveAndEncryptBitmap(bitmap, context.getDataManager().getPath(FileUtils.PathType.Tmp),
                        context.getDataManager().getPath(FileUtils.PathType.VideoPreview), attachmentId, false);
                if (!bitmap.isRecycled()) bitmap.recycle();
                String previewId = AttachmentDownloader.previewFileName(attachmentId);
                if (!saveAttachment(previewId, filePath, MsgSegmentBase.ContentType.VIDEO_PREVIEW.getValue(), 2)) {
                    return;
                }
                sendJsonMessage(sessionId, videoContent);
            }
        });
    }

    /**
     * msgType 4 with id, the passed useTime as time, name and byte size; returns null when the
     * file is gone.
     */
    private JSONObject buildAudioJson(String filePath, int useTime) {
        File file = new File(filePath);
        if (!file.exists()) return null;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", CipherHttp.FileId(filePath));
        jsonObject.put("time", useTime);
        jsonObject.put("name", file.getName());
        jsonObject.put("size", file.length());
        jsonObject.put("msgType", 4);
        return jsonObject;
    }

    /**
     * msgType 13 with id, name, size, width and height from the point of the size-and-duration
     * pair, and time from its second value. Returns null when the file or its metadata cannot be
     * read.
     */
    private JSONObject buildVideoJson(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) return null;
        Pair<Point, Integer> videoInfo = ImageUtils.getVideoSizeAndDuration(filePath);
        if (videoInfo == null) return null;
        JSONObject message = new JSONObject();
        message.put("id", CipherHttp.FileId(filePath));
        message.put("name", file.getName());
        message.put("size", file.length());
        message.put("width", videoInfo.first.x);
        message.put("height", videoInfo.first.y);
        message.put("time", videoInfo.second);
        message.put("msgType", 13);
        return message;
    }

    // ==================== query messages ====================

    private void queryMessagesFrom(final String sessionId, final long from, final long to,
                                   final Callback<Pair<Boolean, MessageInfo[]>> callback) {
        // Works on the half-open range (from, to]. An empty range (from equal to to) answers
        // (false, null) quietly, while from greater than to first logs an error. Otherwise
        // fetchMessages answers with local data and, if gaps existed, answers again after the
        // server fetch, both on this worker thread.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (LogUtils.isDebugBuild) {
                    LogUtils.debug("query msg:" + sessionId + "," + from + "," + to);
                }
                if (from >= to) {
                    if (from > to) {
                        LogUtils.error("from > to (" + from + "," + to + "] " + sessionId);
                    }
                    callback.onResult(new Pair<Boolean, MessageInfo[]>(false, null));
                    return;
                }
                fetchMessages(sessionId, from, to, callback);
            }
        });
    }

    /**
     * Synchronous read of (from, to]. When from is not below to, it is narrowed to the single id
     * to. Example: from 7 and to 7 become from 6, giving one slot for id 7. Gaps are filled from
     * the server before returning, and media preloading for the result starts on another thread.
     */
    @Override
    public MessageInfo[] getMessagesRange(String sessionId, long from, long to) {
        if (from >= to) {
            from = to - 1;
        }
        // With no callback, fetchMessages neither attaches receipts nor reports partial results.
        MessageInfo[] messages = fetchMessages(sessionId, from, to, null);
        preloadMedia(sessionId, messages);
        return messages;
    }

    /**
     * Reads ids from+1 to to from the member store into an array where the slot for id i is i -
     * from - 1 and null means absent. With a callback, receipts are attached and (false, array) is
     * reported. Gaps are merged into one span, fetched from the server and merged into the same
     * array in place, then reported as (true, array).
     */
    public MessageInfo[] fetchMessages(final String sessionId, final long from, long to,
                                       final Callback<Pair<Boolean, MessageInfo[]>> callback) {
        long start = from;
        long end = to;

        MessageInfo[] messages = this.context.getDataManager().getMemberStore().getMessageRange(sessionId, start + 1, end);
        if (callback != null) {
            fillMessageExtras(messages);
            callback.onResult(new Pair<>(false, messages));
        }
        List<Pair<Long, Long>> missingRanges = new ArrayList<>();
        long currentPos = start;
        // Collects gaps as pairs (a, b] between stored ids; start is still from during this loop.
        // Example: from 10 and to 15 with only 11 and 13 stored give the gap (11, 12].
        for (long i = start + 1; i <= end; i++) {
            if (messages[((int) (i - start - 1))] != null) {
                if (currentPos < i - 1) {
                    missingRanges.add(new Pair<Long, Long>(Long.valueOf(currentPos), Long.valueOf(i - 1)));
                }
                currentPos = i;
            }
        }
        // A run of missing ids after the last stored one is also a gap; in the example this adds
        // (13, 15]. With nothing stored at all, the whole range (from, to] is one gap.
        if (currentPos != end) {
            missingRanges.add(new Pair<Long, Long>(Long.valueOf(currentPos), Long.valueOf(end)));
        }
        // The gaps collapse into one span from the first gap's start to the last gap's end. In the
        // example, end becomes 11 and start becomes 15, so ids 12 to 15 are requested; stored ids
        // inside the span are skipped later by mergeMessages.
        for (int i = 0; i < missingRanges.size(); i++) {
            long tempTo = missingRanges.get(i).first.longValue();
            long tempFrom = missingRanges.get(i).second.longValue();
            end = Math.min(tempTo, end);
            start = Math.max(tempFrom, start);
        }
        if (missingRanges.size() > 0) {
            final long f_from = from;
            final long f_start = start;
            final long f_end = end;
            List<MessageInfo> remoteMsgs = this.context.getDataManager().getMemberStore()
                    .fetchMessagesFromServer(sessionId, f_end + 1L, f_start);
            // A non-empty reply is merged into empty slots only, and just those messages are
            // saved. A null reply does nothing more, and an empty list triggers the retry below.
            boolean messageAnnounced = (remoteMsgs != null) && (remoteMsgs.size() > 0);
            if (messageAnnounced) {
                List<MessageInfo> merged = mergeMessages(remoteMsgs, f_from, messages);
                this.context.getDataManager().saveMessages(merged);
            } else if (remoteMsgs != null) {
                // The retry key keeps the same span: setEnd holds the first id to request and
                // setStart the last.
                KeyRange key = new KeyRange().setKey(sessionId).setEnd(f_end + 1).setStart(f_start);
                NetworkRetryManager.submit(new TaskFuture<Boolean>(new RangeTask(key) {
                    @Override
                    public Boolean call() throws Exception {
                        return executeRequest();
                    }

                    public Boolean executeRequest() throws Exception {
                        try {
                            // Pauses briefly before fetching again; an interruption during the
                            // pause is ignored.
                            Thread.sleep(50L);
                        } catch (Exception localException) {
                        }
                        KeyRange range = (KeyRange) getRequest();
                        List<MessageInfo> msgs = context.getDataManager().getMemberStore().fetchMessagesFromServer(range.getKey(), range.getEnd(), range.getStart());
                        boolean flag = (msgs != null) && (msgs.size() > 0);
                        if (flag) {
                            MessageInfo[] allMsgs = context.getDataManager().getMemberStore().getMessageRange(sessionId, range.getEnd(), range.getStart());
                            // allMsgs starts at range.getEnd(), so positions are counted from the slot before it
                            List<MessageInfo> merged = mergeMessages(msgs, range.getEnd() - 1L, allMsgs);
                            context.getDataManager().saveMessages(merged);
                            // Posted only when the retry fetched messages, with the session id and
                            // the span, after the merged ones are saved.
                            NotificationDispatcher.post("NOTIFICATION_RETRY_MESSAGE_FROM_TO", new Object[]{range.getKey(), range.getEnd(), range.getStart()});
                        }
                        return flag;
                    }
                }));
            }
            // The second callback fires whenever gaps existed, even if nothing came back. It
            // carries the same array instance reported the first time, now possibly filled.
            if (callback != null) {
                callback.onResult(new Pair<>(true, messages));
            }
        }
        return messages;
    }

    /**
     * Puts each remote message at slot msgId - start - 1 when that slot is in range and empty, and
     * returns only the messages placed, so stored messages are never overwritten or saved again.
     * Example: with start 10, msgId 12 goes to slot 1 and msgId 10 gives -1 and is dropped. The
     * array passed in is modified.
     */
    private List<MessageInfo> mergeMessages(List<MessageInfo> remoteMessages, long start, MessageInfo[] localMessages) {
        List<MessageInfo> messages = new ArrayList<>();
        for (int i = 0; i < remoteMessages.size(); i++) {
            int position = (int) (remoteMessages.get(i).getMsgId() - start - 1L);
            if ((position < localMessages.length) && (position >= 0) && (localMessages[position] == null)) {
                messages.add(remoteMessages.get(i));
                localMessages[position] = remoteMessages.get(i);
            }
        }
        return messages;
    }

    /**
     * Attaches stored receipt JSON to each receipt message in the array. The query uses the
     * session id of the last receipt message found, so all entries are expected to share one
     * session. A null array, no receipt messages, or a null query result leave the array
     * unchanged.
     */
    private void fillMessageExtras(MessageInfo[] messages) {
        List<Long> messageIds = null;
        String sessionId = null;
        /* collect message IDs requiring extra receipt info */
        if (messages == null) {
            return;
        }
        for (MessageInfo msg : messages) {
            if (msg == null) continue;
            if (msg.isReceiptMsg()) {
                if (messageIds == null) {
                    messageIds = new ArrayList<>();
                }
                messageIds.add(msg.getMsgId());
                sessionId = msg.getSessionId();
            }
        }

        if (messageIds == null) {
            return;
        }
        List<Receipt> receipts = context.getDataManager().getMemberStore().queryReceipts
                (sessionId, messageIds);
        if (receipts == null) {
            return;
        }
        LongSparseArray<String> receiptMap = new LongSparseArray<>(receipts
                .size());
        for (Receipt receipt : receipts) {
            receiptMap.put(receipt.getMsgId(), receipt.getReadState());
        }
        for (MessageInfo msg : messages) {
            if (msg == null) {
                continue;
            }
            if (msg.isReceiptMsg()) {
                String json = receiptMap.get(msg.getMsgId());
                msg.setReceipt(JSON.parseObject(json));
            }
        }
    }

    /**
     * Runs on the global executor and never blocks the caller. Audio (4) calls prepareFile when it
     * has an id and its state is neither NOT_IN_SERVER nor EXITS, then falls through into the 5
     * and 6 case, so audio with a state below 4 is also queued for the read-state refresh. On
     * Wi-Fi, the first image of type 1 and the video preview of type 13 are downloaded under the
     * same state rules.
     */
    private void preloadMedia(final String sessionId, final MessageInfo[] messages) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<Long> msgIds = new ArrayList<>();
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] != null) {
                        JSONObject obj = MessageHelper.parseMessageContent(messages[i]);
                        if (obj == null) {
                            continue;
                        }
                        try {
                            int type = obj.getIntValue("msgType");
                            switch (type) {
                                case 4: {
                                    MessageItem msg = new MessageItem();
                                    MessageHelper.fillDisplayFields(msg, obj);
                                    UIAudioInfo audio = msg.getAudioInfo();
                                    if (!StringUtils.isEmpty(audio.getFileId())
                                            && (audio.getState() != UIFileInfo.State.NOT_IN_SERVER)
                                            && (audio.getState() != UIFileInfo.State.EXITS)) {
                                        ResourceDownloader.prepareFile(audio.getFileId());
                                    }
                                }
                                case 5:
                                case 6:
                                    if (messages[i].getMsgState() < 4) {
                                        msgIds.add(Long.valueOf(messages[i].getMsgId()));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (AppUtils.isWifiConnected(AppRuntime.instance.getContext())) {
                                // downloadType rises from 1 to 2 when the first image's
                                // getFileType() is within the cache model's auto-download limit.
                                int downloadType = 1;
                                if ((type == 1) || (type == 13)) {
                                    MessageItem tmp = new MessageItem();
                                    MessageHelper.fillDisplayFields(tmp, obj);
                                    if (type == 1) {
                                        if (!StringUtils.isEmpty(tmp.getFirstImage().getFileId())
                                                && (tmp.getFirstImage().getState()
                                                != UIFileInfo.State.NOT_IN_SERVER) && (tmp.getFirstImage().getState()
                                                != UIFileInfo.State.EXITS)) {
                                            if (tmp.getFirstImage().getFileType() <= context.getCacheModel()
                                                    .getAutoDownloadLimit()) {
                                                downloadType = 2;
                                            }
                                            ResourceDownloader.downloadImage(tmp.getFirstImage().getFileId(),
                                                    downloadType);
                                        }
                                    } else if (!StringUtils.isEmpty(tmp.getVideoInfo().getFileId())
                                            && (tmp.getVideoInfo().getState()
                                            != UIFileInfo.State.NOT_IN_SERVER) && (tmp.getVideoInfo().getState()
                                            != UIFileInfo.State.EXITS)) {
                                        ResourceDownloader.downloadPreviewFile(tmp.getVideoInfo().getFileId(),
                                                false);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.logThrowable(e);
                        }
                    }
                }
                // All collected ids share one updateMessageReadState call for the session.
                if (msgIds.size() > 0) {
                    updateMessageReadState(sessionId, msgIds);
                }
            }
        });
    }

    /**
     * For each message from another user, in a session that is not a type-two session, group or
     * group chat, the client store's notified mark for the sender is set and then cleared, in that
     * order. Messages whose session is not found are skipped.
     */
    @Override
    public void updateReadState(final List<MessageInfo> messageList) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                for (MessageInfo msg : messageList) {
                    long gid = msg.getSender();
                    SessionInfo session = AppRuntime.instance.getModelManager().getSessionModel().findSession(msg.getSessionId());
                    if (session != null) {
                        if ((gid != context.getAccountInfo().getGid()) && (!session.isTypeTwoSession()) &&
                                (!session.isGroup()) && (!session.isGroupChat())) {
                              context.getDataManager().getClientStore().markNotified(gid);
                              context.getDataManager().getClientStore().clearNotified(gid);
                        }
                    }
                }
            }
        });
    }

    /**
     * When to is 0 and from is not, it reads up to count messages before from and keeps the
     * store's order. Any other combination reads up to count messages after to, and the list is
     * reversed when to is not 0. Example: to 0 and from 0 read after 0 without reversing. The
     * callback runs on the worker thread.
     */
    private void queryMessagesTo(final String sessionId, final long from, final long to, final int count,
                                 final Callback<MessageInfo[]> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (LogUtils.isDebugBuild) {
                    LogUtils.debug("query msg to:" + to + ",count:" + count);
                }
                List<MessageInfo> messages = null;
                if ((to == 0) && (from != 0)) {
                    messages = context.getDataManager().getMemberStore()
                            .getMessagesBefore(sessionId, from, count);
                } else {
                    messages = context.getDataManager().getMemberStore().getMessagesAfter(sessionId, to, count);
                }
                MessageInfo[] result = null;
                if (messages != null) {
                    int p = 0;
                    result = new MessageInfo[messages.size()];
                    if (to != 0) {
                        // Copies in reverse: the store's last entry lands in result[0].
                        for (int i = result.length - 1; i >= 0; p++) {
                            result[p] = messages.get(i);
                            i--;
                        }
                    } else {
                        for (int i = 0; i < result.length; i++) {
                            result[i] = messages.get(i);
                        }
                    }
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * The store holds these temp rows in failed state (see saveMessage). Only the ids still in
     * pendingMsgIds are switched to pending, and only on the returned objects.
     */
    private List<MessageInfo> loadMessages(String sessionId) {
        List<MessageInfo> tempMsgList = this.context.getDataManager().getMemberStore().getSortedTempMessages(sessionId);
        if (tempMsgList != null) {
            // replace state pending
            for (int i = 0; i < tempMsgList.size(); i++) {
                MessageInfo info = tempMsgList.get(i);
                if (isPending(info.getId())) {
                    info.setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
                }
            }
        }
        return tempMsgList;
    }

    // ==================== message builders ====================

    public static JSONObject buildTextMessage(String text, Pair<Long, String>... items) {
        // No reference is passed; any items still switch the payload to msgType 10.
        return buildTextMessageWithAt(text, null, items);
    }

    /**
     * Splits text with TextSegmentParser. Emoji segments become objects keyed em; image-text,
     * plain and HTML segments become objects keyed txt. Other segment types are dropped, and order
     * is kept. Example: word, emoji, word gives three entries: txt, em, txt.
     */
    public static JSONArray parseEmojiText(String message) {
        JSONArray list = new JSONArray();
        AppRuntime appContext = AppRuntime.instance;
        List<TextSegment> segmentList = new TextSegmentParser().parseSegments(appContext.getContext(), message);
        for (TextSegment segment : segmentList) {
            switch (segment.getType()) {
                case EMOJI:
                    JSONObject obj = new JSONObject();
                    obj.put("em", message.substring(segment.getStart(), segment.getEnd()));
                    list.add(obj);
                    break;
                case IMG_TEXT:
                case PLAIN_TEXT:
                case HTML:
                    JSONObject obj2 = new JSONObject();
                    obj2.put("txt", message.substring(segment.getStart(), segment.getEnd()));
                    list.add(obj2);
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    // <gid, name>
    public static JSONObject buildTextMessageWithAt(String message, LocationInfo2 reference, Pair<Long, String>... items) {
        // With no items the payload is msgType 0 holding the parsed text. With items it is msgType
        // 10: atUser lists the gids in order, and an object with atList holding the names is
        // inserted at text[0]. The reference is used only when items exist. Example: items (5, A)
        // and (7, B) give atUser [5, 7] and atList [A, B].
        JSONObject msg = new JSONObject();
        JSONArray arrayContent = parseEmojiText(message);
        int msgType;
        if (items.length > 0) {
            msgType = 10;
        } else {
            msgType = 0;
        }
        msg.put("msgType", msgType);
        msg.put("text", arrayContent);
        if (msgType == 10) {
            List<Long> atUserList = new ArrayList<>();
            List<String> atUserNameList = new ArrayList<>();
            Pair<Long, String>[] normalAt = items.clone();
            for (int i = 0; i < items.length; i++) {
                atUserList.add(normalAt[i].first);
                atUserNameList.add(normalAt[i].second);
            }
            msg.put("atUser", atUserList);
            JSONObject nameList = new JSONObject();
            nameList.put("atList", atUserNameList);
            arrayContent.add(0, nameList);
            // A reference adds an at-sign plus senderName as text at index 1, right after atList.
            // It also adds a reference object with the quoted message's id, sender name, sender,
            // time, session and parsed text.
            if (reference != null) {
                JSONObject object = new JSONObject();
                object.put("txt", "@" + reference.getSenderName());
                arrayContent.add(1, object);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("msgId", reference.getMsgId());
                jsonObject.put("senderName", reference.getSenderName());
                jsonObject.put("sender", reference.getSender());
                jsonObject.put("time", reference.getTime());
                jsonObject.put("sessionId", reference.getSessionId());
                jsonObject.put("text", parseEmojiText(reference.getText()));
                msg.put("reference", jsonObject);
            }
        }
        return msg;
    }

    /**
     * msgType 7 with the receivers string as displayReceivers and the body parsed like text
     * messages; sendSmsMessage adds mobiles afterwards.
     */
    public static JSONObject buildDisplayMessage(String receiverString, String message) {
        JSONObject msg = new JSONObject();
        JSONArray arrayContent = parseEmojiText(message);
        msg.put("msgType", 7);
        msg.put("displayReceivers", receiverString);
        msg.put("text", arrayContent);
        return msg;
    }

    /**
     * msgType 21 notice in three text arrays, plus an others entry addressed to the current user's
     * gid with unDisplay true and its own texts. The file size for each string is read from the
     * attachment path. Own type-21 messages that MessageHelper.isUnDisplayed reports are not
     * posted by notifyNewMessage or markMessageSuccess.
     */
    public static JSONObject buildOfflineFileMessage(Attachment attachment) {
        JSONObject msg = new JSONObject();
        msg.put("msgType", 21);
        JSONArray arrayContent = new JSONArray();
        JSONArray arrayContentTraditionalChinese = new JSONArray();
        JSONArray arrayContentEn = new JSONArray();
        JSONObject objectSimplifiedChinese = new JSONObject();
        objectSimplifiedChinese.put("txt", String.format("对方已接收离线文件\"%s\"(%s)", attachment.getName(),
                FileUtils.formatFileSize(FileUtils.fileLength(attachment.getPath()))));
        arrayContent.add(objectSimplifiedChinese);

        JSONObject objectTraditionalChinese = new JSONObject();
        objectTraditionalChinese.put("txt", String.format("對方已下載離線檔案\"%s\"(%s)", attachment.getName(),
                FileUtils.formatFileSize(FileUtils.fileLength(attachment.getPath()))));
        arrayContentTraditionalChinese.add(objectTraditionalChinese);

        JSONObject objectEn = new JSONObject();
        objectEn.put("txt", String.format("File \"%s\"(%s)", attachment.getName(),
                FileUtils.formatFileSize(FileUtils.fileLength(attachment.getPath()))));
        arrayContentEn.add(objectEn);

        msg.put("simplified", arrayContent);
        msg.put("traditional", arrayContentTraditionalChinese);
        msg.put("english", arrayContentEn);
        JSONArray array = new JSONArray();
        JSONObject textObject = new JSONObject();
        JSONArray gIdArray = new JSONArray();
        gIdArray.add(AppSessionManager.getUserSession().getAccountInfo().getGid());
        textObject.put("gids", gIdArray);
        JSONArray otherNotes = new JSONArray();
        JSONArray otherNotesTraditionalChineseNotes = new JSONArray();
        JSONArray otherNotesEnNotes = new JSONArray();

        JSONObject objectOneTraditionalChinese = new JSONObject();
        objectOneTraditionalChinese.put("txt", String.format("你已接收离线文件\"%s\"(%s)", attachment.getName(),
                FileUtils.formatFileSize(FileUtils.fileLength(attachment.getPath()))));
        otherNotes.add(objectOneTraditionalChinese);

        JSONObject objectTwoTraditionalChinese = new JSONObject();
        objectTwoTraditionalChinese.put("txt", String.format("你已下載離線檔案\"%s\"(%s)", attachment.getName(),
                FileUtils.formatFileSize(FileUtils.fileLength(attachment.getPath()))));
        otherNotesTraditionalChineseNotes.add(objectTwoTraditionalChinese);

        JSONObject objectTwoEn = new JSONObject();
        objectTwoEn.put("txt", String.format("你已下載離線檔案\"%s\"(%s)", attachment.getName(),
                FileUtils.formatFileSize(FileUtils.fileLength(attachment.getPath()))));
        otherNotesEnNotes.add(objectTwoEn);

        textObject.put("simplified", otherNotes);
        textObject.put("traditional", otherNotesTraditionalChineseNotes);
        textObject.put("english", otherNotesEnNotes);
        textObject.put("unDisplay", true);
        array.add(textObject);
        msg.put("others", array);

        return msg;
    }

    /**
     * msgType 10 with isAnnouncement true. The text holds, in order, atList, a fixed label, the
     * title with a newline, the content, and a newline with the all-members mention. atUser holds
     * the single id 1, paired with the all-members name.
     */
    public static JSONObject buildAnnouncementMessage(String title, String content) {
        JSONObject msg = new JSONObject();

        JSONArray arrayContent = new JSONArray();

        JSONObject object1 = new JSONObject();
        object1.put("txt", "[公告] ");
        arrayContent.add(object1);

        JSONObject object2 = new JSONObject();
        object2.put("txt", title + "\n");
        arrayContent.add(object2);

        JSONObject object3 = new JSONObject();
        object3.put("txt", content);
        arrayContent.add(object3);

        JSONObject object4 = new JSONObject();
        object4.put("txt", "\n@" + ResourceUtils.getString(AppResources.StringRes.all_members));
        arrayContent.add(object4);

        msg.put("msgType", 10);
        msg.put("text", arrayContent);
        msg.put("isAnnouncement", true);

        List<Long> atUserList = new ArrayList<>();
        List<String> atUserNameList = new ArrayList<>();
        atUserList.add(1L);
        atUserNameList.add("@" + ResourceUtils.getString(AppResources.StringRes.all_members));
        msg.put("atUser", atUserList);
        JSONObject nameList = new JSONObject();
        nameList.put("atList", atUserNameList);
        arrayContent.add(0, nameList);
        return msg;
    }


    /**
     * Resends the first temp row for the id. Rows without a resend id are ignored; otherwise the
     * resend id is set to the current message id. If a task is already running under buildTaskKey
     * for this session and id, nothing is resent. The send time is refreshed, then a null tag goes
     * through sendMessageToServer and a tag through sendMessageWithAnalytics, both on the calling
     * thread.
     */
    private void resendMessage(String taskTag, String sessionId, long msgId) {
        MessageInfo msg = this.context.getDataManager().getMemberStore().getFirstTempMessage(sessionId, msgId);
        if ((msg == null) || (msg.getResendId() == null)) return;
        msg.setResendId(msg.getMsgId());
        String failedTaskKey = buildTaskKey(msg.getSessionId(), msg.getMsgId());
        if (TaskRunner.isRunning(failedTaskKey)) {
            LogUtils.info("failed to resend " + failedTaskKey);
            return;
        }
        msg.setSendTime(System.currentTimeMillis());
        if (taskTag == null) {
            sendMessageToServer(msg);
        } else {
            sendMessageWithAnalytics(msg, taskTag);
        }
    }

    private void retryMessage(final String sessionId, final long msgId) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                resendMessage(null, sessionId, msgId);
            }
        });
    }

    /**
     * Creates a new outgoing message from the current user with the given JSON, the current time
     * as send time, and failed state. msgAttr 1000 is set when receipts are on for the session. It
     * stays failed until saveMessage marks it pending.
     */
    private MessageInfo createFailedMessage(String sessionId, String jsonMessage) {
        UserAccountInfo account = this.context.getAccountInfo();
        MessageInfo tmpMsg = new MessageInfo();
        tmpMsg.setSendTime(System.currentTimeMillis());
        tmpMsg.setSender(account.getGid());
        tmpMsg.setSessionId(sessionId);
        tmpMsg.setContent(jsonMessage);
        tmpMsg.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
        if (this.context.getDataManager().getSettingsStore().isSessionReceipt(sessionId)) {
            tmpMsg.setMsgAttr(1000);
        }
        return tmpMsg;
    }

    @Override
    protected void sendJsonMessage(String sessionId, JSONObject jsonMessage) {
        String content = JSON.toJSONString(jsonMessage);
        MessageInfo tmpMsg = createFailedMessage(sessionId, content);
        sendMessageToServer(tmpMsg);
    }

    /**
     * Records a READY attachment that maps the id to a local path, with the given content type and
     * file state. Callers stop sending when this returns false.
     */
    private boolean saveAttachment(String id, String path, int contentType, int state) {
        Attachment attachment = new Attachment();
        attachment.setPath(path);
        attachment.setFileId(id);
        attachment.setFileState(state);
        attachment.setContentType(contentType);
        attachment.setState(Attachment.AttachmentState.READY.getValue());
        return this.context.getFileDataModel().saveAttachment(attachment);
    }

    /**
     * Returns -1 for a null object or a read error; sendMessageToServer, sendMessageWithAnalytics
     * and sendSms stop on -1.
     */
    private int getMsgType(JSONObject jsonObject) {
        try {
            if (jsonObject != null)
                return jsonObject.getIntValue("msgType");
        } catch (Exception e) {
            return -1;
        }

        return -1;
    }

    /**
     * For analytics: the time field of types 4 and 13, 0 for other types, and -1 for null or a
     * read error.
     */
    private int getUseTime(JSONObject jsonObj) {
        if (jsonObj == null) {
            return -1;
        }
        try {
            int type = jsonObj.getIntValue("msgType");
            if (type == 4) {
                return jsonObj.getIntValue("time");
            }
            if (type == 13) {
                return jsonObj.getIntValue("time");
            }
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * For analytics: the size field for types 3, 4, 11, 13 and 18; for type 0 the summed lengths
     * of all em and txt strings; 0 for other types; -1 on null or error. Example: type 0 text with
     * a 5-character txt and a 3-character em gives 8.
     */
    private int getMsgSize(JSONObject jsonObj) {
        if (jsonObj == null) {
            return -1;
        }
        try {
            int type = jsonObj.getIntValue("msgType");
            int size = 0;
            switch (type) {
                case 3:
                case 4:
                case 13:
                case 18:
                case 11:
                    size = jsonObj.getIntValue("size");
                    break;
                case 0:
                    JSONArray arry = jsonObj.getJSONArray("text");
                    for (int i = 0; i < arry.size(); i++) {
                        JSONObject obj = arry.getJSONObject(i);
                        if (obj.containsKey("em")) {
                            size += obj.getString("em").length();
                        }
                        if (obj.containsKey("txt")) {
                            size += obj.getString("txt").length();
                        }
                    }
                    break;
            }
            return size;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Drops content without a readable msgType. Otherwise the message is stored through
     * saveMessage (failed in the store, pending in memory) and, if storing worked, submitted to
     * RetryThread under a fresh UUID with its session and message id. The RetryThread callback
     * marks the message failed whatever value it receives.
     */
    @Override
    protected void sendMessageToServer(final MessageInfo info) {
        JSONObject jsonMessage = MessageHelper.parseMessageContent(info);
        int msgType = getMsgType(jsonMessage);
        if (msgType == -1) return;
        boolean success = saveMessage(info);
        if (!success) return;
        RetryThread.submit(UUID.randomUUID().toString(), info.getSessionId(),
                info.getMsgId(), new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        markMessageFailed(info);
                    }
                });
    }

    /**
     * Uploads any attachment and posts the send request only when the upload reports success. It
     * then settles the message state and tracks one analytics event under a new trace id.
     */
    protected void sendMessageWithAnalytics(final MessageInfo info, final String taskTag) {
        final JSONObject jsonMessage = MessageHelper.parseMessageContent(info);
        final int msgType = getMsgType(jsonMessage);
        if (msgType == -1) return;
        final String traceId = YDAnalytics.getInstance().newTraceId();
        uploadMessageContent(info, jsonMessage, new Callback<Pair<Integer, UIFileInfo>>() {
            @Override
            public void onResult(Pair<Integer, UIFileInfo> param) {
                int errco = param.first;
                UIFileInfo fileInfo = param.second;
                boolean success = false;
                // Three outcomes. If the upload and the request both succeed, the message is saved
                // as sent and RetryThread gets true. With a tag and either a local failure or a
                // failed request, RetryThread gets false, and the message is marked failed only if
                // reportResult returns false. Anything else (size limit, network or upload error,
                // or no tag) marks it failed and reports true.
                if (errco == STATE_SUCCESS && sendMessageRequest(info, msgType, taskTag)) {
                    markMessageSuccess(info);
                    RetryThread.reportResult(taskTag, true);
                    success = true;
                } else if (taskTag != null && (errco == STATE_LOCAL_FAIL || errco == STATE_SUCCESS)) {
                    boolean flag = RetryThread.reportResult(taskTag, false);
                    if (!flag) {
                        markMessageFailed(info);
                    }
                } else {
                    markMessageFailed(info);
                    RetryThread.reportResult(taskTag, true);
                }

                // The session must exist, because its pending count goes into the event.
                SessionInfo s = AppRuntime.instance.getModelManager().getSessionModel().findSession(info.getSessionId());
                // Types without a mapping below, such as 11 or 13, are tracked as PLAIN_TEXT.
                YDAnalytics.EventContentType channel = YDAnalytics.EventContentType.PLAIN_TEXT;
                if (msgType == 0) {
                    channel = YDAnalytics.EventContentType.PLAIN_TEXT;
                } else if (msgType == 1) {
                    channel = YDAnalytics.EventContentType.IMG_TEXT;
                } else if (msgType == 3) {
                    channel = YDAnalytics.EventContentType.FILE;
                } else if (msgType == 22) {
                    channel = YDAnalytics.EventContentType.VOTE;
                } else if (msgType == 20) {
                    channel = YDAnalytics.EventContentType.REVOCATION;
                } else if (msgType == 26) {
                    channel = YDAnalytics.EventContentType.LOCATION;
                } else if (msgType == 7) {
                    channel = YDAnalytics.EventContentType.SMS;
                } else if (msgType == 10) {
                    channel = YDAnalytics.EventContentType.AT;
                } else if (msgType == 4) {
                    channel = YDAnalytics.EventContentType.VOICE;
                } else if (msgType == 12) {
                    channel = YDAnalytics.EventContentType.COMPOUND_MESSAGES;
                } else if (msgType == 18) {
                    channel = YDAnalytics.EventContentType.APP_FILE;
                } else if (msgType == 15) {
                    channel = YDAnalytics.EventContentType.APP_TEXT;
                } else if (msgType == 16) {
                    channel = YDAnalytics.EventContentType.APP_IMG;
                }
                YDAnalytics.MsgEventInfo event = new YDAnalytics.MsgEventInfo();
                event.setErr_co(errco);
                event.setIs_receipt(info.isReceiptMsg());
                event.setIs_success(success);
                event.setNumber(s.getPendingCount());
                event.setSize(getMsgSize(jsonMessage));
                event.setSubtype("");
                event.setUse_time(getUseTime(jsonMessage));
                event.setEventType(YDAnalytics.EventType.MESSAGE);
                event.setContentType(channel);
                YDAnalytics.getInstance().track(traceId, event);
            }
        });
    }

    /**
     * @param info
     * @param mobiles
     * @return first is err, second is list<List<String>,List<String>> ,value0 is s list, value1 is fail list
     */
    protected Pair<Integer, Pair<List<String>, List<String>>> sendSms(final MessageInfo info, final List<String> mobiles) {
        // Synchronous. Posts the SMS request under a fresh UUID tag and marks the message sent
        // only when the first value is 0. Unreadable content returns (-1, null) without a request.
        JSONObject jsonMessage = MessageHelper.parseMessageContent(info);
        int msgType = getMsgType(jsonMessage);
        if (msgType == -1) return new Pair<>(-1, null);
        Pair<Integer, Pair<List<String>, List<String>>> result = requestSendSms(info, jsonMessage,
                UUID.randomUUID().toString(), mobiles);
        if (result.first == 0) {
            markMessageSuccess(info);
        }
        return result;
    }

    /**
     * Turns a confirmed send into a stored message. It clears the message from pendingMsgIds,
     * marks it succeeded, zeroes its local value, deletes the temp row by tempId, inserts it,
     * informs the session model, and resets the max shown id to 0. Own type-21 messages that
     * MessageHelper reports as undisplayed stop there, so neither RECEIVE_NEW_MSG nor
     * FetchMessageNotification is posted for them.
     */
    private void markMessageSuccess(MessageInfo info) {
        // Removal uses the temp row's id, so it must come before setId(0) below; afterwards
        // loadMessages no longer reports this row as pending.
        this.pendingMsgIds.remove(info.getId());
        info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        info.setLocalValue(0L);
        updateMessageSequence(info);
        // the id held so far is the temp row's, no row of messages: the confirmed message is inserted
        info.setId(0L);
        this.context.getDataManager().saveMessage(info);
        this.context.getSessionModel().onNewMessage(info);
        this.context.getDataManager().getSessionStore().setMaxShowMsgId(info.getSessionId(), 0L);

        // 未显退不通知
        JSONObject obj = MessageHelper.parseMessageContent(info);
        int type = MessageHelper.getMsgType(obj);
        if (info.getSender() == AppSessionManager.getUserSession().getAccountInfo().getGid()
                && type == 21) {
            if (MessageHelper.isUnDisplayed(obj)) return;
        }

        notifyNewMessage(info);
        NotificationDispatcher.post("FetchMessageNotification", info);
    }

    /**
     * Only deletes the temp row identified by getTempId; the confirmed message is saved by the
     * caller.
     */
    private void updateMessageSequence(MessageInfo info) {
        this.context.getDataManager().getMemberStore().deleteTempMessage(info.getSessionId(), info.getTempId());
    }

    /**
     * Leaves the stored row as saveMessage wrote it, in failed state, and posts a failed copy for
     * listeners.
     */
    private void markMessageFailed(MessageInfo info) {
        this.pendingMsgIds.remove(info.getId());
        info.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
        notifyNewMessage(info);
    }

    /**
     * The row is written in failed state, so anything never confirmed stays failed in storage. The
     * in-memory object then becomes pending, its id as it stands after saveUnsentMessage is added
     * to pendingMsgIds, and a copy is posted. Returns the store's result.
     */
    private boolean saveMessage(MessageInfo info) {
        info.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
        boolean result = this.context.getDataManager().saveUnsentMessage(info);
        info.setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
        pendingMsgIds.add(info.getId());
        notifyNewMessage(info);
        return result;
    }

    /**
     * Maps a payload to (file id, local path) using the matching MessageHelper filler: audio for
     * 4, the last img entry in text for 1, file for 3 and 11, video for 13, the img object for 16,
     * and the file object for 18. Other types and parse errors give null.
     */
    protected static Pair<String, String> parseUIFileInfo(JSONObject msgContent) {
        try {
            UIFileInfo fileInfo = null;
            int type = msgContent.getIntValue("msgType");
            switch (type) {
                case 4:
                    fileInfo = new UIAudioInfo();
                    MessageHelper.fillAudioInfo((UIAudioInfo) fileInfo, msgContent);
                    break;
                case 1:
                    JSONArray mixes = msgContent.getJSONArray("text");
                    for (int j = 0; j <= mixes.size() - 1; j++) {
                        JSONObject content = mixes.getJSONObject(j);
                        if (content.containsKey("img")) {
                            JSONObject current = content.getJSONObject("img");
                            fileInfo = new UIImageInfo();
                            MessageHelper.fillImageInfo((UIImageInfo) fileInfo, current);
                        }
                    }
                    break;
                case 11:
                case 3:
                    fileInfo = new UIFileInfo();
                    MessageHelper.fillFileInfo(fileInfo, msgContent);
                    break;
                case 13:
                    fileInfo = new UIVideoInfo();
                    MessageHelper.fillVideoInfo((UIVideoInfo) fileInfo, msgContent);
                    break;
                case 16:
                    fileInfo = new UIImageInfo();
                    MessageHelper.fillImageInfo((UIImageInfo) fileInfo, msgContent.getJSONObject("img"));
                    break;
                case 18:
                    fileInfo = new UIFileInfo();
                    JSONObject fileContent = msgContent.getJSONObject("file");
                    MessageHelper.fillFileInfo(fileInfo, fileContent);
                    break;
            }
            if (fileInfo == null) return null;
            return new Pair<>(fileInfo.getFileId(), fileInfo.getLocalPath());
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
        return null;
    }

    /* first item is error code, second is UIFileInfo */
    private void uploadMessageContent(final MessageInfo info, JSONObject msgContent,
                                      Callback<Pair<Integer, UIFileInfo>> callback) {
        // Reports (state code, file info) through the callback, mostly on the calling thread; the
        // QINIU path reports from the upload completion handler instead. fileType is the
        // checkFileLimit selector for the chosen content.
        try {
            UploadResult uploadResult = new UploadResult();
            int msgType = msgContent.getIntValue("msgType");
            boolean isOriginal = false;
            int fileType = 0;
            MsgSegmentBase.ContentType contentType;
            UIFileInfo fileInfo;

            // Only msgType 11 takes the token-based path below, which skips the server search.
            int qiniuFile = 0;
            if (msgType == 11) {
                qiniuFile = 1;
            }

            switch (msgType) {
                case 1:
                    contentType = MsgSegmentBase.ContentType.IMAGE;
                    fileInfo = null;
                    JSONArray mixes = msgContent.getJSONArray("text");
                    for (int i = 0; i < mixes.size(); i++) {
                        JSONObject content = mixes.getJSONObject(i);
                        if (content.containsKey("img")) {
                            JSONObject image = content.getJSONObject("img");
                            fileInfo = new UIImageInfo();
                            MessageHelper.fillImageInfo((UIImageInfo) fileInfo, image);
                            boolean isGif = image.containsKey("isGif") && (image.getIntValue("isGif") == 1);
                            // isOrig is read once and removed from msgContent. info's content
                            // picks up that removal only if updateFileId rewrites it.
                            if (image.containsKey("isOrig")) {
                                isOriginal = image.getBoolean("isOrig");
                                image.remove("isOrig");
                            }
                            // Images that are neither GIF nor original upload the scaled copy when
                            // one exists. Path and id switch to it, and updateFileId records the
                            // new id against the old path and rewrites the message. The loop stops
                            // at the first img entry.
                            if (!isGif && !isOriginal) {
                                String scaledPath = ImageUtils.getScaledImagePath(fileInfo.getLocalPath());
                                if (!StringUtils.isEmpty(scaledPath)) {
                                    String oldPath = fileInfo.getLocalPath();
                                    fileInfo.setLocalPath(scaledPath);
                                    fileInfo.setFileId(CipherHttp.FileId(scaledPath));
                                    updateFileId(info, msgContent, fileInfo.getFileId(), oldPath);
                                }
                            }
                            break;
                        }
                    }
                    fileType = 0;
                    break;
                case 4:
                    fileType = 2;
                    contentType = MsgSegmentBase.ContentType.AUDIO;
                    fileInfo = new UIAudioInfo();
                    MessageHelper.fillAudioInfo((UIAudioInfo) fileInfo, msgContent);
                    break;
                case 3:
                    contentType = MsgSegmentBase.ContentType.FILE;
                    fileInfo = new UIFileInfo();
                    MessageHelper.fillFileInfo(fileInfo, msgContent);
                    fileType = 1;
                    break;
                case 11:
                    contentType = MsgSegmentBase.ContentType.QINIUFILE;
                    fileInfo = new UIFileInfo();
                    MessageHelper.fillFileInfo(fileInfo, msgContent);
                    fileType = 1;
                    break;
                case 13:
                    fileType = 3;
                    contentType = MsgSegmentBase.ContentType.VIDEO;
                    fileInfo = new UIVideoInfo();
                    MessageHelper.fillVideoInfo((UIVideoInfo) fileInfo, msgContent);
                    break;
                case 18:
                    contentType = MsgSegmentBase.ContentType.APP_FILE;
                    fileInfo = new UIFileInfo();
                    JSONObject fileContent = msgContent.getJSONObject("file");
                    MessageHelper.fillFileInfo(fileInfo, fileContent);
                    fileType = 1;
                    break;
                case 16:
                    contentType = MsgSegmentBase.ContentType.APP_IMG;
                    fileInfo = new UIImageInfo();
                    JSONObject img = msgContent.getJSONObject("img");
                    MessageHelper.fillImageInfo((UIImageInfo) fileInfo, img);
                    if (img.containsKey("isOrig")) {
                        isOriginal = img.getBoolean("isOrig");
                        img.remove("isOrig");
                    }
                    if (!isOriginal) {
                        String scaledPath = ImageUtils.getScaledImagePath(fileInfo.getLocalPath());
                        if (!StringUtils.isEmpty(scaledPath)) {
                            String oldPath = fileInfo.getLocalPath();
                            fileInfo.setLocalPath(scaledPath);
                            fileInfo.setFileId(CipherHttp.FileId(scaledPath));
                            updateFileId(info, msgContent, fileInfo.getFileId(), oldPath);
                        }
                    }
                    fileType = 0;
                    break;
                // Location messages upload the map image found by fileId after refreshing its
                // state; with no local file, the message is sent without an upload.
                case 26:
                    contentType = MsgSegmentBase.ContentType.FILE;
                    fileInfo = new UIFileInfo();
                    fileInfo.setFileId(msgContent.getString("fileId"));
                    MessageHelper.refreshFileState(fileInfo);
                    if (!new File(fileInfo.getLocalPath()).isFile()) {
                        callback.onResult(new Pair<>(STATE_SUCCESS, fileInfo));
                        return;
                    }
                    fileType = 0;
                    break;
                default:
                    fileType = 0;
                    fileInfo = null;
                    contentType = null;
                    break;
            }
            // Types with no file skip the upload and report success at once.
            if (fileInfo == null) {
                callback.onResult(new Pair<>(STATE_SUCCESS, fileInfo));
                return;
            }
            final String fileId = fileInfo.getFileId();
            final String filePath = fileInfo.getLocalPath();
            // A local path that no longer exists posts LOCAL_FILE_IS_NOT_EXIST and ends with
            // UPLOAD_ERROR, before any network call.
            if (!FileUtils.fileExists(filePath)) {
                NotificationDispatcher.post("LOCAL_FILE_IS_NOT_EXIST");
                callback.onResult(new Pair<>(STATE_UPLOAD_ERROR, fileInfo));
                return;
            }

            // QINIU: no token pair is a local failure. A true first value means an upload is
            // needed, after the local size check, through uploadEncryptedFile with the key and
            // name from the pair. A false first value means there is nothing to upload, and
            // reports success.
            if (qiniuFile == 1) {
                Pair<Boolean, Pair<String, String>> pair = this.context.getUploadModel().getUploadToken(fileId);
                if (pair == null) {
                    callback.onResult(new Pair<>(STATE_LOCAL_FAIL, fileInfo));
                } else {
                    if (pair.first) {
                        if (!checkFileLimit(info.getSessionId(), fileType,
                                filePath, isOriginal)) {
                            callback.onResult(new Pair<>(STATE_EXCEED_LIMIT, fileInfo));
                            return;
                        }
                        Pair<String, String> fileKeyAndName = pair.second;
                        uploadEncryptedFile(info, fileKeyAndName.first, fileKeyAndName.second, fileId, filePath, callback);
                        return;
                    }
                    callback.onResult(new Pair<>(STATE_SUCCESS, fileInfo));
                }
                return;
            }


            SessionInfo session = this.context.getSessionModel().findSession(info.getSessionId());
            // Non-audio files are first looked up on the server by id, session and base name. An
            // existing copy counts as success, and a server-side limit posts SERVER_EXCEED_LIMIT.
            // Audio is always uploaded.
            if (msgType != 4) {
                // 在服务器端是否存在
                String baseName = FileUtils.getBaseName(filePath);
                searchFile(session.isTenOrElevenType(),
                        fileId, session.getSessionId(), baseName, contentType, uploadResult);
                if (uploadResult.exists) {
                    callback.onResult(new Pair<>(STATE_SUCCESS, fileInfo));
                    return;
                }
                if (uploadResult.exceeded) {
                    NotificationDispatcher.post("SERVER_EXCEED_LIMIT");
                    callback.onResult(new Pair<>(STATE_EXCEED_LIMIT, fileInfo));
                    return;
                }
            }

            // 本地判断文件限制大小
            if (!checkFileLimit(info.getSessionId(), fileType, filePath, isOriginal)) {
                callback.onResult(new Pair<>(STATE_EXCEED_LIMIT, fileInfo));
                return;
            }
            // A failed upload reports NETWORK_ERROR.
            if (!uploadAttachment(info, session.isTenOrElevenType(), fileId, contentType, filePath, uploadResult)) {
                callback.onResult(new Pair<>(STATE_NETWORK_ERROR, fileInfo));
                return;
            }
            // If the server returned an id differing, ignoring case, from the local one, the file
            // info and the message content switch to the server id.
            if (!StringUtils.isEqualIgnoreCase(fileId, uploadResult.fileGuid)) {
                fileInfo.setFileId(uploadResult.fileGuid);
                updateFileId(info, msgContent, uploadResult.fileGuid, filePath);
            }
            callback.onResult(new Pair<>(STATE_SUCCESS, fileInfo));
        } catch (Exception e) {
            // Any exception ends as UPLOAD_ERROR with null file info.
            LogUtils.error(e.toString());
            callback.onResult(new Pair<>(STATE_UPLOAD_ERROR, null));
        }
    }

    /**
     * Writes a new file id into the payload and into the MessageInfo content, and records an IMAGE
     * or FILE attachment for the new id pointing at oldPath. Type 1 edits text[0].img, 16 edits
     * img, 18 edits file, and 3 edits the top level; other types change nothing. Errors are logged
     * and swallowed.
     */
    private void updateFileId(MessageInfo updateInfo, JSONObject content, String fileId, String oldPath) {
        try {
            int type = content.getIntValue("msgType");
            JSONObject fileObj = null;
            switch (type) {
                case 1:
                    saveAttachment(fileId, oldPath, MsgSegmentBase.ContentType.IMAGE.getValue(), 2);
                    JSONArray mixes = content.getJSONArray("text");
                    JSONObject image = mixes.getJSONObject(0).getJSONObject("img");
                    fileObj = image;
                    break;
                case 16:
                    saveAttachment(fileId, oldPath, MsgSegmentBase.ContentType.IMAGE.getValue(), 2);
                    fileObj = content.getJSONObject("img");
                    break;
                case 18:
                    fileObj = content.getJSONObject("file");
                    saveAttachment(fileId, oldPath, MsgSegmentBase.ContentType.FILE.getValue(), 2);
                    break;
                case 3:
                    saveAttachment(fileId, oldPath, MsgSegmentBase.ContentType.FILE.getValue(), 2);
                    fileObj = content;
                    break;
            }
            if (fileObj != null) {
                fileObj.put("id", fileId);
                updateInfo.setContent(content.toJSONString());
            }
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
    }

    @Override
    public void revokeMessage(final String sessionId, final long msgId) {
        // Asks the member store to recall the message, using the RCA variant when
        // isTenOrElevenType is true. Code 0 reloads the message through fetchMessage, and a null
        // reload turns the code into -1. Code and message go out in one revocation notice.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                int code = context.getDataManager().getMemberStore().recallMessage(session.isTenOrElevenType(), sessionId, msgId);
                MessageInfo message = null;
                if (code == 0) {
                    message = fetchMessage(sessionId, msgId);
                    if (message == null) {
                        code = -1;
                    }
                }
                notifyRevocation(code, message);
            }
        });
    }

    @Override
    public void sendOfflineFile(final String sessionId, final Attachment attachment) {
        // Only single or assistant sessions. The msgType 21 notice is marked deleted before it
        // goes through sendMessageToServer.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                SessionInfo session = context.getSessionModel().findSession(sessionId);
                if (!session.isSingleOrAssistant()) return;
                JSONObject content = buildOfflineFileMessage(attachment);
                String message = JSON.toJSONString(content);
                MessageInfo info = createFailedMessage(sessionId, message);
                info.markDeleted();
                sendMessageToServer(info);
            }
        });
    }

    @Override
    public void onRevoked(final String sessionId, final long msgId) {
        // Revocation reported by the server: the message is reloaded, and the notice with code 0
        // is posted only when the reload returns a message.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                MessageInfo message = fetchMessage(sessionId, msgId);
                if (message != null) {
                    notifyRevocation(0, message);
                }
            }
        });
    }

    private void notifyRevocation(int code, MessageInfo message) {
        NotificationDispatcher.post("NONOTIFICATION_REVOCATION_MESSAGE", code, message);
    }

    /**
     * Drops cache and search entries for the id, then runs the member store's retryMessage on the
     * message DB update executor and blocks until it returns the reloaded message.
     */
    private MessageInfo fetchMessage(final String sessionId, final long msgId) {
        this.context.getFileDataModel().getSessionCacheSize(sessionId, msgId);
        ArrayList<Long> msgIds = new ArrayList<Long>();
        msgIds.add(msgId);
        this.context.getDataManager().deleteSearchMessages(sessionId, msgIds);

        AsyncTaskRunner<MessageInfo> runner = new AsyncTaskRunner<>(new BackgroundTask<MessageInfo>() {
            @Override
            public MessageInfo call() throws Exception {
                MessageInfo info = context.getDataManager().getMemberStore().retryMessage(sessionId, msgId);
                return info;
            }
        });
        this.context.getDataManager().getMessageDBUpdateExecutor().submit(runner);
        MessageInfo info = runner.get();
        return info;
    }

    /**
     * Encrypted sources are decrypted to temp, then zipped and encrypted with a fresh key into a
     * unique Tmp file. The upload uses the token pair's key and share id. The temp copy is deleted
     * right after zipping, and the zip after completion. On an OK response, id, zipped size, name
     * and key go to recordUpload, and the result is SUCCESS or LOCAL_FAIL depending on that save;
     * other responses give NETWORK_ERROR.
     */
    private void uploadEncryptedFile(final MessageInfo info, String fileKey, String shareId, final String fileId, String path,
                                     final Callback<Pair<Integer, UIFileInfo>> callback) {
        final String shareName = FileUtils.getBaseName(path);
        String tmpFile = FileUtils.decryptToTemp(path, fileId);
        String sourcePath = tmpFile != null ? tmpFile + "/" + fileId : path;
        String cacheDir = this.context.getDataManager().getPath(FileUtils.PathType.Tmp);
        FileUtils.ensureDirectory(cacheDir);
        final String zipFilePath = AppUtils.getUniqueFilePath(cacheDir, fileId, 0);
        final String key = CipherHttp.EncryptKey();
        boolean success = CipherHttp.ZipAndEncryptFile(sourcePath, zipFilePath, key);
        if (tmpFile != null) {
            FileUtils.deleteAsync(tmpFile);
        }
        if (!success) {
            callback.onResult(new Pair<>(STATE_UPLOAD_ERROR, (UIFileInfo) null));
            return;
        }
        this.context.getUploadModel().uploadFile(fileKey, zipFilePath, shareId,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String uploadKey, ResponseInfo responseInfo, org.json.JSONObject res) {
                        long fileSize = FileUtils.fileLength(zipFilePath);
                        final UIFileInfo fileInfo = new UIFileInfo();
                        // setFileType receives the zipped size here.
                        fileInfo.setFileType((int) fileSize);
                        fileInfo.setFileName(shareName);
                        fileInfo.setFileId(fileId);
                        fileInfo.setLocalPath(zipFilePath);
                        fileInfo.setSelected(true);
                        if (responseInfo.isOK()) {
                            boolean saved = context.getUploadModel().recordUpload(fileId, fileSize, shareName, key);
                            callback.onResult(new Pair<>(saved ? STATE_SUCCESS : STATE_LOCAL_FAIL, fileInfo));
                        } else {
                            callback.onResult(new Pair<Integer, UIFileInfo>(STATE_NETWORK_ERROR, fileInfo));
                        }
                        FileUtils.deleteAsync(zipFilePath);
                    }
                }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String uploadKey, double percent) {
                // Progress notices pass percent / 100 as their last value, with fixed 100.0 in the
                // other slots.
                notifyUploadProgress(info, fileId, 100.0, 100.0, 100.0, percent / 100.0);
            }
        }, null));
    }

    @Override
    public void prepareUploadFile(final String filePath, final boolean isOriginal, final Callback<Pair<String, Integer>> callback) {
        // Non-original images upload the copy path from getScaledImagePath. The upload runs with
        // no session as FILE content, and the (file guid, state) pair is delivered on the main
        // executor.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                String localPath;
                if (!isOriginal) {
                    String scaledPath = ImageUtils.getScaledImagePath(filePath);
                    localPath = scaledPath;
                } else {
                    localPath = filePath;
                }

                final Pair<String, Integer> result = uploadFile(
                        null,
                        localPath,
                        MsgSegmentBase.ContentType.FILE);

                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    @Override
    public void sendSessionSpaceFile(final String sessionId, final String path,
                                     Callback<JSONObject> callback) {
        uploadSpaceFile(sessionId, path, MsgSegmentBase.ContentType.SESSION_SPACE_FILE, callback);
    }

    @Override
    public void sendNetDiskFile(final String sessionId, final String path, Callback<JSONObject> callback) {
        uploadSpaceFile(sessionId, path, MsgSegmentBase.ContentType.NET_DISK_FILE, callback);
    }

    /**
     * Runs UploadFileTask under a fresh UUID tag through TaskRunner; the same tag is also passed
     * to the task.
     */
    public void uploadSpaceFile(String sessionId, String filePath, MsgSegmentBase.ContentType type,
                                Callback<JSONObject> callback) {
        String tag = UUID.randomUUID().toString();
        TaskRunner.execute(tag, new AsyncTaskRunner<>(new UploadFileTask(this, filePath, sessionId, type, tag, callback)));
    }

    /**
     * Builds the progress JSON and delivers it on the main executor. progress is countSize * 100 /
     * chunkSize, so 50 of 200 gives 25.0; updateTime is in seconds.
     */
    void notifyProgressState(String owner,
                                     String target,
                                     String localPath,
                                     String taskId,
                                     String fileName,
                                     long fileSize,
                                     double countSize,
                                     double chunkSize,
                                     int taskState,
                                     final Callback<JSONObject> callback) {
        final JSONObject result = new JSONObject();
        result.put("fileGuid", owner);
        result.put("clientGuid", target);
        result.put("fileId", taskId);
        result.put("fileName", fileName);
        result.put("fileSize", fileSize);
        result.put("progress", countSize * 100. / chunkSize);
        result.put("updateTime", System.currentTimeMillis() / 1000);
        result.put("state", taskState);
        TaskExecutors.getMainExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                callback.onResult(result);
            }
        });
    }

    /*
     * first is fileGuid, second is the upload state
     */
    Pair<String, Integer> uploadFile(final String sessionId, final String path,
                                             final MsgSegmentBase.ContentType contentType, CipherHttpCallback... callback) {
        // A missing file fails at once with a null guid.
        if (!FileUtils.fileExists(path)) return new Pair<>(null, STATE_LOCAL_FAIL);

        final String shareId = CipherHttp.FileId(path);
        String shareName = FileUtils.getBaseName(path);

        // Searches first, always on the non-RCA endpoint. errorCode is checked before exists and
        // exceeded, so a failure reply that also set exists, through status 1104 or 1105, still
        // returns LOCAL_FAIL.
        UploadResult uploadResult = new UploadResult();
        searchFile(false, shareId, sessionId, shareName, contentType, uploadResult);
        if (uploadResult.errorCode != 0) {
            return new Pair<>(uploadResult.fileGuid, STATE_LOCAL_FAIL);
        }
        if (uploadResult.exists) {
            return new Pair<>(uploadResult.fileGuid, STATE_SUCCESS);
        }
        if (uploadResult.exceeded) {
            return new Pair<>(uploadResult.fileGuid, STATE_EXCEED_LIMIT);
        }

        // The upload URL is resolved when requested, from the content type, on the non-RCA path.
        final YDURL.EndpointUrl spaceEndpoint = new YDURL.EndpointUrl() {
            @Override
            public String getUrl() {
                return AppUtils.getUploadPath(false, contentType);
            }
        };

        return CipherHttpClient.upload(spaceEndpoint, path, sessionId, new ResponseCallback<Pair<String, Integer>>() {
            @Override
            public Pair<String, Integer> onSuccess(YDHttpResponse response) {
                // A reply body with fileGuid returns that id; a body without one falls back to the
                // local share id; no body gives LOCAL_FAIL.
                if ((response != null) && (response.getJsonBody() != null)) {
                    if (response.getJsonBody().containsKey("fileGuid")) {
                        String fileGuid = response.getJsonBody().getString("fileGuid");
                        return new Pair<>(fileGuid, STATE_SUCCESS);
                    }
                    return new Pair<>(shareId, STATE_SUCCESS);
                }
                return new Pair<>(shareId, STATE_LOCAL_FAIL);
            }

            @Override
            public Pair<String, Integer> onFailure(YDHttpResponse response) {
                LogUtils.info(spaceEndpoint.getUrl() + " errorCode:" + response.getResponseJsonStatusCode());
                return new Pair<>(shareId, STATE_LOCAL_FAIL);
            }
        }, callback);
    }


    /**
     * Uploads through CipherHttpClient and returns its result. Non-audio uploads report progress
     * as UPLOAD_ATTACHMENT_PROGRESS. On success, the attachment stored under the old id gets the
     * server id and READY state and is saved, and uploadResult.fileGuid receives the server id.
     * Status 1002 on failure posts SERVER_EXCEED_LIMIT.
     */
    public boolean uploadAttachment(final MessageInfo info,
                                    final boolean isol,
                                    String fileId,
                                    final MsgSegmentBase.ContentType type,
                                    final String path,
                                    final UploadResult uploadResult) {
        final String fileKey = fileId;
        YDURL.EndpointUrl urlPath = new YDURL.EndpointUrl() {
            @Override
            public String getUrl() {
                return AppUtils.getUploadPath(isol, type);
            }
        };

        CipherHttpCallback progress = null;
        if (!MsgSegmentBase.ContentType.AUDIO.equals(type)) {
            progress = new CipherHttpCallback() {
                @Override
                public void OnProgress(double uploaded, double total, double singleCopy, double duplicateIndex) {
                    notifyUploadProgress(info, fileKey, uploaded, total, singleCopy, duplicateIndex);
                }
            };
        }

        ResponseCallback<Boolean> http_callback = new ResponseCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                if ((response != null) && (response.getJsonBody() != null)) {
                    String fileGuid = response.getJsonBody().getString("fileId");
                    // Needs an attachment row for the old id, as written by saveAttachment before
                    // the message was sent.
                    Attachment attach = context.getDataManager().getOrgFileStore().getAttachmentByFileId(fileKey);
                    attach.setState(Attachment.AttachmentState.READY.getValue());
                    attach.setFileId(fileGuid);
                    uploadResult.fileGuid = fileGuid;
                    // 本地信息存储
                    if (!AppSessionManager.getUserSession().getFileDataModel().saveAttachment(attach)) {
                        LogUtils.error("upload File failed on saving attachment");
                        return false;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                if (response.getResponseJsonStatusCode() == 1002) {
                    NotificationDispatcher.post("SERVER_EXCEED_LIMIT");
                }
                return false;
            }
        };

        // A video needs its preview at VideoPreview plus the id for user files, or Tmp plus the id
        // otherwise; without it the upload is not attempted. A preview outside user storage is
        // deleted after the upload.
        if (type.equals(MsgSegmentBase.ContentType.VIDEO)) {
            String videoPreviewPath;
            if (FileUtils.isUserFile(path)) {
                videoPreviewPath = FileUtils.getPathFor(FileUtils.PathType.VideoPreview) + "/" + fileKey;
            } else {
                videoPreviewPath = this.context.getDataManager().getPath(FileUtils.PathType.Tmp) + "/" + fileKey;
            }
            if (!new File(videoPreviewPath).exists()) return false;

            final boolean upRet = CipherHttpClient.uploadVideo(urlPath, path, videoPreviewPath,
                    http_callback, progress);
            if(!FileUtils.isUserFile(videoPreviewPath)){
                FileUtils.deleteAsync(videoPreviewPath);
            }
            return upRet;

        } else {
            final boolean ret = CipherHttpClient.upload(urlPath, path, info.getSessionId(),
                    http_callback, progress);
            return ret;
        }
    }

    private void notifyUploadProgress(MessageInfo info, String fileId, double uploaded, double total, double current, double percent) {
        NotificationDispatcher.post("UPLOAD_ATTACHMENT_PROGRESS",
                info, fileId, current, percent);
    }

    /**
     * Asks the server whether the file already exists and fills uploadResult. On success it sets
     * exists, exceeded and fileGuid (the local id when none is returned); for an existing file,
     * the attachment found by that guid is marked READY and saved, and only a failed save returns
     * false. On failure, status 1104 or 1105 sets exists, 1101 sets exceeded, errorCode is always
     * set and NOTIFICATION_UPLOAD_FAIL is posted.
     */
    private boolean searchFile(boolean isol, final String fileId, String bucketId, String shareName,
                               MsgSegmentBase.ContentType type, final UploadResult uploadResult) {
        JSONObject req = new JSONObject();
        req.put("fileId", fileId);
        if (!StringUtils.isEmpty(bucketId)) {
            req.put("bucketId", bucketId);
        }
        if (!StringUtils.isEmpty(shareName)) {
            req.put("fileName", shareName);
        }
        YDURL.EndpointUrl searchEndPoint = isol ? YDURL.RCA.File.Search : AppUtils.getSearchUrl(type);
        return CipherHttpClient.post(searchEndPoint, req.toJSONString(),
                new ResponseCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        boolean exist = response.getJsonBody().getBooleanValue("exist");
                        uploadResult.exceeded = response.getJsonBody().getBooleanValue("exceed");
                        uploadResult.exists = exist;
                        if (response.getJsonBody().containsKey("fileGuid")) {
                            uploadResult.fileGuid = response.getJsonBody().getString("fileGuid");
                        } else {
                            uploadResult.fileGuid = fileId;
                        }
                        if (exist) {
                            Attachment attach = context.getDataManager().getOrgFileStore().getAttachmentByFileId(uploadResult.fileGuid);
                            attach.setState(Attachment.AttachmentState.READY.getValue());
                            if (!AppSessionManager.getUserSession().getFileDataModel().saveAttachment(attach)) {
                                LogUtils.error("searchFile encounter error :saveOrUpdate attachment failed");
                                return false;
                            }
                        }
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        if (response.getJsonStatusCode() != 0) {
                            LogUtils.error("Search space file encounter error，error code:"
                                    + response.getJsonStatusCode());
                        }
                        if (response.getJsonStatusCode() == 1105
                                || response.getJsonStatusCode() == 1104) {
                            uploadResult.exists = true;
                        }
                        if (response.getJsonStatusCode() == 1101) {
                            uploadResult.exceeded = true;
                        }
                        uploadResult.errorCode = response.getJsonStatusCode();
                        NotificationDispatcher.post("NOTIFICATION_UPLOAD_FAIL", uploadResult.errorCode);
                        return false;
                    }
                }
        );
    }

    /**
     * Posts req (sessionId, content, optional receipt) and deviceId, tagged with uuid. Receipt
     * messages get a receipt JSON built from the session members, also stored on info. Endpoint:
     * SendAt for 10, SendApp for 15, 16 and 18, the RCA send when isTenOrElevenType is true,
     * otherwise Send.
     */
    private boolean sendMessageRequest(final MessageInfo info, int type, String uuid) {
        JSONObject res = new JSONObject();
        res.put("sessionId", info.getSessionId());
        res.put("content", info.getContent());
        if (info.isReceiptMsg()) {
            SessionInfo session = this.context.getSessionModel().findSession(info.getSessionId());
            List<Long> members = null;
            if (session != null) {
                members = session.getMembers();
            }
            JSONObject receipt = buildReceiptJson(members);
            // Without members no receipt field is sent, and an error is logged.
            if (receipt != null) {
                info.setReceipt(receipt);
                res.put("receipt", info.getReceipt());
            } else {
                LogUtils.error("send receipt msg, but receiptJson is null");
            }

        }
        JSONObject content = new JSONObject();
        content.put("req", res);
        // The device id comes from a new ApiClientImpl on each send.
        content.put("deviceId", new ApiClientImpl().DeviceId());

        YDURL.EndpointUrl uploadUrl = YDURL.Message.Send;
        if (type == 10) {
            uploadUrl = YDURL.Message.SendAt;
        } else if (type == 15 || type == 16 || type == 18) {
            uploadUrl = YDURL.Message.SendApp;
        } else {
            SessionInfo sessionInfo = this.context.getSessionModel().findSession(info.getSessionId());
            if (sessionInfo.isTenOrElevenType()) {
                uploadUrl = YDURL.RCA.MessageSend;
            }
        }

        return CipherHttpClient.post(uploadUrl, content.toJSONString(), uuid,
                new ResponseCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        try {
                            // A successful reply sets the server send time and message id on info
                            // and forwards any new session version. A parse error is logged, but
                            // the send still counts as successful.
                            JSONObject d0 = response.getJsonBody().getJSONObject("result");
                            info.setSendTime(d0.getLong("timex"));
                            info.setMsgId(d0.getLong("msgId"));
                            if (d0.containsKey("version")) {
                                int version = d0.getInteger("version");
                                PushSessionInfo pushInfo = new PushSessionInfo(info.getSessionId(), version);
                                context.getSessionModel().onPushSessionInfo(pushInfo);
                            }
                        } catch (Exception e) {
                            LogUtils.logThrowable(e);
                        }
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        if (LogUtils.isDebugBuild) {
                            LogUtils.error("send msg failure:" + JSON.toJSONString(response));
                        }

                        // A status error with JSON code 1007 deletes the session locally before
                        // failing.
                        if (YDHttpResponse.HttpError.StatusCodeError.getErrorString()
                                .equals(response.getErrorText())
                                && response.getJsonStatusCode() == 1007) {
                            context.getSessionModel().deleteSession(info.getSessionId());
                        }
                        return false;
                    }
                }
        );
    }

    /**
     * Maps each member to false, keyed by gid as a string, except the current user and members
     * whose user info is marked deleted. Example: members 1, 2 and 3, with self 1 and 3 deleted,
     * give only key 2 set to false. Members missing from the org lookup count as not deleted; null
     * or empty members give null.
     */
    private JSONObject buildReceiptJson(List<Long> members) {
        if ((members == null) || (members.size() == 0)) {
            return null;
        }
        List<UserInfo> userInfoList = this.context.getOrgModel().getUsers(members);
        JSONObject object = new JSONObject();
        for (Long member : members) {
            if (member.longValue() == this.context.getAccountInfo().getGid()) continue;
            boolean deleted = false;
            for (UserInfo userInfo : userInfoList) {
                if (member.longValue() == userInfo.getGid()) {
                    deleted = userInfo.isDeleted();
                    break;
                }
            }
            if (!deleted) {
                object.put("" + member, false);
            }
        }
        return object;
    }

    /**
     * Posts req with content and mobiles. Success gives (0, (successful mobiles, failed mobiles))
     * and updates info's send time and id; a malformed reply gives (0, null); a failure gives the
     * JSON status code for status errors and -1 otherwise.
     */
    private Pair<Integer, Pair<List<String>, List<String>>> requestSendSms(final MessageInfo info,
                                                                           JSONObject jsonMessage, String uploadTag, List<String> mobiles) {
        JSONObject req = new JSONObject();
        req.put("content", info.getContent());
        JSONObject content = new JSONObject();
        content.put("req", req);

        YDURL.Message uploadUrl = YDURL.Message.SendSms;
        req.put("mobiles", mobiles);

        return CipherHttpClient.post(uploadUrl, content.toJSONString(), uploadTag,
                new ResponseCallback<Pair<Integer, Pair<List<String>, List<String>>>>() {
                    @Override
                    public Pair<Integer, Pair<List<String>, List<String>>> onSuccess(YDHttpResponse response) {
                        try {
                            JSONObject d0 = response.getJsonBody().getJSONObject("result");
                            info.setSendTime(d0.getLong("timex"));
                            info.setMsgId(d0.getLong("msgId"));
                            List<String> listS = parseMobiles(d0.getJSONObject("success"));
                            List<String> listF = parseMobiles(d0.getJSONObject("fail"));
                            return new Pair<Integer, Pair<List<String>, List<String>>>(0, new Pair<List<String>, List<String>>(listS, listF));
                        } catch (Exception e) {
                            LogUtils.logThrowable(e);
                        }
                        return new Pair<Integer, Pair<List<String>, List<String>>>(0, null);
                    }

                    @Override
                    public Pair<Integer, Pair<List<String>, List<String>>> onFailure(YDHttpResponse response) {
                        if (LogUtils.isDebugBuild) {
                            LogUtils.error("send sms failure:" + JSON.toJSONString(response));
                        }
                        int statusCode = -1;
                        if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorText())) {
                            statusCode = response.getJsonStatusCode();
                        }
                        return new Pair<Integer, Pair<List<String>, List<String>>>(statusCode, null);
                    }
                }
        );
    }

    /**
     * Reads the mobiles array from the object; a missing object or array gives an empty list.
     */
    private List<String> parseMobiles(JSONObject json) {
        List<String> list = new ArrayList<String>();
        if (json != null) {
            JSONArray mobiles = json.getJSONArray("mobiles");
            if (mobiles != null) list = mobiles.toJavaList(String.class);
        }
        return list;
    }


    /**
     * Fetches one message's state and stores 2 when it is true, 0 when it is false.
     */
    @Override
    public boolean updateMessageState(String sessionId, long msgId) {
        boolean state = this.context.getDataManager().getMemberStore().fetchMessageState(sessionId, msgId);
        this.context.getDataManager().updateMessageState(sessionId, msgId, state ? 2 : 0);
        return state;
    }

    /**
     * The fetched list is paired with msgIdList by index, so it must come back in the same order;
     * a shorter list updates only the leading ids.
     */
    private List<Boolean> updateMessageReadState(String sessionId, List<Long> msgIdList) {
        List<Boolean> newStates = this.context.getDataManager().getMemberStore().fetchMessageStates(sessionId, msgIdList);
        for (int i = 0; i < newStates.size(); i++) {
            this.context.getDataManager()
                    .updateMessageState(sessionId, msgIdList.get(i), newStates.get(i)
                            ? 2 : 0);
        }
        return newStates;
    }

    @Override
    protected void onMessageRead(final MsgReadInfo readInfo) {
        // Read pointers only move forward: a read id at or below lastReadMsgId is ignored.
        // Advancing it clears stored mention ids for the session and saves synchronously. Only a
        // successful save posts kSessionRead and informs the chat handler.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo session = context.getDataManager().getSessionStore().getSession(
                        readInfo.getSessionId(), true);
                if (session == null) {
                    return;
                }
                if (session.getLastReadMsgId() < readInfo.getMsgId()) {
                    session.setLastReadMsgId(readInfo.getMsgId());
                    context.getDataManager().getMemberStore().clearAtMsgIds(session.getSessionId());
                    if (context.getDataManager().saveSessionSync(session)) {
                        NotificationDispatcher.post("kSessionRead", readInfo.getSessionId());
                        NotificationCallback listener = AppRuntime.instance.getChatHandler();
                        if (listener != null) listener.onText(readInfo.getSessionId());
                    }
                }
            }
        });
    }

    /**
     * Posts a clone of info rather than info itself, with false as the second value; a failed
     * clone posts null. Own undisplayed type-21 messages are not posted.
     */
    private void notifyNewMessage(MessageInfo info) {
        JSONObject obj = MessageHelper.parseMessageContent(info);
        int type = MessageHelper.getMsgType(obj);
        if (info.getSender() == AppSessionManager.getUserSession().getAccountInfo().getGid()
                && type == 21) {
            if (MessageHelper.isUnDisplayed(obj)) return;
        }

        MessageInfo result = null;
        try {
            result = (MessageInfo) info.clone();
        } catch (CloneNotSupportedException e) {
            LogUtils.logThrowable(e);
        }
        NotificationDispatcher.post("RECEIVE_NEW_MSG", result, false);
    }


    /**
     * Example: session s1 and id 5 give MsgTask:SessionId:s1MessageId:5; resendMessage checks
     * TaskRunner for this key.
     */
    public static String buildTaskKey(String sessionId, long localId) {
        return String.format("MsgTask:SessionId:%sMessageId:%d", sessionId, localId);
    }


    private boolean isPending(long localId) {
        return pendingMsgIds.contains(localId);
    }

    @Override
    public MessageInfo getMessage(String sessionId, long localId) {
        // Positive ids are stored messages; zero and negative ids are temp rows.
        return localId > 0
                ? this.context.getDataManager().getMemberStore().getMessage(sessionId, localId)
                : this.context.getDataManager().getMemberStore().getTempMessage(sessionId, localId);
    }

    @Override
    public HashMap<String, Pair<List<Long>, List<Long>>> getPendingMessages() {
        // Returns the member store's per-session cache of mention ids, as pairs of two id lists.
        return this.context.getDataManager().getMemberStore().getAtMsgIdCache();
    }

    @Override
    public void queryReceipt(final String sessionId, final long localId, final Callback<Receipt> calback) {
        // May call back twice on the worker thread: first with the stored receipt, which may be
        // null, then with the server receipt after saving it, when the server returns one.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {

                // fetch read
                Receipt receipt = MessageModel2.this.context.getDataManager().getMemberStore().queryReceipt(sessionId, localId);
                if (calback != null) calback.onResult(receipt);

                //fetch server receipt
                receipt = MessageModel2.this.context.getDataManager().getMemberStore().fetchReceiptStatus(sessionId, localId);
                if (receipt != null) {
                    MessageModel2.this.context.getDataManager().saveReceipt(receipt);
                    if (calback != null) calback.onResult(receipt);
                }
            }
        });
    }

    @Override
    public void markMessagesRead(final String sessionId, final List<Long> localIds, final Callback<Boolean> callback) {
        // Steps in order. Load the stored receipts; null stops everything. Persist the request
        // under a fresh UUID so retryReceiptRequests can replay it. Overwrite each receipt's read
        // state with only the current user's gid set to true, and save. Call back true on the main
        // executor. Finally send the request online; success removes the persisted copy.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {

                //query all receipt
                List<Receipt> receipts = MessageModel2.this.context.getDataManager().getMemberStore()
                        .queryReceipts(sessionId, localIds);
                if (receipts == null) return;

                //save the receipt request
                String uuid = UUID.randomUUID().toString();
                JSONObject request = new JSONObject();
                request.put("sessionId", sessionId);
                request.put("msgIds", localIds);
                String json1 = request.toJSONString();
                MessageModel2.this.saveReceiptRequest(uuid, json1);

                //update db receipt
                JSONObject newReceiptJson = new JSONObject();
                newReceiptJson.put("" + MessageModel2.this.context.getAccountInfo().getGid(), true);
                String json2 = newReceiptJson.toJSONString();
                for (Receipt receipt : receipts) {
                    receipt.setReadState(json2);
                }
                MessageModel2.this.context.getDataManager().saveReceipts(receipts);

                // callback
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    protected void run() throws Exception {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                });

                //do online request
                MessageModel2.this.handleReceiptRequest(uuid, json1);
            }
        });
    }

    /**
     * Stored as an ExtraField of type receipt_req keyed by the UUID. The write is queued on the
     * other-DB executor, so it may not be saved yet when this returns.
     */
    private void saveReceiptRequest(String uuid, String requestJson) {
        final ExtraField field = new ExtraField();
        field.setType("receipt_req");
        field.setKey(uuid);
        field.setValue(requestJson);
        this.context.getDataManager().getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                MessageModel2.this.context.getDataManager().getExtraStore().save(field);
            }
        });
    }

    private void removeReceiptRequest(final String uuid) {
        this.context.getDataManager().getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                MessageModel2.this.context.getDataManager().getExtraStore().deleteRecord("receipt_req", uuid);
            }
        });
    }

    /**
     * The persisted request is removed only when markReceiptsRead succeeds; failed ones stay for
     * the next retryReceiptRequests.
     */
    private void handleReceiptRequest(String uuid, String requestJson) {
        if (MessageModel2.this.context.getDataManager().getMemberStore().markReceiptsRead(requestJson)) {
            removeReceiptRequest(uuid);
        }
    }

    @Override
    protected void retryReceiptRequests() {

        // Replays every stored receipt_req on the other-DB executor; each success queues its own
        // removal on that same executor.
        this.context.getDataManager().getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {

                List<ExtraField> receiptReqs = MessageModel2.this.context.getDataManager()
                        .getExtraStore().queryRecords("receipt_req");
                if (receiptReqs == null) return;

                for (ExtraField req : receiptReqs) {
                    handleReceiptRequest(req.getKey(), req.getValue());
                }
            }
        });
    }

    @Override
    public void onReadReceipt(final long uid, final String sessionId, final long msgId, final long receiptUid) {
        // Adds receiptUid as read to the receipt JSON for the message, creating the row when there
        // is none. Only after a successful save is uid stored as the max receipt event id, which
        // processPendingReceipts resumes from. The notice carries the size of the second list from
        // splitMemberIdsByFlag.
        this.context.getDataManager().getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                // 1. getReceiptJson
                Receipt receipt = MessageModel2.this.context.getDataManager().getMemberStore().queryReceipt(sessionId, msgId);
                if (receipt == null) {
                    receipt = new Receipt();
                    receipt.setSessionId(sessionId);
                    receipt.setMsgId(msgId);
                }
                // A row with no read state starts from an empty object.
                JSONObject receiptJson = JSON.parseObject(receipt.getReadState());
                if (receiptJson == null) {
                    receiptJson = new JSONObject();
                }

                // 2. put receipt
                receiptJson.put("" + receiptUid, true);
                receipt.setReadState(receiptJson.toJSONString());

                //3. save receipt
                if (context.getDataManager().saveReceipt(receipt)) {
                    MessageModel2.this.context.getDataManager().getLocalCache().setMaxReceiptEventId(uid);
                    NotificationDispatcher.post("NOTIFICATION_READ_RECEIPT",
                            sessionId, msgId, ((List) MessageHelper.splitMemberIdsByFlag(receiptJson).second).size());
                }
            }
        });
    }

    @Override
    public void processPendingReceipts() {
        // Fetches receipt changes after the stored max event id and saves them. The max id
        // advances to the returned first value only when saving succeeds, so after a failed save
        // the same changes are fetched again next time.
        this.context.getDataManager().getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {

                long receiptRead = MessageModel2.this.context.getDataManager().getLocalCache().getMaxReceiptEventId();
                Pair<Long, List<Receipt>> receipts = MessageModel2.this.context.getDataManager()
                        .getMemberStore().fetchReceiptUpdates(receiptRead);
                if (receipts == null) return;
                if (LogUtils.isDebugBuild) {
                    LogUtils.debug("RECEIPT read:" + receiptRead + "," + receipts.first
                            + "," + receipts.second.size());
                }

                if (MessageModel2.this.context.getDataManager().saveReceipts(receipts.second)) {
                    MessageModel2.this.context.getDataManager().getLocalCache().setMaxReceiptEventId(receipts.first);
                }
            }
        });
    }

    /**
     * Out-parameter filled by searchFile and uploadAttachment. exists and exceeded come from the
     * search, fileGuid holds the server id or the local fallback, and errorCode holds the failed
     * search's status.
     */
    public static class UploadResult {
        boolean exists;
        boolean exceeded;
        String fileGuid;
        int errorCode;
    }
}
