/*
 * Declares, without implementation, the application-level model that a package-local subclass
 * supplies. It covers app entries and shortcuts, frequent users, departments and sessions,
 * stickers, drafts, announcements, notices, favorites, unread counters, location and an offline
 * password. Reads come either as direct returns or as Callback-taking loads whose result goes to
 * the callback instead of being returned. Raw push payloads enter as byte arrays. The class holds
 * no state and enforces no call order; both are left to the subclass.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.item.Announcement;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.FileRef;
import im.xinda.youdu.item.FreqGroup;
import im.xinda.youdu.item.UISimpleUserInfo;
import im.xinda.youdu.item.DepartmentNode;
import im.xinda.youdu.utils.Callback;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AppModel {
    /**
     * Package-private constructor: only classes inside im.xinda.youdu.model can extend this, so
     * every implementation lives in this package.
     */
    AppModel() {
    }

    abstract public boolean isVisible();

    abstract public AppInfo getApp(String key, boolean all);

    abstract public void saveShortcuts(List<AppInfo> list);

    abstract public void addFreqUser(long sortOrder);

    abstract public Set<String> getAppKeys();

    abstract public void loadFreqDepts(Callback<DepartmentNode> callback);

    abstract public boolean isFreqUser(long sortOrder);

    abstract public boolean isFreqDept(long sortOrder);

    /**
     * Shortcut apps can be obtained several ways: loadShortcutsAsync, loadShortcuts (which adds a
     * boolean flag) and refreshShortcuts deliver a List<AppInfo> through the callback, while
     * queryShortcutApps returns one directly.
     */
    abstract public void loadShortcutsAsync(Callback<List<AppInfo>> callback);

    abstract public String getAppName(Long appKey);

    abstract public void fetchFavoriteMessages();

    abstract public void setSticky(String key, boolean enabled, long maxSortOrder);

    abstract public void clearPendingFavorites();

    abstract public void setIntSetting(int sortOrder);

    abstract public LatLng getLocation();

    abstract public void addReEdit(Long appKey, String appName);

    /**
     * onPushMessage, onAppNotice and onCacheKeyPush receive the undecoded payload as a byte array,
     * so all parsing happens in the subclass.
     */
    abstract public void onPushMessage(byte[] data);

    abstract public void onAppNotice(byte[] payload);

    abstract public void notifyHtmlAppUpdated();

    abstract public void loadSessionsByFlag(boolean autoLoad, Callback<List<FreqGroup>> callback);

    abstract public void loadCompanyBanner();

    abstract public boolean isFreqSession(String appKey);

    abstract public List<AppInfo> queryShortcutApps();

    abstract public List<Integer> getIdList();

    abstract public boolean saveStickerLastPositions(List<Integer> appTypes);

    abstract public void reloadAppNotices();

    abstract public void saveStickers(List<FileRef> list);

    abstract public void onCacheKeyPush(byte[] data);


    abstract public List<AppNotice> getNoticeList();

    abstract public List<FileRef> getRoleList();

    abstract public void addFreqSession(String uuid);

    public abstract void removeFreqSession(String appKey);

    public abstract void removeNewAppId(String appKey);

    public abstract void loadAllFreqUsers(Callback<List<UISimpleUserInfo>> callback);

    public abstract void addSticker(String uuid);

    public abstract int getCount();

    public abstract void saveLastLocation(LatLng location);

    public abstract void removeReEdit(Long appKey);

    public abstract void removeFreqUser(long count);

    public abstract void loadShortcuts(boolean autoLoad, Callback<List<AppInfo>> callback);

    public abstract List<JSONObject> getAppJsonList();

    public abstract void loadFreqData();

    public abstract void removeDraft(String appKey);

    public abstract void refreshShortcuts(Callback<List<AppInfo>> callback);

    public abstract void clearOfflinePassword();

    public abstract void addFreqDept(long sortOrder);

    public abstract void addStickers(List<String> keys);

    public abstract void addFavoriteMessage(String uuid, long appVersion);

    abstract public void markPhoneIdentifyViewed();

    public abstract boolean isEnabled();

    /**
     * setUnreadMap and getUnreadMap exchange a String-keyed map of Long values. This is a
     * different structure from the Long-keyed map of Integer counts that getUnreadCounts returns.
     */
    public abstract void setUnreadMap(Map<String, Long> map);

    public abstract List<AppInfo> getAppList();

    public abstract String getCurrentUser();

    public abstract void updateAnnouncement(String appKey, String version, String md5, Callback<Boolean> callback);

    public abstract void fetchDraft(String appKey, Callback<Pair<String, String>> callback, String token);

    public abstract boolean checkOfflinePassword(String uuid);

    public abstract void setNewInstalled(boolean autoRefresh);

    public abstract void removeFavoriteMessage(String key, long appTime);

    public abstract void clearUnpulledFlag(String appIcon);

    public abstract Map<String, Long> getUnreadMap();

    public abstract void saveOfflinePassword(String appAlias);

    public abstract void loadAnnouncement(String key, boolean target, Callback<Announcement> callback);

    public abstract void setHasNewApp(boolean autoLoad, boolean appContact);

    public abstract boolean isSticky(String key);

    public abstract void loadGroupSessions(Callback<List<FreqGroup>> callback);

    public abstract void removeFreqDept(long sortOrder);

    /**
     * The only protected abstract member here: it can be called from subclasses and from this
     * package, but not by other outside callers.
     */
    abstract protected void fetchStickySessions();

    public abstract void setVisible(boolean appVisible);

    /**
     * The declared type is ConcurrentHashMap, so callers may read and update it from several
     * threads without their own locking. An implementation cannot hand back a plain HashMap.
     */
    public abstract ConcurrentHashMap<Long, Integer> getUnreadCounts();

    public abstract void loadFavoriteSessionItems(Callback<List<FreqGroup>> callback);

    public abstract boolean isLoaded();

    public abstract List<JSONObject> getDeletedSessions();

    abstract public Announcement getAnnouncement(String uuid);

    public abstract List<JSONObject> getDrafts();

    public abstract void reload();

}
