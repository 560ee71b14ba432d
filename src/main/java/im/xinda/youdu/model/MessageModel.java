/*
 * Declares the message contract for a subclass: sending many message kinds, forwarding, reposting,
 * revoking, deleting, read and voice-read state, receipts and ranged queries. Public methods are
 * the caller-facing operations. Protected ones, such as sendMessageToServer, onPushMessage and
 * onMessageRead, are hooks reachable only from subclasses and this package. Several operations
 * return nothing and take no callback, so the call alone tells the caller nothing about the
 * outcome; callback-taking ones deliver their result there.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.Receipt;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.item.LocationInfo2;
import im.xinda.youdu.item.LocationItem;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * No constructor is declared, so the implicit public no-argument constructor applies and
 * subclasses may live in any package.
 */
public abstract class MessageModel {
    abstract public MessageInfo getMessage(String sKey, long messageId);

    abstract protected void deleteSession(String sessionKey);

    abstract public boolean updateMessageState(String key, long msgId);

    abstract protected void sendJsonMessage(String sessionKey, JSONObject msgJson);

    abstract protected void retryReceiptRequests();

    abstract protected void sendMessageToServer(MessageInfo message);

    abstract public void processPendingReceipts();

    /**
     * Takes ArrayList rather than List, so callers holding another List type must copy into an
     * ArrayList first; deleteMessagesBatch has the same requirement.
     */
    abstract public void repostMessagesTo(String sKey, ArrayList<Long> msgs, String content);

    abstract public void updateReadState(List<MessageInfo> messages);

    abstract public List<MessageInfo> loadMessagesBySession(String sessionKey);

    abstract protected boolean removeSessionRecord(String sessionKey);

    abstract public void markMessagesRead(String sKey, List<Long> msgs, Callback<Boolean> callback);

    abstract public void sendText(String key, String user);

    abstract public void sendAttachmentRecord(String key, long msgId);

    abstract public void updateVoiceReadState(String key, List<Long> msgIds);

    abstract public void deleteMessagesBatch(String sKey, ArrayList<Long> msgs);

    abstract public List<Boolean> updateMessageReadStates(String sessionKey, List<Long> msgIds);

    abstract public void resendMessageById(String key, String tsStr, long isoStamp);

    abstract public void forwardMessage(String sessionKey, long msgId, String content);

    abstract public void sendSticker(String key, String tsStr);

    abstract public void sendFile(String key, String tsStr);

    abstract protected void onMessageRead(MsgReadInfo readInfo);

    abstract public void retryMessageAsync(String key, long timeStamp);

    /**
     * Keyed by a String, with each value pairing two Long lists. The HashMap type itself does not
     * synchronize access.
     */
    abstract public HashMap<String, Pair<List<Long>, List<Long>>> getPendingMessages();

    abstract public void sendVideoMessage(String sKey, String msgFlag);

    abstract public JSONObject getTips();

    abstract protected void onPushMessage(PushMsgInfo pushMsgInfo);

    abstract protected void sendAnnouncement(String sKey, String tsStr, String msgFlag);

    abstract public void sendImageOrOriginal(String session, String msgFlag, boolean isDraft);

    abstract public void revokeMessage(String key, long timeStamp);

    /**
     * The callback receives an Integer together with a Pair of two String lists.
     */
    abstract public void sendSmsWithCallback(String key, List<String> msgStates, String message, String types, Callback<Pair<Integer, Pair<List<String>, List<String>>>> callback);

    protected abstract void clearLastMessageId(String sessionKey);

    public abstract void onReadReceipt(long endTime, String sKey, long startTime, long tsStamp);

    /**
     * Returns an array rather than a List. queryMessagesBetween and queryMessagesWithLimit also
     * deliver arrays through their callbacks, the former paired with a Boolean.
     */
    public abstract MessageInfo[] getMessagesRange(String key, long start, long msgId);

    public abstract void onRevoked(String key, long msgId);

    public abstract void deleteMessage(String sKey, long msgId);

    /**
     * The trailing Pair<Long, String> varargs may be left out, giving the implementation an empty
     * array. Generic varargs like this draw an unchecked generic-array-creation warning at call
     * sites.
     */
    public abstract void sendTextMessage(String key, String message, Pair<Long, String>... messagePairs);

    public abstract void prepareUploadFile(String key, boolean forceReload, Callback<Pair<String, Integer>> callback);

    public abstract void sendOfflineFile(String sessionKey, Attachment attachment);

    public abstract void sendSessionSpaceFile(String sessionKey, String msgFlag, Callback<JSONObject> callback);

    public abstract void sendNetDiskFile(String key, String message, Callback<JSONObject> jsonObjectCallback);

    public abstract void sendAudioMessage(String key, String msgStatus, int status);

    public abstract void sendLocation(String sessionKey, LocationItem locationItem, int uploadStatus, String TAG);

    public abstract void queryMessagesBetween(String sessionKey, long startId, long messageId, Callback<Pair<Boolean, MessageInfo[]>> callback);

    public abstract void queryMessagesWithLimit(String sessionKey, long endId, long startId, int isUpdate, Callback<MessageInfo[]> callback);

    public abstract void setReadStatus(String sessionKey, List<Long> messageIds);

    public abstract void sendTextMessageWithAt(String key, String sKey, LocationInfo2 locationInfo, Pair<Long, String>... messagePairs);

    public abstract void queryReceipt(String key, long msgId, Callback<Receipt> callback);

    public abstract void loadChatMessages(String sessionKey, long startId, Callback<List<MessageItem>> callback);
}
