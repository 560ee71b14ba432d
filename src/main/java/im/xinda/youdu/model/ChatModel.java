/*
 * Declares the chat-session contract a subclass implements: creating, loading, refreshing,
 * deleting, quitting and dismissing sessions, and changing members, titles, rights, admins,
 * backgrounds and drafts. Server-side changes report back through Callbacks carrying Pairs.
 * Member, title, right and admin changes use a Boolean with a String; quit and dismiss use an
 * Integer with a String. Protected members, such as pullSession and the push and new-message
 * handlers, are hooks reachable only from subclasses or this package. No state is held here.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.SessionPage;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.item.GroupPage;
import im.xinda.youdu.item.LocationInfo2;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.utils.Callback;

import java.util.List;

public abstract class ChatModel {
    /**
     * Protected constructor, unlike AppModel's package-private one, so subclasses outside
     * im.xinda.youdu.model are also allowed.
     */
    protected ChatModel() {
    }

    /**
     * Declared to throw Exception, so every caller must catch or rethrow, and an implementation
     * may signal any checked failure.
     */
    protected abstract SessionInfo pullSession(long id) throws Exception;

    abstract protected void onPushSessionInfo(PushSessionInfo pushSessionInfo);

    abstract protected void onNewMessage(MessageInfo msgInfo);

    abstract public void setSessionBackgroundUri(String str, String str2, Callback<Boolean> callback);

    abstract public void addSessionMembers(String str, List<Long> addUsers, Callback<Pair<Boolean, String>> callback);

    abstract public void updateSession(String orgId);

    abstract public void removeSessionMembers(String str, List<Long> uids, Callback<Pair<Boolean, String>> callback);

    abstract public void refreshSession(String orgId, Callback<SessionInfo> callback);

    /**
     * createDepartmentSession is overloaded: this form takes a UiDepartmentInfo and the other a
     * long. Both report a Boolean through the callback.
     */
    abstract public void createDepartmentSession(UiDepartmentInfo departmentInfo, Callback<Boolean> callback);

    abstract public MessageInfo getLastMessage(String orgId);

    abstract public void loadSession(String orgId, boolean updateTime, Callback<SessionInfo> request);

    /**
     * Two overloads share this name. The no-argument one is protected and the boolean one is
     * public, so callers outside the package and hierarchy always reach the boolean form.
     */
    abstract protected void loadSessions();

    abstract public void openAppSession(String orgId, Callback<SessionInfo> callback);

    abstract public void loadSelectableSessions(Callback<List<SessionInfo>> callback);

    abstract public void deleteSessions(List<Pair<String, Long>> chatTimes);

    abstract public void resetDeletedSession(String orgId);

    abstract public void loadSessionPage(Callback<SessionPage> callback);

    abstract public void setSessionTitle(String orgId, String sKey, Callback<Pair<Boolean, String>> callback);

    abstract public void setSessionRight(String sKey, int chatStatus, Callback<Pair<Boolean, String>> callback);

    abstract public void recreateMultiSession(String str);

    abstract protected void recreateSession(String str);

    abstract public void deleteSession(String str);

    public abstract void persistSyncIdAsync();

    public abstract void setSessionBackground(String orgId, String field, int i);

    public abstract boolean isSessionListReady();

    public abstract void loadSessions(boolean chatReady);

    public abstract void prepareDefaultAppSession();

    public abstract void quitSession(String orgId, Callback<Pair<Integer, String>> callback);

    public abstract JSONArray getDraftAtList(String type);

    public abstract long getClearMsgId(String orgId);

    public abstract void setSessionAdmin(String sKey, long startValue, Callback<Pair<Boolean, String>> callback);

    public abstract void dismissSession(String orgId, Callback<Pair<Integer, String>> callback);

    public abstract Pair<String, Integer> getSessionBackground(String type);

    public abstract SessionInfo findSession(String sKey);

    public abstract void createDepartmentSession(long ts, Callback<Boolean> callback);

    public abstract void createSingleSession(long lastTime);

    /**
     * The trailing String varargs may be left out entirely. In that case the implementation
     * receives an empty array, not null; the same holds for createSession.
     */
    public abstract void createMultiSession(List<Long> tos, String... depRestrictions);

    public abstract void onSilentModePush(byte[] scheduleData);

    public abstract void createSession(List<Long> tos, String... depRestrictions);

    public abstract void saveDraft(String key, String sessionId, LocationInfo2 currentLocation, List<GroupPage> pages);

    public abstract JSONObject getDraftReference(String type);

    public abstract String getDraft(String orgId);

    public abstract long getLocalLastMsgId(String type);

    public abstract void createAppSession(String session, Callback<SessionInfo> callback);

}
