/*
 * Declares the message and session storage operations as abstract methods, so callers work against
 * this type while a subclass supplies the actual storage. The loading calls and updateSessionName
 * hand back results through a Callback. The session lookups getSessionJson and getLastMessage
 * return their values directly.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;

/**
 * 消息存储抽象接口
 */
public abstract class MessageStoreBase {

    /**
     * 加载消息
     */
    public abstract void loadMessages(String sessionId, long startTime, int count, Callback<MessageInfo[]> listener);

    /**
     * Results arrive through the listener as a pair of a Boolean and the loaded messages. Here
     * count is a long, unlike the int count of loadMessages.
     */
    public abstract void loadMessagesAround(String sessionId, long time, long count, Callback<Pair<Boolean, MessageInfo[]>> listener);

    /**
     * 存储草稿
     */
    public abstract void updateDraft(String sessionId, String draft);

    /**
     * 更新会话的名称
     */
    public abstract void updateSessionName(String sessionId, String sessionName, Callback<Boolean> listener);

    /**
     * 设置会话对应的标志
     */
    public abstract void setSessionFlag(String sessionId, String fields, boolean importance);

    /**
     * 删除一个对话的某条信息
     */
    public abstract void deleteSessionMessage(String sessionId, String localid);

    /**
     * Protected, so only subclasses call it. It takes a list of message ids for one session plus a
     * user-type filter string.
     */
    protected abstract void removeMessages(String sessionId, ArrayList<Long> msgId, String filterUserType);

    /**
     * Returns the session as a fastjson JSONObject rather than as a table type.
     */
    public abstract JSONObject getSessionJson(String sessionId);

    /**
     * 获取一个对话的最后一条信息
     */
    public abstract MessageInfo getLastMessage(String sessionId);

    /**
     * 把会话标记为已读
     */
    public abstract void markSessionRead(String sessionId);

    /**
     * Takes the session's last time as a long, in the same unit as the other time arguments.
     */
    public abstract void setLastTime(String sessionId, long lastTime);

}
