package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.item.AppDetailInfo;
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

/**
 * Abstract contract with no fields of its own; a subclass supplies every method and holds all app,
 * notice, unread and location state.
 */
public abstract class AppModel {
    /**
     * Package-private constructor, so only classes in im.xinda.youdu.model can extend this model.
     */
    AppModel() {
    }

    abstract public boolean isVisible();

    abstract public AppInfo getApp(String key, boolean all);

    abstract public void setAppList(List<AppInfo> list);

    abstract public void removeApp(long sortOrder);

    abstract public Set<String> getAppKeys();

    abstract public void loadDepartmentNode(Callback<DepartmentNode> callback);

    abstract public boolean isAppHidden(long sortOrder);

    abstract public boolean isAppPinned(long sortOrder);

    abstract public void loadAppsAsync(Callback<List<AppInfo>> callback);

    abstract public String getAppName(Long appKey);

    abstract public void startAppSync();

    abstract public void setAppEnabled(String key, boolean enabled, long maxSortOrder);

    abstract public void saveApps();

    abstract public void setSortOrder(int sortOrder);

    abstract public LatLng getLocation();

    abstract public void updateAppName(Long appKey, String appName);

    abstract public void parseAppData(byte[] data);

    abstract public void parseAppPayload(byte[] payload);

    abstract public void resetApps();

    abstract public void loadFreqGroups(boolean autoLoad, Callback<List<FreqGroup>> callback);

    abstract public void clearAppCache();

    abstract public boolean hasApp(String appKey);

    abstract public List<AppInfo> getSystemApps();

    abstract public List<Integer> getAppTypes();

    abstract public boolean containsAppTypes(List<Integer> appTypes);

    abstract public void notifyAppChanged();

    abstract public void setFileRefs(List<FileRef> list);

    abstract public void parseAppNotice(byte[] data);


    abstract public List<AppNotice> getNoticeList();

    abstract public List<FileRef> getFileRefs();

    abstract public void removeNotice(String uuid);

    public abstract void removeAppByKey(String appKey);

    public abstract void setAppKey(String appKey);

    public abstract void loadSimpleUsers(Callback<List<UISimpleUserInfo>> callback);

    public abstract void removeAppKey(String uuid);

    public abstract int getCount();

    public abstract void setLocation(LatLng location);

    public abstract void clearApp(Long appKey);

    public abstract void syncAppCount(long count);

    public abstract void loadAppList(boolean autoLoad, Callback<List<AppInfo>> callback);

    public abstract List<JSONObject> getAppJsonList();

    public abstract void clearLocation();

    public abstract void setAppStatus(String appKey);

    public abstract void loadAppsOnline(Callback<List<AppInfo>> callback);

    public abstract void refreshApps();

    public abstract void setAppOrder(long sortOrder);

    public abstract void setAppKeys(List<String> keys);

    public abstract void setAppVersion(String uuid, long appVersion);

    abstract public void refreshUnread();

    public abstract boolean isAutoRefresh();

    public abstract void setAppTimes(Map<String, Long> map);

    public abstract List<AppInfo> getAppList();

    public abstract String getAppKey();

    public abstract void validateApp(String appKey, String version, String md5, Callback<Boolean> callback);

    public abstract void checkAppUrl(String appKey, Callback<Pair<String, String>> callback, String token);

    public abstract boolean isAppEnabled(String uuid);

    public abstract void setAutoRefresh(boolean autoRefresh);

    public abstract void setAppTime(String key, long appTime);

    public abstract void setAppIcon(String appIcon);

    /**
     * This promises only a plain Map; getUnreadCounts below exposes the concurrent type.
     */
    public abstract Map<String, Long> getUnreadMap();

    public abstract void setAppAlias(String appAlias);

    public abstract void loadAppDetail(String key, boolean target, Callback<AppDetailInfo> callback);

    public abstract void setAppFlags(boolean autoLoad, boolean appContact);

    public abstract boolean isAppInstalled(String key);

    public abstract void loadFreqGroupsOnline(Callback<List<FreqGroup>> callback);

    public abstract void removeAppFromGroup(long sortOrder);

    abstract protected void reloadCache();

    public abstract void setAppVisible(boolean appVisible);

    /**
     * The ConcurrentHashMap return type lets callers read and update entries from several threads
     * without their own locking, which a plain Map would not allow.
     */
    public abstract ConcurrentHashMap<String, Long> getUnreadCounts();

    public abstract void loadFreqGroupsAsync(Callback<List<FreqGroup>> callback);

    public abstract boolean isLoaded();

    public abstract List<JSONObject> getAppJsonObjects();

    abstract public AppDetailInfo getAppDetail(String uuid);

    public abstract List<JSONObject> getPendingJsons();

    public abstract void reload();

}
