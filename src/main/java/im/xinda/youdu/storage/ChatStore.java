package im.xinda.youdu.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.utils.CommonConfigResult;
import im.xinda.youdu.utils.CommonConfigResult.KeyCommonResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's lists kept on the server (frequent users, departments and sessions, favourite
 * sessions and messages, drafts) and the enterprise's app notices. Each list is one value of the
 * server's key/value service (through ConfigStore); a change is written there first and copied to
 * the LocalCache only when the server took it, and a fetch refreshes the LocalCache copy.
 */
public class ChatStore {
    private static final String FREQ_USERS = "freqUsers";
    private static final String FREQ_DEPTS = "freqDepts";
    private static final String FREQ_SESSIONS = "freqSessions";
    private static final String FAV_SESSIONS = "favSessions";
    private static final String FAV_MESSAGES = "favMessages";
    private static final String APP_NOTICES = "appNotices";
    private static final String DRAFT_PREFIX = "draft:";

    private final DataManager context;

    protected ChatStore(DataManager context, String dir) {
        this.context = context;
    }

    private LocalCache cache() {
        return context.getLocalCache();
    }

    /**
     * The server's list for key, or null when the server cannot be read. A key never written
     * reads as an empty list.
     */
    private JSONArray fetchList(String key) {
        CommonConfigResult result = context.getConfigStore().get(key, true);
        if (result.keyResult == KeyCommonResult.HTTP_KeyNotExist) {
            return new JSONArray();
        }
        if (result.keyResult != KeyCommonResult.HTTP_OK && result.keyResult != KeyCommonResult.HTTP_VersionNotChange) {
            return null;
        }
        try {
            JSONArray array = JSON.parseArray(result.content);
            return array == null ? new JSONArray() : array;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private boolean storeList(String key, JSONArray list) {
        return context.getConfigStore().setForUser(key, list.toJSONString(), context.getConfig().getGid());
    }

    private static List<Long> toLongs(JSONArray array) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }

    private static List<String> toStrings(JSONArray array) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            ids.add(array.getString(i));
        }
        return ids;
    }

    /**
     * Adds ids missing from the server list (add true) or removes them (add false), then stores
     * the list. Returns the stored list, or null when the server could not be read or written.
     */
    private JSONArray changeList(String key, List<?> ids, boolean add) {
        JSONArray list = fetchList(key);
        if (list == null) {
            return null;
        }
        for (Object id : ids) {
            boolean present = false;
            for (int i = 0; i < list.size(); i++) {
                if (String.valueOf(list.get(i)).equals(String.valueOf(id))) {
                    present = true;
                    if (!add) {
                        list.remove(i);
                    }
                    break;
                }
            }
            if (add && !present) {
                list.add(id);
            }
        }
        return storeList(key, list) ? list : null;
    }

    public boolean addFreqUsers(Long[] ids) {
        JSONArray list = changeList(FREQ_USERS, Arrays.asList(ids), true);
        if (list != null) {
            cache().saveFrequentContacts(toLongs(list));
        }
        return list != null;
    }

    public boolean removeFreqUser(long id) {
        JSONArray list = changeList(FREQ_USERS, Arrays.asList(id), false);
        if (list != null) {
            cache().saveFrequentContacts(toLongs(list));
        }
        return list != null;
    }

    public boolean addFreqDepts(Long[] ids) {
        JSONArray list = changeList(FREQ_DEPTS, Arrays.asList(ids), true);
        if (list != null) {
            cache().saveFrequentDepts(toLongs(list));
        }
        return list != null;
    }

    public boolean removeFreqDept(long id) {
        JSONArray list = changeList(FREQ_DEPTS, Arrays.asList(id), false);
        if (list != null) {
            cache().saveFrequentDepts(toLongs(list));
        }
        return list != null;
    }

    public boolean addFreqSessions(String[] sessionIds) {
        JSONArray list = changeList(FREQ_SESSIONS, Arrays.asList(sessionIds), true);
        if (list != null) {
            cache().saveFrequentSessions(toStrings(list));
        }
        return list != null;
    }

    public boolean removeFreqSession(String sessionId) {
        JSONArray list = changeList(FREQ_SESSIONS, Arrays.asList(sessionId), false);
        if (list != null) {
            cache().saveFrequentSessions(toStrings(list));
        }
        return list != null;
    }

    /**
     * Each fetch returns the server list (null when it cannot be read) and refreshes the local
     * copy.
     */
    public List<Long> fetchFreqUserIds() {
        JSONArray list = fetchList(FREQ_USERS);
        if (list == null) {
            return null;
        }
        List<Long> ids = toLongs(list);
        cache().saveFrequentContacts(ids);
        return ids;
    }

    public List<Long> fetchFreqDeptIds() {
        JSONArray list = fetchList(FREQ_DEPTS);
        if (list == null) {
            return null;
        }
        List<Long> ids = toLongs(list);
        cache().saveFrequentDepts(ids);
        return ids;
    }

    public List<String> fetchFreqSessionIds() {
        JSONArray list = fetchList(FREQ_SESSIONS);
        if (list == null) {
            return null;
        }
        List<String> ids = toStrings(list);
        cache().saveFrequentSessions(ids);
        return ids;
    }

    public List<String> fetchSessionIds() {
        JSONArray list = fetchList(FAV_SESSIONS);
        if (list == null) {
            return null;
        }
        List<String> ids = toStrings(list);
        cache().saveFavoriteSessions(ids);
        return ids;
    }

    private static boolean sameMessage(JSONObject a, JSONObject b) {
        return String.valueOf(a.get("sessionId")).equals(String.valueOf(b.get("sessionId")))
                && String.valueOf(a.get("msgId")).equals(String.valueOf(b.get("msgId")));
    }

    /**
     * 1 when the message is now a favourite on the server (already being one counts), 0 when the
     * server could not be read or written.
     */
    public int addFavoriteMessage(String sessionId, long msgId, long time) {
        JSONArray list = fetchList(FAV_MESSAGES);
        if (list == null) {
            return 0;
        }
        JSONObject fav = new JSONObject();
        fav.put("sessionId", sessionId);
        fav.put("msgId", msgId);
        fav.put("timex", time);
        for (int i = 0; i < list.size(); i++) {
            if (sameMessage(list.getJSONObject(i), fav)) {
                return 1;
            }
        }
        list.add(fav);
        return storeList(FAV_MESSAGES, list) ? 1 : 0;
    }

    public boolean removeFavoriteMessage(JSONObject key) {
        JSONArray list = fetchList(FAV_MESSAGES);
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (sameMessage(list.getJSONObject(i), key)) {
                list.remove(i);
                break;
            }
        }
        return storeList(FAV_MESSAGES, list);
    }

    /**
     * The server's favourites ({sessionId, msgId, timex}); the local favourites are replaced by
     * them. Null when the server cannot be read.
     */
    public List<JSONObject> fetchFavoriteMessageIds() {
        JSONArray list = fetchList(FAV_MESSAGES);
        if (list == null) {
            return null;
        }
        List<JSONObject> favs = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            favs.add(list.getJSONObject(i));
        }
        cache().saveFavMsgs(favs);
        return favs;
    }

    /**
     * Adds the locally kept favourites the server does not have yet.
     */
    public void syncPendingFavorites() {
        for (JSONObject fav : cache().getFavMsgs()) {
            addFavoriteMessage(fav.getString("sessionId"), fav.getLongValue("msgId"), fav.getLongValue("time"));
        }
    }

    /**
     * The enterprise's app notices, stored locally as well; null when the server cannot be read.
     */
    public List<AppNotice> fetchAppNotices() {
        CommonConfigResult result = context.getConfigStore().get(APP_NOTICES, true);
        if (result.keyResult == KeyCommonResult.HTTP_KeyNotExist) {
            return new ArrayList<>();
        }
        if (result.keyResult != KeyCommonResult.HTTP_OK && result.keyResult != KeyCommonResult.HTTP_VersionNotChange) {
            return null;
        }
        List<AppNotice> notices;
        try {
            notices = JSON.parseArray(result.content, AppNotice.class);
        } catch (Exception e) {
            notices = null;
        }
        if (notices == null) {
            notices = new ArrayList<>();
        }
        cache().saveAppNotices(notices);
        return notices;
    }

    /**
     * The draft the user left in the session on another device: (content, reference JSON), or
     * null when there is none or it was written under another user name.
     */
    public Pair<String, String> fetchDraft(String sessionId, String userName) {
        CommonConfigResult result = context.getConfigStore().get(DRAFT_PREFIX + sessionId, true);
        if (result.keyResult != KeyCommonResult.HTTP_OK && result.keyResult != KeyCommonResult.HTTP_VersionNotChange) {
            return null;
        }
        JSONObject draft;
        try {
            draft = JSON.parseObject(result.content);
        } catch (Exception e) {
            return null;
        }
        if (draft == null || draft.getString("content") == null || draft.getString("content").isEmpty()) {
            return null;
        }
        if (userName != null && draft.containsKey("userName") && !userName.equals(draft.getString("userName"))) {
            return null;
        }
        JSONObject reference = draft.getJSONObject("reference");
        return new Pair<>(draft.getString("content"), reference == null ? null : reference.toJSONString());
    }

    public void removeDraft(String sessionId) {
        context.getConfigStore().setForUser(DRAFT_PREFIX + sessionId, "", context.getConfig().getGid());
    }
}
