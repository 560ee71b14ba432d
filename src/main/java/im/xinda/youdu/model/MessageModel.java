package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageDetail;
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
 * There is no explicit constructor, so the implicit one is public and, unlike most models here,
 * this class can be extended from any package.
 */
public abstract class MessageModel {
    abstract public MessageInfo getMessage(String sKey, long messageId);

    abstract protected void onSessionChanged(String sessionKey);

    abstract public boolean isMessageRead(String key, long msgId);

    abstract protected void saveJsonMessage(String sessionKey, JSONObject msgJson);

    abstract protected void clearCache();

    abstract protected void onMessageReceived(MessageInfo message);

    abstract public void flushMessages();

    abstract public void updateMessagesWith(String sKey, ArrayList<Long> msgs, String content);

    /**
     * The list type allows an empty list; what the subclass does with one is up to it.
     */
    abstract public void saveMessages(List<MessageInfo> messages);

    abstract public List<MessageInfo> getSessionMessages(String sessionKey);

    abstract protected boolean isMessageValid(String sessionKey);

    abstract public void checkMessages(String sKey, List<Long> msgs, Callback<Boolean> callback);

    abstract public void setMessageUser(String key, String user);

    abstract public void markMessageSent(String key, long msgId);

    abstract public void removeMessageIds(String key, List<Long> msgIds);

    abstract public void removeMessages(String sKey, ArrayList<Long> msgs);

    abstract public List<Boolean> checkMessageExists(String sessionKey, List<Long> msgIds);

    abstract public void setMessageTime(String key, String tsStr, long isoStamp);

    abstract public void updateMessageContent(String sessionKey, long msgId, String content);

    abstract public void setMessageSender(String key, String tsStr);

    abstract public void setMessageContent(String key, String tsStr);

    abstract protected void onReadReceipt(MsgReadInfo readInfo);

    abstract public void setLastMessage(String key, long timeStamp);

    abstract public HashMap<String, Pair<List<Long>, List<Long>>> getPendingMap();

    abstract public void clearDraft(String sKey, String msgFlag);

    abstract public JSONObject getMessageJson();

    abstract protected void onPushMessage(PushMsgInfo pushMsgInfo);

    abstract protected void saveMessageField(String sKey, String tsStr, String msgFlag);

    abstract public void setMessageFlag(String session, String msgFlag, boolean isDraft);

    abstract public void setMessageState(String key, long timeStamp);

    abstract public void searchMessages(String key, List<String> msgStates, String message, String types, Callback<Pair<Integer, Pair<List<String>, List<String>>>> callback);

    public abstract void markRead(String sessionKey);

    public abstract void saveMessageRange(long endTime, String sKey, long startTime, long tsStamp);

    public abstract MessageInfo[] getMessageArray(String key, long start, long msgId);

    public abstract void setMessageDeleted(String key, long msgId);

    public abstract void deleteMessage(String sKey, long msgId);

    /**
     * Generic varargs: calls compile with an unchecked warning, and passing no pairs gives an
     * empty array, not null.
     */
    public abstract void sendMessagePairs(String key, String message, Pair<Long, String>... messagePairs);

    public abstract void loadMessageCount(String key, boolean forceReload, Callback<Pair<String, Integer>> callback);

    public abstract void attachFile(String sessionKey, Attachment attachment);

    public abstract void loadMessageExtra(String sessionKey, String msgFlag, Callback<JSONObject> callback);

    public abstract void queryMessageJson(String key, String message, Callback<JSONObject> jsonObjectCallback);

    public abstract void setMessageStatus(String key, String msgStatus, int status);

    public abstract void sendLocation(String sessionKey, LocationItem locationItem, int uploadStatus, String TAG);

    public abstract void loadMessagesRange(String sessionKey, long startId, long messageId, Callback<Pair<Boolean, MessageInfo[]>> callback);

    public abstract void loadMessagePage(String sessionKey, long endId, long startId, int isUpdate, Callback<MessageInfo[]> callback);

    public abstract void recallMessages(String sessionKey, List<Long> messageIds);

    /**
     * Same varargs rule as sendMessagePairs: no pairs means an empty array reaches the
     * implementation.
     */
    public abstract void sendLocationInfo(String key, String sKey, LocationInfo2 locationInfo, Pair<Long, String>... messagePairs);

    public abstract void loadMessageDetail(String key, long msgId, Callback<MessageDetail> callback);

    public abstract void loadMessageItems(String sessionKey, long startId, Callback<List<MessageItem>> callback);
}
