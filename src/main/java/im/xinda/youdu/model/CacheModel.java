/*
 * Abstract contract for assistant sessions, each keyed by a session id string. It covers reading
 * the first message and the menu, handling the button bar, sending and resending, and paging
 * stored messages into callbacks.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;

/**
 * The assistant sessions' menu, buttons and locally kept messages.
 */
public abstract class CacheModel {
    /**
     * Protected entry point for events the subclass observes; it receives the observable's name,
     * the affected ids and extra text.
     */
    protected abstract void onEvent(String observable, ArrayList<Long> eventIDs, String additional);

    public abstract MessageInfo getFirstMessage(String sessionId);

    public abstract JSONObject getMenu(String sessionId);

    public abstract void refreshButtonBar(String sessionId);

    public abstract void handleButtonClick(String sessionId, String buttonKey, Callback<Boolean> callback);

    public abstract void sendImage(String sessionId, String path, boolean original);

    public abstract void sendFile(String sessionId, String path);

    public abstract void sendText(String sessionId, String text);

    public abstract void resendMessage(String sessionId, long msgId);

    public abstract void queryMessages(String sessionId, long startMsgId, long endMsgId, Callback<Pair<Boolean, MessageInfo[]>> callback);

    public abstract void queryRecentMessages(String sessionId, long endMsgId, int count, Callback<MessageInfo[]> callback);
}
