package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.ChatInfo;
import im.xinda.youdu.item.DepartmentInfo;
import im.xinda.youdu.item.GroupPage;
import im.xinda.youdu.item.LocationInfo2;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.utils.Callback;

import java.util.List;

/**
 * Protected constructor, so implementations may live in any package. The class keeps no fields.
 */
public abstract class ChatModel {
    protected ChatModel() {
    }

    /**
     * Declares a checked Exception, so callers must catch or propagate it. The other session
     * loaders here take a Callback instead.
     */
    protected abstract SessionInfo loadSessionById(long id) throws Exception;

    abstract protected void onSessionPush(PushSessionInfo pushSessionInfo);

    abstract protected void onChatMessage(MessageInfo msgInfo);

    abstract public void checkChatText(String str, String str2, Callback<Boolean> callback);

    abstract public void addChatMembers(String str, List<Long> addUsers, Callback<Pair<Boolean, String>> callback);

    abstract public void removeChat(String orgId);

    abstract public void removeChatMembers(String str, List<Long> uids, Callback<Pair<Boolean, String>> callback);

    abstract public void loadSession(String orgId, Callback<SessionInfo> callback);

    abstract public void checkDepartmentChat(DepartmentInfo departmentInfo, Callback<Boolean> callback);

    abstract public MessageInfo getChatMessage(String orgId);

    abstract public void loadSessionOrCreate(String orgId, boolean updateTime, Callback<SessionInfo> request);

    abstract protected void clearChatCache();

    abstract public void loadSessionByKey(String orgId, Callback<SessionInfo> callback);

    abstract public void loadSessions(Callback<List<SessionInfo>> callback);

    abstract public void setChatTimes(List<Pair<String, Long>> chatTimes);

    abstract public void deleteChat(String orgId);

    abstract public void loadChatInfo(Callback<ChatInfo> callback);

    abstract public void sendChatText(String orgId, String sKey, Callback<Pair<Boolean, String>> callback);

    abstract public void setChatStatus(String sKey, int chatStatus, Callback<Pair<Boolean, String>> callback);

    abstract public void markChatDirty(String str);

    abstract protected void onSessionUpdated(String str);

    abstract public void refreshChat(String str);

    public abstract void syncChat();

    public abstract void updateChatField(String orgId, String field, int i);

    public abstract boolean isChatReady();

    public abstract void setChatReady(boolean chatReady);

    public abstract void flushChats();

    public abstract void checkChatStatus(String orgId, Callback<Pair<Integer, String>> callback);

    public abstract JSONArray getChatArray(String type);

    public abstract long getChatMsgId(String orgId);

    public abstract void setChatTime(String sKey, long startValue, Callback<Pair<Boolean, String>> callback);

    public abstract void updateChatStatus(String orgId, Callback<Pair<Integer, String>> callback);

    public abstract Pair<String, Integer> getChatPair(String type);

    public abstract SessionInfo getSession(String sKey);

    public abstract void checkChat(long ts, Callback<Boolean> callback);

    public abstract void clearChat(long lastTime);

    /**
     * Varargs: calling with no restrictions passes an empty array, not null, so implementations
     * can iterate it without a null check.
     */
    public abstract void deleteChatIds(List<Long> tos, String... depRestrictions);

    public abstract void parseChatData(byte[] scheduleData);

    /**
     * Same varargs rule as deleteChatIds: an empty array when no restrictions are given.
     */
    public abstract void removeChatIds(List<Long> tos, String... depRestrictions);

    public abstract void sendChatLocation(String key, String sessionId, LocationInfo2 currentLocation, List<GroupPage> pages);

    public abstract JSONObject getChatJson(String type);

    public abstract String getChatTitle(String orgId);

    public abstract long getChatLastTime(String type);

    public abstract void loadSessionInfo(String session, Callback<SessionInfo> callback);

}
