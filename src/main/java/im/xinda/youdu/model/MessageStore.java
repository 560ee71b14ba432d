/*
 * Abstract contract for a message store: pulling messages, loading them by anchor id and count or
 * around an id range, sending text, files and images, resending or deleting by message id, and
 * closing. Every method is abstract, so all behavior, threading and callback timing come from
 * subclasses. deleteMessage and sendContent are protected and reachable only from subclasses and
 * the same package.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.utils.Callback;

public abstract class MessageStore {

    public abstract void pullMessages(boolean force);

    public abstract MessageInfo getLastMessage(boolean onlyValid);

    public abstract String downloadImage(String fileId, String fileName);

    public abstract void sendText(String text);

    public abstract void loadMessagesAround(long fromId, long toId, final Callback<Pair<Boolean, MessageInfo[]>> callback);

    public abstract void sendFile(String path);

    public abstract void resendMessage(long msgId);

    public abstract void sendImage(String path, boolean original);


    public abstract void loadMessages(long msgId, int count,
                                      Callback<MessageInfo[]> callback);

    public abstract void close();

    protected abstract void deleteMessage(long msgId);

    protected abstract void sendContent(String content, String sessionId);

}
