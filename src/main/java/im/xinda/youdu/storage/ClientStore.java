package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-account client state kept in the account's preference store: the users whose messages were
 * notified and the list of users seen online.
 */
public class ClientStore {
    private static final String NOTIFIED_KEY = "kCacheNotifiedUsers";
    private static final String ONLINE_KEY = "kCacheOnlineUsers";

    private final DataManager context;
    private final Map<Long, Boolean> onlineStates = new HashMap<>();
    private List<Long> onlineIds;

    protected ClientStore(DataManager context) {
        this.context = context;
    }

    private List<Long> loadIds(String key) {
        PreferenceStore store = context.getFileCache();
        List<Long> ids = null;
        try {
            ids = JSON.parseArray(store.getString(key), Long.class);
        } catch (Exception e) {
            store.putString(key, "[]");
        }
        return ids;
    }

    public synchronized void markNotified(long gid) {
        List<Long> ids = loadIds(NOTIFIED_KEY);
        if (ids == null) {
            ids = new ArrayList<>();
        }
        if (!ids.contains(gid)) {
            ids.add(gid);
            context.getFileCache().putString(NOTIFIED_KEY, JSON.toJSONString(ids));
        }
    }

    public synchronized void clearNotified(long gid) {
        List<Long> ids = loadIds(NOTIFIED_KEY);
        if (ids != null && ids.remove(Long.valueOf(gid))) {
            context.getFileCache().putString(NOTIFIED_KEY, JSON.toJSONString(ids));
        }
    }

    /**
     * Records the user's latest online state; true when it differs from the one recorded before
     * (a first report counts as a change).
     */
    public synchronized boolean setOnline(long gid, boolean online) {
        Boolean previous = onlineStates.put(gid, online);
        return previous == null || previous != online;
    }

    /**
     * The saved list of online users (empty when none was saved).
     */
    public synchronized List<Long> getOnlineUserIds() {
        if (onlineIds == null) {
            List<Long> ids = loadIds(ONLINE_KEY);
            onlineIds = ids == null ? new ArrayList<Long>() : ids;
        }
        return new ArrayList<>(onlineIds);
    }

    public synchronized void saveOnlineIds(List<Long> ids) {
        onlineIds = new ArrayList<>(ids);
        context.getFileCache().putString(ONLINE_KEY, JSON.toJSONString(onlineIds));
    }

    /**
     * The saved online users from position offset on, or null when no list was ever saved.
     */
    public synchronized List<Long> loadOnlineIds(int offset) {
        List<Long> ids = loadIds(ONLINE_KEY);
        if (ids == null) {
            return null;
        }
        return new ArrayList<>(ids.subList(Math.min(offset, ids.size()), ids.size()));
    }
}
