package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.utils.Callback;

/**
 * Storage for one conversation's messages. Loads report through Callback rather than returning
 * results.
 */
public abstract class MessageStore {

    public abstract void setRead(boolean needCallback);

    public abstract MessageInfo getLastMessage(boolean onlyValid);

    public abstract String getDraft(String filterType, String filterUser);

    public abstract void removeSession(String session);

    /**
     * The callback receives a Pair of a Boolean and the loaded messages.
     */
    public abstract void loadMessagesAround(long MessageId, long sessionId, final Callback<Pair<Boolean, MessageInfo[]>> callback);

    public abstract void setRead(String sessionId);

    public abstract void deleteMessage(long message);

    public abstract void setSessionFlag(String flag, boolean isFlag);


    public abstract void loadMessages(long msgId, int count,
                                      Callback<MessageInfo[]> callback);

    public abstract void close();

    protected abstract void clearSession(long sessionId);

    protected abstract void updateDraft(String type, String content);

}
