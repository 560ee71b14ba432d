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
    protected abstract void onEvent(String observable, ArrayList<Long> eventIDs, String additional);

    public abstract MessageInfo getFirstMessage(String sessionId);

    public abstract JSONObject getMenu(String sessionId);

    public abstract void refreshButtonBar(String sessionId);

    public abstract void handleButtonClick(String sessionId, String buttonKey, Callback<Boolean> callback);

    public abstract void setSessionFlag(String sessionId, String key, boolean value);

    public abstract void removeMessage(String sessionId, String msgId);

    public abstract void updateDraft(String sessionId, String draft);

    public abstract void setLastTime(String sessionId, long lastTime);

    public abstract void queryMessages(String sessionId, long startMsgId, long endMsgId, Callback<Pair<Boolean, MessageInfo[]>> callback);

    public abstract void queryRecentMessages(String sessionId, long endMsgId, int count, Callback<MessageInfo[]> callback);
}
