/*
 * Keeps the client's small persistent state: per-user flags, ID lists, drafts, favorite messages,
 * deleted and sticky session records, app lists and announcements. Values are stored as strings,
 * mostly fastjson JSON, in a PreferenceStore, in named Android SharedPreferences files, or in the
 * config store reached through the DataManager. Most getters parse on every call and fall back to
 * an empty list, null or 0 when the text is missing or unreadable, and several also reset a
 * corrupt entry to "[]"; add and remove helpers read the whole list, edit it and write it all
 * back. Some data is also held in fields after loading: the app list, custom stickers, drafts,
 * deleted sessions and the sticky map, the last two guarded by a monitor and a ReentrantLock.
 * Config-store reads take a boolean that picks the local copy (checked for NATIVE_* results) or a
 * server request (checked for HTTP_* results), and changes are announced through
 * NotificationDispatcher.post.
 */
package im.xinda.youdu.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.Announcement;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.FileRef;
import im.xinda.youdu.item.GroupPage;
import im.xinda.youdu.item.LocationInfo2;
import im.xinda.youdu.item.WorkPanelItem;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.CommonConfigResult;
import im.xinda.youdu.utils.PreferenceStore;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class LocalCache {

    /**
     * The DataManager supplies the account config (buin and gid used in per-user keys), the config
     * store, file paths and executors; preferenceStore below is taken from its getFileCache()
     * once, in the constructor.
     */
    private DataManager context;
    private PreferenceStore preferenceStore;

    /**
     * Despite its name, this key holds the frequent-contacts version number: only
     * getFrequentContactsVersion and setFrequentContactsVersion use it, while the list itself
     * lives under frequentContactsKey.
     */
    final private String frequentContactsListKey = "v3_api_jginfo_freqcontact.list";

    final private String frequentContactsKey = "cache_frequent_contact_list";
    final private String frequentDeptsVersionKey = "cache_frequent_depts_list_version";
    final private String frequentDeptsKey = "cache_frequent_dept_list";
    final private String frequentSessionsKey = "kCacheFrequentSessionList";
    final private String favoriteSessionsKey = "kCacheFavoriteSessionList";
    final private String deletedSessionsKey = "kCacheDeletedSessionList";
    final private String hotContactsKey = "cache_hot_contact_list";

    final private String frequentSessionVersionKey = "kCacheFrequentSessionVersion";
    final private String favSessionVersionKey = "kCacheFavSessionVersion";
    final private String chatExtVersionKey = "kCacheChatExtVersion";

    final private String favMsgVersionKey = "kCacheFavMsgVersion";
    final private String favMsgsKey = "kCacheFavMsgs";

    final private String recentContactsKey = "kCacheRecentContacts";
    final private String draftListKey = "kCacheDraftList";
    final private String notificationListKey = "kCacheNotificationList";
    final private String launchVersionKey = "kCacheLaunchVersion";
    final private String unsupportedTextKey = "kCacheUnspportText";
    final private String chatExtsKey = "kCacheChatExts";

    final private String appListVersionKey = "kAppListVersion";
    final private String shortCutVersionKeyPrefix = "kShortCutListVersion:";
    final private String addEntAppsKeyPrefix = "AddEntAppsToCommonOperation:";

    final private String phoneIdentifyKey = "kPhoneIdentify";
    final private String phoneIdentifyTipKey = "kPhoneIdentifyTip";
    final private String phoneIdentifyFloatYKey = "kPhoneIdentifyFloatY";
    final private String visibleKey = "kVisible";

    final private String lastLocationKey = "kLastLocation";

    final private String reEditListKey = "kCacheReEditList";
    final private String workGroupsVersionKey = "kWorkGroupsVersion";

    final private String appListKey = "kApplist";
    final private String appNoticeListKey = "kAppNoticelist";
    final private String workGroupListKey = "kWorkGrouplist";

    /**
     * The store is looked up once here, so this instance stays bound to the PreferenceStore that
     * this DataManager returned at construction time.
     */
    protected LocalCache(DataManager context) {
        this.context = context;
        this.preferenceStore = this.context.getFileCache();
    }

    /**
     * Unread counters per session id, kept only in memory and never written to a store;
     * getUnreadCounts hands out this live map, so callers see and make changes directly.
     */
    private ConcurrentHashMap<Long, Integer> unreadCounts = new ConcurrentHashMap<>();

    /**
     * Holds the parsed sticker list after the first getCustomStickers call; setCustomStickers
     * replaces it only after the JSON has been written.
     */
    private List<FileRef> customStickerCache;

    public boolean isWipeDataFinished(){
        // Read from the shared "Security" preferences file, not the per-user store; an absent flag
        // reads as true, so a device that never started a wipe counts as finished.
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("Security", Context.MODE_PRIVATE);
        return sp.getBoolean("IsFinishedWipeData", true);
    }

    public void setWipeDataFinished(boolean finished){
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("Security", Context.MODE_PRIVATE);
        sp.edit().putBoolean("IsFinishedWipeData", finished).apply();
    }

    private static final String isDeleteThumbnailKey1 = "isDeleteThumbnail1";

    public void markThumbnailDeleted(){
        putLaunchFlag(isDeleteThumbnailKey1, true);
    }

    /**
     * The thumbnail directory is deleted only while the launch flag is missing or false, and the
     * flag is then set so later calls skip the work; if the launch-info JSON cannot be read,
     * readLaunchInfo gives null and the deletion runs again.
     */
    public void deleteThumbnailsOnce(){
        if (!getLaunchFlag(isDeleteThumbnailKey1)) {
            ImageUtils.deleteDirectory(new File(this.context.getPath(FileUtils.PathType.Thumbnail)));
            markThumbnailDeleted();
        }
    }


    /**
     * 导入通讯录的邀请页的文本
     */
    public JSONObject getInvitationText() {
        // Kept in its own "InvitationText" preferences file; a missing or empty string returns
        // null without parsing, otherwise the stored text is parsed back into an object.
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("InvitationText", Context.MODE_PRIVATE);
        String text = sp.getString("invitationText", "");
        if (StringUtils.isEmpty(text)) {
            return null;
        } else {
            return JSONObject.parseObject(text);
        }
    }

    /**
     * The parameter named JSONObject shadows the fastjson class, so JSONObject.toJSONString() here
     * calls the instance method on the argument.
     */
    public void saveInvitationText(JSONObject JSONObject) {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("InvitationText", Context.MODE_PRIVATE);
        sp.edit().putString("invitationText", JSONObject.toJSONString()).apply();
    }


    /**
     * 首次启动Launch页
     */
    private static final String firstLaunchKey = "isFinishFirstLaunch";

    public void markFirstLaunchFinished() {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        // Once set to true this flag is never cleared by any method in this class.
        sp.edit().putBoolean(firstLaunchKey, true).apply();
    }

    /**
     * 数据库升级是否完成
     */
    public boolean isDbUpgraded() {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("DBUpgradeInfo", Context.MODE_PRIVATE);
        // Defaults to false until markDbUpgraded writes true into the "DBUpgradeInfo" preferences
        // file.
        return sp.getBoolean("isDBUpgraded", false);
    }

    public void markDbUpgraded() {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("DBUpgradeInfo", Context.MODE_PRIVATE);
        sp.edit().putBoolean("isDBUpgraded", true).apply();
    }

    private void putLaunchFlag(String key, boolean val) {
        // Read-modify-write of one JSON object holding all launch flags, so other flags in it are
        // kept; if the stored object is missing or unreadable a fresh one is started, which drops
        // any flags it held.
        JSONObject JSONObject = readLaunchInfo();
        if (JSONObject == null) {
            JSONObject = new JSONObject();
        }
        JSONObject.put(key, val);
        // Written through the PreferenceStore instance for the application context rather than
        // this.preferenceStore; readLaunchInfo reads from the same instance, so reads and writes
        // stay on one store.
        PreferenceStore.getInstance(AppRuntime.instance.getContext()).putString(launchVersionKey, JSON.toJSONString(JSONObject));
    }


    private boolean getLaunchFlag(String key) {
        boolean rv = false;
        JSONObject JSONObject = readLaunchInfo();
        if (JSONObject != null) {
            Object o = JSONObject.get(key);
            if (o != null) {
                // A key that was never written gives false; a stored value is cast to Boolean.
                rv = (Boolean) o;
            }
        }
        return rv;
    }

    private JSONObject readLaunchInfo() {
        JSONObject JSONObject = null;
        try {
            String JSONString = PreferenceStore.getInstance(AppRuntime.instance.getContext()).getString(launchVersionKey);
            // The local variable named JSONObject shadows the class, but parseObject is static, so
            // the call works even while the variable is null; any exception from a missing or
            // malformed string is swallowed and null is returned.
            JSONObject = JSONObject.parseObject(JSONString);
        } catch (Exception exp) {
        }
        return JSONObject;
    }


    public void saveUnsupportedText(JSONObject txt) {
        // Adds the current time to the caller's object before serializing, so the JSONObject
        // passed in is changed as well as stored.
        txt.put("time", System.currentTimeMillis());
        this.preferenceStore.putString(unsupportedTextKey, JSON.toJSONString(txt));
    }

    public JSONObject getUnsupportedText() {
        JSONObject JSONObject = null;
        try {
            String JSONString = this.preferenceStore.getString(unsupportedTextKey);
            // Same shadowed static call as readLaunchInfo; missing or malformed text yields null.
            JSONObject = JSONObject.parseObject(JSONString);
        } catch (Exception exp) {
        }
        return JSONObject;
    }


    public void setNewInstalled(boolean isNew) {
        // The key joins buin and gid, e.g. buin 1 and gid 2 give "newInstalled1_2", so each
        // account keeps its own flag; "newInstalled" is posted after every write.
        this.preferenceStore.putString("newInstalled" + this.context.getConfig().getBuin() + "_" + this.context.getConfig().getGid(), isNew ? "true" : "false");
        NotificationDispatcher.post("newInstalled");

    }

    public boolean isNewInstalled() {
        try {
            // Only the exact text "true" counts; a missing key, any other text or an exception
            // while building the key all give false.
            return "true".equals(this.preferenceStore.getString("newInstalled" + this.context.getConfig().getBuin() + "_" + this.context.getConfig().getGid()));
        } catch (Exception exp) {
            return false;
        }
    }

    public void setHasNewApp(boolean hasNew, boolean markRead) {
        // Clearing the flag with markRead also empties the stored unread app id set;
        // updateNewAppState always passes markRead false, so it never clears that set here.
        if (!hasNew && markRead) {
            this.saveUnreadAppIds(new HashSet<String>());
        }

        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        // One boolean per buin and gid in the "Common" preferences file; "hasNewApp" is posted on
        // every call, even when the value did not change.
        String key = "hasNewApp:" + context.getConfig().getBuin() + ":" + context.getConfig().getGid();
        sp.edit().putBoolean(key, hasNew).apply();
        NotificationDispatcher.post("hasNewApp");
    }

    public boolean hasNewApp() {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String key = "hasNewApp:" + context.getConfig().getBuin() + ":" + context.getConfig().getGid();
        return sp.getBoolean(key, false);
    }


    public void saveOfflinePassword(String pwd) {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        try {
            // The password plus a fixed suffix is hashed with AppUtils.digest and only the hash is
            // stored under a per-user key; if the algorithm is unavailable nothing is written and
            // the earlier value stays.
            pwd = AppUtils.digest(pwd + "jsafj201612221640");
            String key = "offlinepsw:" + context.getConfig().getBuin() + ":" + context.getConfig().getGid();
            sp.edit().putString(key, pwd).apply();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public void clearOfflinePassword() {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String key = "offlinepsw:" + context.getConfig().getBuin() + ":" + context.getConfig().getGid();
        // Stores an empty string rather than removing the key, which getOfflinePassword returns
        // the same as an absent key; posts "kNewOfflinePassword" afterwards.
        sp.edit().putString(key, "").apply();
        NotificationDispatcher.post("kNewOfflinePassword");
    }

    public String getOfflinePassword() {
        UserAccountInfo user = context.getConfig();
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String key = "offlinepsw:" + user.getBuin() + ":" + user.getGid();
        // Returns "" when nothing was ever saved or after clearOfflinePassword.
        return sp.getString(key, "");
    }

    public boolean checkOfflinePassword(String pwd) {
        String p = getOfflinePassword();
        try {
            // Hashes the candidate with the same suffix and digest as saveOfflinePassword and
            // compares the result to the stored hash string; a missing algorithm makes the check
            // return false.
            pwd = AppUtils.digest(pwd + "jsafj201612221640");
            return pwd.equals(p);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }


    public void saveLastShowPswTime(long time) {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        // The time is stored as the Base64 (NO_WRAP) encoding of its decimal text under a per-user
        // key in the "Common" file; getLastShowPswTime reverses these steps.
        byte[] binaryData = Base64.encode(String.valueOf(time).getBytes(), Base64.NO_WRAP);
        try {
            sp.edit().putString("lastShowPswTime:" + context.getConfig().getBuin() + ":" + context.getConfig().getGid(), new String(binaryData, "utf-8")).apply();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public long getLastShowPswTime() {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        // A missing value gives 0; invalid Base64 or non-numeric text throws inside the try and
        // the general catch returns 0, while an UnsupportedEncodingException is printed and falls
        // through to the final return 0.
        String s = sp.getString("lastShowPswTime:" + context.getConfig().getBuin() + ":" + context.getConfig().getGid(), "");
        if (StringUtils.isEmpty(s)) {
            return 0;
        } else {
            byte[] bytes = Base64.decode(s.getBytes(), Base64.NO_WRAP);
            try {
                return Long.parseLong(new String(bytes, "utf-8"));
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    private void syncFileAssistant(final AppInfo info) {
        // Only the file-assistant app triggers work; opening its app session runs as a Task on the
        // global executor, off the calling thread.
        if (!"sysFileAssistant".equals(info.getAppId())) {
            return;
        }
        TaskExecutors.getGlobalExecutor().execute(
                new Task() {
                    @Override
                    public void run() throws Exception {

                        AppSessionManager.getUserSession().getSessionModel().openAppSession("sysFileAssistant", null);

                    }
                }
        );
    }

    public AppInfo getAppInfo(String appId, boolean fetch) {
        // Looks in the locally known list first (the field cache or the local config entry); only
        // on a miss and with fetch true does it ask the server through fetchAppList and search
        // that result.
        List<AppInfo> ainfos = getAppList(false);
        AppInfo info = MessageHelper.findAppById(ainfos, appId);
        if (info != null) {
            return info;
        }
        if (fetch) {
            ainfos = fetchAppList();
            return MessageHelper.findAppById(ainfos, appId);
        }
        return null;
    }


    public List<AppInfo> getAppList(boolean fetch) {
        // Returns a copy so callers cannot edit the cached list; fetch true skips the cache but
        // still reads only the local config entry, not the server, and refreshes the cache from
        // it.
        if (this.appInfoCache != null && !fetch) {
            return new ArrayList<>(this.appInfoCache);
        }
        // The app list key depends on buin only, so every user of the same buin shares one stored
        // list.
        String key = "entAppList:" + context.getConfig().getBuin();
        CommonConfigResult ccr = context.getConfigStore().get(key, false);
        if (ccr.keyResult == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            appInfoCache = this.parseAppList(ccr.content);
            return new ArrayList<>(appInfoCache);
        }
        // Reached when the local entry is not NATIVE_OK; the cache is left unchanged in that case.
        return null;
    }

    private List<AppInfo> appInfoCache;

    public List<AppInfo> parseAppList(String jsonString) {
        // A null or empty JSON array gives an empty list rather than null.
        JSONArray array = JSON.parseArray(jsonString);
        if (array == null || array.size() == 0) {
            return new ArrayList<>();
        }
        List<AppInfo> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject appJSONObject = array.getJSONObject(i);
            AppInfo info = new AppInfo();
            String appId = appJSONObject.getString("appId");
            info.setAppId(appId);
            info.setAppName(appJSONObject.getString("appName"));
            info.setAppType(appJSONObject.getIntValue("appType"));
            info.setLogoId(appJSONObject.getString("logoId"));
            info.setOrder(appJSONObject.getIntValue("sortId"));
            // Stored fields map onto differently named setters: isSso to muted, intro to
            // extraData, enable to pinned, edit to enabled, sortId to order and param to payload;
            // the pinned value parsed from "enable" is what updateNewAppState tests.
            info.setMuted(appJSONObject.getBooleanValue("isSso"));
            info.setExtraData(appJSONObject.getString("intro"));
            info.setPinned(appJSONObject.getBooleanValue("enable"));
            info.setEnabled(appJSONObject.getBooleanValue("edit"));
            info.setSystem(appJSONObject.getBooleanValue("isSysApp"));
            info.setPayload(appJSONObject.getString("param"));
            list.add(info);
        }
        return list;
    }

    public List<AppInfo> fetchAppList() {
        final String key = "entAppList:" + context.getConfig().getBuin();
        // Snapshot of the local entry taken before the server call; it serves as the old list for
        // the new-app diff and the html app comparison, and getAppList(true) also refreshes
        // appInfoCache from it.
        final List<AppInfo> cachedAppInfos = getAppList(true);
        CommonConfigResult ccr = context.getConfigStore().get(key, true);
        if (ccr.keyResult == CommonConfigResult.KeyCommonResult.HTTP_OK) {
            final List<AppInfo> newAppInfos = this.parseAppList(ccr.content);
            final AppInfo info = MessageHelper.findAppById(newAppInfos, "sysFileAssistant");

            // Runs on the main executor: the html app notification is skipped only when both the
            // old and the new list contain sysHtmlDeskAssistant with equal URLs, so an added app,
            // a removed app or a changed URL all post it, possibly with a null payload.
            TaskExecutors.getMainExecutor().execute(new Task() {
                @Override
                protected void run() throws Exception {
                    //检查html应用更新的情况
                    AppInfo newHtmlAppInfo = MessageHelper.findAppById(newAppInfos, "sysHtmlDeskAssistant");
                    AppInfo cachedAppInfo = MessageHelper.findAppById(cachedAppInfos, "sysHtmlDeskAssistant");
                    boolean skip = false;
                    if (cachedAppInfo != null && newHtmlAppInfo != null) {
                        String oldUrl = cachedAppInfo.getUrl();
                        if (newHtmlAppInfo.getUrl().equals(oldUrl)) {
                            skip = true;
                        }
                    }

                    if (skip == false) {
                        NotificationDispatcher.post("kNotificationHtmlAppUpdated", newHtmlAppInfo);
                    }
                }
            });
            // When the fresh list contains the file assistant, its session is opened in the
            // background.
            if (info != null) {
                syncFileAssistant(info);
            }
            // Compares the old and new lists to update the new and unread id sets and the
            // hasNewApp flag before the cache is swapped.
            updateNewAppState(cachedAppInfos, newAppInfos);
            appInfoCache = newAppInfos;

            /**
             * 发通知:appInfoCache
             */
            NotificationDispatcher.post("kNotificationAppInfoListUpdated");
            // Returns the cache object itself, unlike getAppList which hands out copies.
            return appInfoCache;
        }
        // Any result other than HTTP_OK, including an unchanged version, lands here: listeners
        // still get the locally known html app on the main thread, and the method returns null
        // while appInfoCache keeps what getAppList(true) loaded.
        TaskExecutors.getMainExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                LogUtils.info("unreadsize is" + MessageHelper.getTotalUnreadCount());
                AppInfo htmlAppInfo = MessageHelper.findAppById(cachedAppInfos, "sysHtmlDeskAssistant");
                NotificationDispatcher.post("kNotificationHtmlAppUpdated", htmlAppInfo);
            }
        });

        return null;
    }


    private void updateNewAppState(List<AppInfo> oldAppList, List<AppInfo> newAppInfos) {
        Set<String> newIds = this.getNewAppIds();
        Set<String> unreadIds = this.getUnreadAppIds();

        //加上置顶属性的判断
        Map<String, Boolean> pins = new HashMap<>();
        // addIds collects apps in the new list whose id is absent from the old one; a null old
        // list makes every new app count as added, e.g. old [a,b] and new [a,b,c] give {c}.
        Set<String> addIds = new HashSet<String>();
        for (AppInfo newApp : newAppInfos) {
            pins.put(newApp.getAppId(), newApp.isPinned());
            boolean found = false;
            if (oldAppList != null) {
                for (AppInfo oldApp : oldAppList) {
                    if (oldApp.getAppId().equals(newApp.getAppId())) {
                        found = true;
                    }
                }
            }
            if (found == false) {
                addIds.add(newApp.getAppId());
            }
        }

        boolean hasNew = false;
        // A newly installed client returns before any set is saved, so apps that appear right
        // after installation are not marked as new.
        if (isNewInstalled() == true) {
            return;
        }

        //将新增的应用添加到未过期ID的集合中
        unreadIds.addAll(addIds);
        // Both sets are unions of their stored contents with the added ids; only newIds is saved
        // at this point, which also posts "kSaveNewAppNotification".
        newIds.addAll(addIds);
        //保存新增ID
        this.saveNewAppIds(newIds);
        //遍历未过期ID集合，判断有无至顶状态
        for (String unreadId : unreadIds) {
            // Ids in the unread set that are missing from the new list have no pins entry and
            // count as not pinned.
            if (pins.get(unreadId) != null && pins.get(unreadId)) {
                hasNew = true;
                break;
            }
        }

        //存在未过期ID且被至顶
        if (hasNew == true) {
            // Example: stored unread {a} plus added {b} with b pinned gives unread {a,b}, sizes 1
            // and 2 differ, so hasNewApp is set true; with an empty stored unread set and added
            // {b}, both sizes are 1 and the flag is not changed, though the unread set is still
            // saved.
            if (addIds.size() > 0 && addIds.size() != unreadIds.size()) {
                this.setHasNewApp(true, false);
            }
            this.saveUnreadAppIds(unreadIds);
        } else {
            // In this branch the merged unread set is not saved, so ids added during this pass are
            // kept only in the new id set.
            this.setHasNewApp(false, false);
        }

    }


    public Set<String> getNewAppIds() {
        // Stored as a JSON array; turning it into a set collapses duplicates and drops order, and
        // missing text gives an empty set.
        String jsonStr = this.preferenceStore.getString("newAppIds");
        if (StringUtils.isEmpty(jsonStr)) {
            return new HashSet<>();
        } else {
            List<String> JSONArray = JSON.parseArray(jsonStr, String.class);
            return new HashSet<String>(JSONArray);
        }
    }

    private void saveNewAppIds(Set<String> ids) {
        this.preferenceStore.putString("newAppIds", JSON.toJSONString(ids));
        // Every save posts "kSaveNewAppNotification" with the saved set as payload.
        NotificationDispatcher.post("kSaveNewAppNotification", ids);
    }


    public Set<String> getUnreadAppIds() {
        String jsonStr = this.preferenceStore.getString("unReadAppIds");
        if (StringUtils.isEmpty(jsonStr)) {
            return new HashSet<>();
        } else {
            List<String> JSONArray = JSON.parseArray(jsonStr, String.class);
            return new HashSet<String>(JSONArray);
        }
    }

    private void saveUnreadAppIds(Set<String> ids) {
        this.preferenceStore.putString("unReadAppIds", JSON.toJSONString(ids));
    }

    /**
     * Writes and notifies only when the id was actually present, so removing an unknown id causes
     * no notification.
     */
    public void removeNewAppId(String appId) {
        Set<String> newIds = this.getNewAppIds();
        if (newIds.contains(appId)) {
            newIds.remove(appId);
            this.saveNewAppIds(newIds);
        }
    }

    public void saveAppNotices(List<AppNotice> notices) {
        // Serialized from an array copy of the list; getAppNotices parses it back as AppNotice
        // objects.
        this.preferenceStore.putString(appNoticeListKey, JSON.toJSONString(notices.toArray()));
    }

    public List<AppNotice> getAppNotices() {
        String jsonStr = this.preferenceStore.getString(appNoticeListKey);
        // Missing text gives null, not an empty list; unreadable text resets the entry to "[]", is
        // logged and also gives null.
        if (StringUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            return JSON.parseArray(jsonStr, AppNotice.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(appNoticeListKey, "[]");
            LogUtils.error(exp.toString());
            return null;
        }
    }

    public WorkPanelItem getWorkPanel() {
        // Reads only the local config entry and sets updated to false on every item loaded this
        // way; any result other than NATIVE_OK or unparseable content gives null.
        CommonConfigResult ccr = context.getConfigStore().get("ydEntAppWorkPanel", false);
        if (ccr.keyResult == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            WorkPanelItem item = parseWorkPanel(ccr.content);
            if (item != null) {
                item.setUpdated(false);
                return item;
            }
        }
        return null;
    }

    public static WorkPanelItem parseWorkPanel(String jsonString) {
        // Text that fastjson parses to null gives null; type is set only when the key is present,
        // otherwise the WorkPanelItem keeps its default type.
        JSONObject json = JSON.parseObject(jsonString);
        if (json == null) {
            return null;
        }
        WorkPanelItem item = new WorkPanelItem();
        item.setText(json.getString("text"));
        item.setFileId(json.getString("fileId"));
        if (json.containsKey("type")) {
            item.setType(json.getIntValue("type"));
        }
        return item;
    }

    /**
     * 根据传入的key调用平台接口，获取需要的AppInfo信息
     */
    public Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> fetchAppListResult(String key) {
        // Always returns the result code paired with a list; the list is parsed only for HTTP_OK
        // and HTTP_VersionNotChange, while HTTP_KeyNotExist and every other result give null.
        CommonConfigResult ccr = context.getConfigStore().get(key, true);
        if (ccr.keyResult == CommonConfigResult.KeyCommonResult.HTTP_OK || ccr.keyResult == CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange) {
            return new Pair<>(ccr.keyResult, this.parseAppList(ccr.content));
        } else if (ccr.keyResult == CommonConfigResult.KeyCommonResult.HTTP_KeyNotExist) {
            return new Pair<>(ccr.keyResult, null);
        }
        return new Pair<>(ccr.keyResult, null);
    }


    public Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> loadNativeAppList(String key) {
        // Local read only; any result other than NATIVE_OK is reported as NATIVE_NotExist, and a
        // NATIVE_OK list has its names localized before returning.
        CommonConfigResult ccr = context.getConfigStore().get(key, false);
        if (ccr.keyResult == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            List<AppInfo> appInfos = parseAppList(ccr.content);
            localizeAppNames(appInfos);
            return new Pair<>(CommonConfigResult.KeyCommonResult.NATIVE_OK, appInfos);
        }
        return new Pair<>(CommonConfigResult.KeyCommonResult.NATIVE_NotExist, null);
    }

    private void localizeAppNames(List<AppInfo> appInfos) {
        if (null == appInfos) return;
        for (AppInfo info : appInfos) {
            if (info == null) {
                continue;
            }
            // App types 7 to 10 get their names from string resources in place of the stored name
            // (type 7 through the runtime context, the others through ResourceUtils); any other
            // type keeps the name from the stored JSON.
            switch (info.getAppType()) {
                case 7:
                    info.setAppName(AppRuntime.instance.getContext().getString(AppResources.StringRes.ent_group));
                    break;
                case 8:
                    info.setAppName(ResourceUtils.getString(AppResources.StringRes.common_contacts));
                    break;
                case 9:
                    info.setAppName(ResourceUtils.getString(AppResources.StringRes.common_groups));
                    break;
                case 10:
                    info.setAppName(ResourceUtils.getString(AppResources.StringRes.common_department));
                    break;
            }
        }
    }


    public List<Long> getFrequentContacts() {
        List<Long> rv = null;
        try {
            // Reading pattern shared by the list getters: an unreadable entry is reset to "[]" and
            // a null parse result becomes an empty list; the list is new on each call, so edits
            // persist only through the matching save method.
            rv = JSON.parseArray(this.preferenceStore.getString(frequentContactsKey), Long.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(frequentContactsKey, "[]");
        }
        if (rv == null) {
            rv = new ArrayList<>();
        }
        return rv;
    }


    public List<Long> getHotContacts() {
        List<Long> rv = null;
        try {
            // Same pattern as getFrequentContacts, without logging the parse error.
            rv = JSON.parseArray(this.preferenceStore.getString(hotContactsKey), Long.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(hotContactsKey, "[]");
        }
        if (rv == null) {
            rv = new ArrayList<>();
        }
        return rv;
    }


    public void saveFrequentContacts(List<Long> ids) {
        this.preferenceStore.putString(frequentContactsKey, JSON.toJSONString(ids));
    }


    public int getFrequentDeptsVersion() {
        String version = this.preferenceStore.getString(frequentDeptsVersionKey);
        int rv = 0;
        try {
            // Integer.parseInt fails on missing or non-numeric text and also on values beyond the
            // int range, and each failure gives 0.
            rv = Integer.parseInt(version);
        } catch (Exception exp) {/*ignore*/}
        return rv;
    }

    public int getFrequentContactsVersion() {
        // Reads frequentContactsListKey, which holds this version rather than the contact list.
        String version = this.preferenceStore.getString(frequentContactsListKey);
        int rv = 0;
        try {
            rv = Integer.parseInt(version);
        } catch (Exception exp) {/*ignore*/}
        return rv;
    }


    public void setFrequentContactsVersion(long version) {
        this.preferenceStore.putLong(frequentContactsListKey, version);
    }

    public void setFrequentDeptsVersion(long version) {
        this.preferenceStore.putLong(frequentDeptsVersionKey, version);
    }

    public int getChatExtVersion() {
        // setChatExtVersion stores this value as a decimal string, which this getter parses back;
        // failure gives 0.
        String version = this.preferenceStore.getString(chatExtVersionKey);
        int rv = 0;
        try {
            rv = Integer.parseInt(version);
        } catch (Exception exp) {/*ignore*/}
        return rv;
    }

    public void addFrequentContacts(Long... ids) {
        // Appends only ids not already present and keeps the existing order, e.g. [1,2] plus (2,3)
        // becomes [1,2,3]; the list is saved even when nothing was added.
        List<Long> exists = this.getFrequentContacts();
        for (Long id : ids) {
            if (!exists.contains(id)) {
                exists.add(id);
            }
        }
        this.saveFrequentContacts(exists);
    }

    public void removeFrequentContact(long uId) {
        List<Long> exists = this.getFrequentContacts();
        // A long argument cannot narrow to the int index of List.remove(int), so Java boxes it and
        // calls remove(Object): the contact is removed by value, e.g. [5,9] minus 9 gives [5]; an
        // absent id leaves the list unchanged but it is still saved.
        exists.remove(uId);
        this.saveFrequentContacts(exists);
    }

    public void addFrequentDepts(Long... ids) {
        // Same de-duplicating append as addFrequentContacts, on the department list.
        List<Long> exists = this.getFrequentDepts();
        for (Long id : ids) {
            if (!exists.contains(id)) {
                exists.add(id);
            }
        }
        this.saveFrequentDepts(exists);
    }

    public void saveFrequentDepts(List<Long> ids) {
        this.preferenceStore.putString(frequentDeptsKey, JSON.toJSONString(ids));
    }


    public List<Long> getFrequentDepts() {
        List<Long> rv = null;
        try {
            rv = JSON.parseArray(this.preferenceStore.getString(frequentDeptsKey), Long.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(frequentDeptsKey, "[]");
            LogUtils.logThrowable(exp);
        }
        if (rv == null) {
            rv = new ArrayList<>();
        }
        return rv;
    }

    public void removeFrequentDept(long id) {
        List<Long> exists = this.getFrequentDepts();
        // As in removeFrequentContact, the long argument selects remove(Object), so the department
        // is removed by value, not by index.
        exists.remove(id);
        this.saveFrequentDepts(exists);
    }


    public long getFrequentSessionVersion() {
        String version = this.preferenceStore.getString(frequentSessionVersionKey);
        long rv = 0;
        try {
            // Missing or non-numeric text gives 0; these session versions are parsed as long,
            // unlike the int frequent-contact and department versions.
            rv = Long.parseLong(version);
        } catch (Exception exp) {/*ignore*/}
        return rv;
    }

    public long getFavSessionVersion() {
        String version = this.preferenceStore.getString(favSessionVersionKey);
        long rv = 0;
        try {
            rv = Long.parseLong(version);
        } catch (Exception exp) {/*ignore*/}
        return rv;
    }


    public void saveFrequentSessions(List<String> sessionIds) {
        this.preferenceStore.putString(frequentSessionsKey, JSON.toJSONString(sessionIds));
    }

    public void setFrequentSessionVersion(long version) {
        this.preferenceStore.putLong(frequentSessionVersionKey, version);
    }


    public void saveFavoriteSessions(List<String> sessionIds) {
        this.preferenceStore.putString(favoriteSessionsKey, JSON.toJSONString(sessionIds));
    }

    public void setFavSessionVersion(long version) {
        this.preferenceStore.putLong(favSessionVersionKey, version);
    }

    public void setChatExtVersion(long version) {
        this.preferenceStore.putString(chatExtVersionKey, String.valueOf(version));
    }


    public List<String> getFrequentSessions() {
        List<String> rv = null;
        try {
            // Unreadable text is reset to "[]" and logged; a null result becomes an empty list.
            rv = JSON.parseArray(this.preferenceStore.getString(frequentSessionsKey), String.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(frequentSessionsKey, "[]");
            LogUtils.logThrowable(exp);
        }
        if (rv == null) {
            rv = new ArrayList<>();
        }
        return rv;
    }


    public List<String> getFavoriteSessions() {
        List<String> rv = null;
        try {
            rv = JSON.parseArray(this.preferenceStore.getString(favoriteSessionsKey), String.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(favoriteSessionsKey, "[]");
            LogUtils.logThrowable(exp);
        }
        if (rv == null) {
            rv = new ArrayList<>();
        }
        return rv;
    }

    public long getFavMsgVersion() {
        String version = this.preferenceStore.getString(favMsgVersionKey);
        long rv = 0;
        try {
            rv = Long.parseLong(version);
        } catch (Exception exp) {/*ignore*/}
        return rv;
    }

    public void setFavMsgVersion(long version) {
        this.preferenceStore.putLong(favMsgVersionKey, version);
    }

    public void addFavoriteSessions(String... sessionIds) {
        // De-duplicating append: existing favorites keep their order and new ids go to the end.
        List<String> favSessions = this.getFavoriteSessions();
        for (String sessionId : sessionIds) {
            if (!favSessions.contains(sessionId)) {
                favSessions.add(sessionId);
            }
        }
        this.saveFavoriteSessions(favSessions);
    }

    public void removeFavoriteSession(String sessionId) {
        List<String> ids = this.getFavoriteSessions();
        // remove(Object) drops only the first matching id; the list is saved whether or not it was
        // found.
        ids.remove(sessionId);
        this.saveFavoriteSessions(ids);
    }

    public void addFavMsg(JSONObject msg) {
        List<JSONObject> list = getFavMsgs();
        Boolean hasMsg = false;
        for (JSONObject m : list) {
            // A message counts as already stored when both sessionId and msgId match as strings;
            // the list is saved in either case.
            if (m.getString("sessionId").equals(msg.getString("sessionId")) && m.getString("msgId").equals(msg.getString("msgId"))) {
                hasMsg = true;
                break;
            }
        }
        if (!hasMsg) {
            list.add(msg);
        }
        this.saveFavMsgs(list);
    }

    public String getChatExtEntrance() {
        String entranceStr = this.preferenceStore.getString(chatExtsKey);
        if (StringUtils.isEmpty(entranceStr)) {
            return null;
        } else {
            // Returns the "entrance" value nested under "ChatExtVote" in the stored object; only
            // an empty stored string yields null up front.
            JSONObject json = JSONObject.parseObject(entranceStr);
            return json.getJSONObject("ChatExtVote").getString("entrance");
        }
    }

    public void saveChatExts(JSONObject data) {
        this.preferenceStore.putString(chatExtsKey, data.toJSONString());
    }

    public void removeFavMsg(JSONObject msg) {
        List<JSONObject> list = getFavMsgs();
        for (JSONObject m : list) {
            if (m.getString("sessionId").equals(msg.getString("sessionId")) && m.getString("msgId").equals(msg.getString("msgId"))) {
                // The loop ends right after the removal, so the for-each iterator is not advanced
                // over the changed list.
                list.remove(m);
                break;
            }
        }
        this.saveFavMsgs(list);
    }

    public void saveFavMsgs(List<JSONObject> msgs) {
        this.preferenceStore.putString(favMsgsKey, JSON.toJSONString(msgs));
    }

    public List<JSONObject> getFavMsgs() {
        List<JSONObject> rv = null;
        try {
            // Each stored favorite message is kept as a raw JSONObject; unreadable text resets the
            // entry to "[]".
            rv = JSON.parseArray(this.preferenceStore.getString(favMsgsKey), JSONObject.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(favMsgsKey, "[]");
            LogUtils.logThrowable(exp);
        }
        if (rv == null) {
            rv = new ArrayList<>();
        }
        return rv;
    }

    public void addRecentContact(long uId) {
        List<Long> ids = this.getRecentContacts();
        // Moves the contact to the front: remove(Object) drops any earlier entry, then it is
        // inserted at index 0, e.g. [3,7,9] plus 7 becomes [7,3,9].
        ids.remove(uId);
        ids.add(0, uId);

        if (ids.size() <= 10) {
            this.preferenceStore.putString(recentContactsKey, JSON.toJSONString(ids));
        } else {
            // Keeps only the ten most recent: with ten stored ids a new one makes eleven and the
            // last is dropped; subList is copied so a plain list is serialized.
            ids = new ArrayList<>(ids.subList(0, 10));
            this.preferenceStore.putString(recentContactsKey, JSON.toJSONString(ids));
        }
    }

    public List<Long> getRecentContacts() {
        List<Long> rv = null;
        try {
            rv = JSON.parseArray(this.preferenceStore.getString(recentContactsKey), Long.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(recentContactsKey, "[]");
        }
        if (rv == null) {
            rv = new ArrayList<>();
        }
        return rv;
    }

    public void incrementUnreadCount(long sessionId) {
        // A session with no entry starts at 0, so its first increment stores 1.
        Integer value = unreadCounts.get(sessionId);
        if (value == null) {
            value = 0;
        }
        int newValue = value + 1;
        this.unreadCounts.put(sessionId, newValue);
    }

    public boolean hasFavMsg(String sessionId, long msgId) {
        boolean isFav = false;
        for (JSONObject msg : this.getFavMsgs()) {
            // Here msgId is compared as a long, while addFavMsg and removeFavMsg compare its
            // string form.
            if (msg.getString("sessionId").equals(sessionId) && msg.getLongValue("msgId") == msgId) {
                isFav = true;
                break;
            }
        }
        return isFav;
    }

    public ConcurrentHashMap<Long, Integer> getUnreadCounts() {
        return unreadCounts;
    }


    public boolean saveStickerLastPositions(List<Integer> positions) {
        // List.toString gives text such as "[3, 1]", which getStickerLastPositions parses back as
        // a JSON array.
        this.preferenceStore.putString(stickerLastPositionKey, positions.toString());
        return false;
    }

    private static final String stickerLastPositionKey = "kStickerLastPositions";

    public List<Integer> getStickerLastPositions() {
        List<Integer> rv = null;
        try {
            rv = JSON.parseArray(this.preferenceStore.getString(stickerLastPositionKey), Integer.class);
        } catch (Exception exp) {
            // Unreadable text is replaced with a two-zero array and logged.
            this.preferenceStore.putString(stickerLastPositionKey, "[0,0]");
            LogUtils.logThrowable(exp);
        }
        if (rv == null) {
            rv = new ArrayList<Integer>();
        }
        // 至少保留两个位置
        for (int i = rv.size(); i < 2; i++) {
            // Pads the list with zeros up to two entries, e.g. [3] becomes [3,0] and an empty list
            // becomes [0,0]; longer lists are returned unchanged.
            rv.add(0);
        }
        return rv;
    }

    public List<FileRef> getCustomStickers() {
        // Returns the cached list object itself, so changes made by one caller are seen by all
        // others.
        if (customStickerCache != null) {
            return customStickerCache;
        }
        JSONArray JSONArray = null;
        try {
            JSONArray = JSON.parseArray(this.preferenceStore.getString(customStickerKey));
        } catch (Exception exp) {
            this.preferenceStore.putString(customStickerKey, "[]");
            LogUtils.logThrowable(exp);
        }
        List<FileRef> stickers = new ArrayList<>();
        if (JSONArray != null) {
            for (int i = 0; i < JSONArray.size(); i++) {
                JSONObject sticker = JSONArray.getJSONObject(i);
                // Entries that FileRef.Factory.parse cannot turn into a FileRef are skipped, so
                // the cache may hold fewer items than the stored array.
                FileRef file = FileRef.Factory.parse(sticker);
                if (file != null) {
                    stickers.add(file);
                }
            }
        }
        customStickerCache = stickers;
        return customStickerCache;
    }


    public synchronized boolean setCustomStickers(List<FileRef> stickers) {
        // Serializing also removes from the given list every sticker whose toJson returns null, so
        // the cache becomes exactly the list that was written.
        boolean isOK = saveCustomStickerJson(this.toStickerJsonArray(stickers));
        if (isOK) {
            customStickerCache = stickers;
            return true;
        } else {
            return false;
        }
    }

    private JSONArray toStickerJsonArray(List<FileRef> stickers) {
        JSONArray JSONArray = new JSONArray();
        for (int i = 0; i < stickers.size(); i++) {
            FileRef file = stickers.get(i);
            JSONObject sticker = file.toJson();
            if (sticker != null) {
                JSONArray.add(sticker);
            } else {

                // Removing shifts the next element into slot i, so i is decremented to visit it,
                // e.g. [a,b,c] with b failing becomes [a,c] and c is checked next.
                stickers.remove(i);
                i--;
            }
        }
        return JSONArray;
    }

    private static final String customStickerKey = "kCustomSticker";

    private boolean saveCustomStickerJson(JSONArray array) {
        // Always returns true, so setCustomStickers always replaces the cache after writing.
        this.preferenceStore.putString(customStickerKey, array.toJSONString());
        return true;
    }

    private List<JSONObject> draftCache;

    public List<JSONObject> getDrafts() {
        // draftCache is filled only by saveDraft; until the first save each call reads the store
        // again and returns a fresh list.
        if (draftCache != null) {
            return draftCache;
        }
        List<JSONObject> rv = null;
        try {
            rv = JSON.parseArray(this.preferenceStore.getString(draftListKey), JSONObject.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(draftListKey, "[]");
        }
        if (rv == null) {
            rv = new ArrayList<JSONObject>();
        }
        return rv;
    }

    /**
     * The stored draft of the session ({sessionId, content, reference, atList}), or null.
     */
    public JSONObject getDraftInfo(String sessionId) {
        for (JSONObject draft : getDrafts()) {
            // Calling equals on sessionId tolerates stored drafts without a sessionId; the stored
            // object itself is returned, not a copy.
            if (sessionId.equals(draft.getString("sessionId"))) {
                return draft;
            }
        }
        return null;
    }

    public void saveDraft(String sessionId, String content, LocationInfo2 reference, List<GroupPage> atList) {
        List<JSONObject> drafts = this.getDrafts();
        // Any existing draft for the session is removed first, so at most one draft per session is
        // kept and an updated draft moves to the end.
        for (int i = 0; i < drafts.size(); i++) {
            JSONObject draft = drafts.get(i);
            if (draft.getString("sessionId").equals(sessionId)) {
                drafts.remove(i);
                break;
            }
        }
        // A draft is stored only when it has text or a reference; empty content with no reference
        // just deletes the earlier draft.
        if (!content.equals("") || reference != null) {
            JSONObject draft = new JSONObject();
            draft.put("sessionId", sessionId);
            draft.put("content", content);
            if (reference != null) {
                draft.put("reference", reference.toJson());
            } else {
                // When there is no reference an empty object is stored instead, so the "reference"
                // key is always present.
                draft.put("reference", new JSONObject());
            }
            List<JSONObject> list = new ArrayList<>();
            if (atList != null) {
                for (int i = 0; i < atList.size(); ++i) {
                    GroupPage page = atList.get(i);
                    list.add(page.toJson());
                }
            }
            draft.put("atList", list);
            drafts.add(draft);
        }
        // The whole list is cached and written back on every call, including calls that only
        // deleted a draft.
        this.draftCache = drafts;
        String jsonString = JSON.toJSONString(drafts);
        this.preferenceStore.putString(draftListKey, jsonString);
    }

    public List<JSONObject> getReEditList() {
        List<JSONObject> rv = readReEditList();
        if (rv == null) {
            rv = new ArrayList<>();
        }
        return rv;
    }

    private List<JSONObject> readReEditList() {
        List<JSONObject> rv = null;
        // The first, untyped parse detects a missing entry and returns null early; the typed parse
        // afterwards resets the entry to "[]" if it fails.
        JSONArray jsonArray = JSON.parseArray(this.preferenceStore.getString(reEditListKey));

        if (jsonArray == null) return rv;
        try {
            rv = JSON.parseArray(this.preferenceStore.getString(reEditListKey), JSONObject.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(reEditListKey, "[]");
        }

        return rv;
    }

    public String getReEditContent(Long msgId) {
        String rv = null;
        List<JSONObject> reEdits = this.getReEditList();
        for (int i = 0; i < reEdits.size(); i++) {
            JSONObject draft = reEdits.get(i);
            // Long.equals compares values, so boxed ids with the same number match; the first
            // matching entry wins.
            if (draft.getLong("msgId").equals(msgId)) {
                rv = draft.getString("msgContent");
                return rv;
            }
        }

        return rv;
    }

    public void addReEdit(Long msgId, String msgContent) {
        List<JSONObject> reEdits = this.getReEditList();
        JSONObject draft;
        // getReEditList never returns null, so every call appends; an existing msgId gets a second
        // entry, and getReEditContent keeps returning the earliest one.
        if (reEdits != null) {
            draft = new JSONObject();
            draft.put("msgId", msgId);
            draft.put("msgContent", msgContent);
            reEdits.add(draft);
            saveReEditList(reEdits);
            return;
        }
    }

    public void removeReEdit(Long msgId) {
        List<JSONObject> reEdits = this.getReEditList();
        int index = -1;
        if (reEdits != null) {
            for (int i = 0; i < reEdits.size(); i++) {
                JSONObject draft = reEdits.get(i);
                // Only the first entry with this msgId is removed, and the list is written only
                // when one was found.
                if (draft.getLong("msgId").equals(msgId)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                reEdits.remove(index);
                saveReEditList(reEdits);
                return;
            }
        }
    }

    private void saveReEditList(List<JSONObject> reEdits) {
        // JSONObject.toString yields JSON text, so the list's toString forms a JSON array that
        // readReEditList can parse back.
        String jsonString = reEdits.toString();
        this.preferenceStore.putString(reEditListKey, jsonString);
    }

    public ConcurrentHashMap<String, Long> getNotificationMap() {
        List<JSONObject> rv = null;
        try {
            // The store holds an array of {sessionId, msgId} pairs; unreadable text resets it to
            // "[]" and yields an empty map.
            rv = JSON.parseArray(this.preferenceStore.getString(notificationListKey), JSONObject.class);
        } catch (Exception exp) {
            this.preferenceStore.putString(notificationListKey, "[]");
        }
        ConcurrentHashMap<String, Long> nMap = new ConcurrentHashMap<String, Long>();
        if (rv != null) {
            for (int i = 0; i < rv.size(); i++) {
                // If one sessionId appears twice, the later pair overwrites the earlier one.
                nMap.put(rv.get(i).getString("sessionId"), rv.get(i).getLong("msgId"));
            }
        }
        return nMap;
    }

    public void saveNotificationMap(final Map<String, Long> map) {
        // The write runs as a Task on the DataManager's other-DB-update executor, and the map is
        // read when that task runs, not when this method is called.
        context.getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                JSONArray array = new JSONArray();
                for (Map.Entry<String, Long> entry : map.entrySet()) {
                    String sessionId = entry.getKey();
                    Long msgId = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("sessionId", sessionId);
                    json.put("msgId", msgId);
                    array.add(json);
                }
                preferenceStore.putString(notificationListKey, array.toString());
            }
        });

    }


    public List<JSONObject> getDeletedSessions() {
        if (this.deletedSessionCache != null) {
            // Main-thread callers get a snapshot copy; other callers get the cached list itself
            // and must synchronize on it while editing, as the methods below do.
            if (TaskExecutors.isMainThread()) {
                return new ArrayList<>(this.deletedSessionCache);
            } else {
                return this.deletedSessionCache;
            }

        }
        List<JSONObject> rv = null;
        // Reads and resets of this key lock the preference store, the same monitor
        // saveDeletedSessions uses for writes.
        synchronized (this.preferenceStore) {
            try {
                rv = JSON.parseArray(this.preferenceStore.getString(deletedSessionsKey), JSONObject.class);
            } catch (Exception exp) {
                this.preferenceStore.putString(deletedSessionsKey, "[]");
            }
        }
        if (rv == null) {
            rv = new ArrayList<>();
        }
        // Once cached, later calls never reread the store; the methods below keep the store in
        // step by saving serialized copies.
        this.deletedSessionCache = rv;
        return rv;
    }

    public void saveDeletedSessions(String json) {
        if (json == null) return;
        synchronized (this.preferenceStore) {
            this.preferenceStore.putString(deletedSessionsKey, json);
        }
    }

    private List<JSONObject> deletedSessionCache;

    public void clearUnpulledFlag(String sessionId) {
        List<JSONObject> deletedSessions = getDeletedSessions();
        String json = null;
        // Locks the list returned above, the same monitor recoverDeletedSession and
        // markDeletedSession use.
        synchronized (deletedSessions) {
            for (int i = 0; i < deletedSessions.size(); i++) {
                JSONObject deletedSession = deletedSessions.get(i);
                if (deletedSession.getString("sessionId").equals(sessionId)) {
                    // A missing "unpulled" value counts as false; only a true value is flipped,
                    // serialized and announced with "kNotificationHideSessionMsgIsShow".
                    boolean unpulled = deletedSession.getBoolean("unpulled") != null && deletedSession.getBoolean("unpulled");
                    if (unpulled) {
                        deletedSession.put("unpulled", false);
                        json = JSON.toJSONString(deletedSessions);
                        NotificationDispatcher.post("kNotificationHideSessionMsgIsShow", sessionId);
                    }

                    break;
                }
            }
        }
        // The write happens after the list lock is released and takes the store lock instead;
        // nothing is written when no flag changed.
        if (json != null) {
            this.saveDeletedSessions(json);
        }
    }

    public boolean recoverDeletedSession(String sessionId, long maxMsgId) {
        String json = null;
        JSONObject deletedSession = null;
        List<JSONObject> deletedSessions = getDeletedSessions();

        synchronized (deletedSessions) {

            for (int i = 0; i < deletedSessions.size(); i++) {
                JSONObject session = deletedSessions.get(i);
                // An existing entry keeps its other fields (such as maxMsgId and unpulled) and is
                // moved to the end; a session without an entry gets a new one holding only its id.
                if (session.getString("sessionId").equals(sessionId)) {
                    deletedSessions.remove(i);
                    deletedSession = session;
                    break;
                }
            }
            if (deletedSession == null) {
                deletedSession = new JSONObject();
                deletedSession.put("sessionId", sessionId);
            }
            deletedSession.put("recoverMsgId", maxMsgId);
            deletedSession.put("recoverTime", System.currentTimeMillis());

            deletedSessions.add(deletedSession);
            json = JSON.toJSONString(deletedSessions);
        }
        if (json != null) {
            this.saveDeletedSessions(json);
        }
        // Returns true in every case.
        return true;
    }

    public boolean markDeletedSession(String sessionId, long maxMsgId, boolean unpulled) {
        boolean add = true;
        List<JSONObject> deletedSessions = getDeletedSessions();
        String json = null;
        synchronized (deletedSessions) {
            for (int i = 0; i < deletedSessions.size(); i++) {
                JSONObject deletedSession = deletedSessions.get(i);
                if (deletedSession.getString("sessionId").equals(sessionId)) {
                    //这里的删除粒度应该是针对每个session的
                    long existed = deletedSession.getLongValue("maxMsgId");
                    // An existing record wins when it covers a later message, or the same one
                    // while unpulled is requested: existing 50 and new 40 returns at once, new 50
                    // with unpulled true also returns, while new 50 with unpulled false or new 60
                    // replaces it.
                    if (existed > maxMsgId || (unpulled && existed == maxMsgId)) {
                        return true;
                    } else {
                        deletedSessions.remove(i);
                        add = true;
                        break;
                    }

                }
            }
            if (add) {
                // The new record always stores unpulled as true; the unpulled argument only takes
                // part in the skip test above.
                JSONObject deletedSession = new JSONObject();
                deletedSession.put("sessionId", sessionId);
                deletedSession.put("maxMsgId", maxMsgId);
                deletedSession.put("unpulled", true);
                deletedSessions.add(deletedSession);
                json = JSON.toJSONString(deletedSessions);
            }
        }
        if (json != null) {
            this.saveDeletedSessions(json);
        }
        return true;
    }


    private String appsInCommonKey() {
        // One key per buin and gid, read and cleared through the config store.
        return "AddAppsToCommon:" + context.getConfig().getBuin() + ":" + context.getConfig().getGid();
    }

    public boolean isAppsInCommon() {

        boolean rv = false;
        String jsonKey = appsInCommonKey();
        CommonConfigResult ccr = context.getConfigStore().get(jsonKey, false);
        // A local copy counts as true; otherwise the server is asked, and every result except
        // HTTP_KeyNotExist, failures included, also counts as true.
        if (ccr.keyResult == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            rv = true;
        } else {
            ccr = context.getConfigStore().get(jsonKey, true);
            if (ccr.keyResult != CommonConfigResult.KeyCommonResult.HTTP_KeyNotExist) {
                rv = true;
            }
        }
        return rv;
    }

    public void clearAppsInCommon() {
        String jsonKey = appsInCommonKey();
        // Clears by writing an empty value rather than deleting the key.
        context.getConfigStore().set(jsonKey, "");
    }

    /** The flag ClientDataModel.setVisible keeps (the workspace sets it off when it is shown). */
    public void setVisible(boolean visible) {
        // Kept as the text "true" or "false"; isVisible treats anything other than "true" as
        // false.
        this.preferenceStore.putString(visibleKey, (visible ? "true" : "false"));
    }

    public boolean isVisible() {
        return "true".equals(this.preferenceStore.getString(visibleKey));
    }

    public void setPhoneIdentify(boolean isSet) {
        this.preferenceStore.putString(phoneIdentifyKey, (isSet ? "true" : "false"));
    }

    public boolean isPhoneIdentify() {
        String jsonValue = this.preferenceStore.getString(phoneIdentifyKey);
        // Only the exact text "true" counts; null or any other text gives false.
        return jsonValue == null ? false : (jsonValue.equals("true") ? true : false);
    }


    //设置显示
    public void markPhoneIdentifyViewed() {
        // Stored in the shared "LaunchInfo" preferences file, so it is not per user; it defaults
        // to false until set.
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        sp.edit().putBoolean("ViewPhoneIdentify", true).apply();
    }

    //是否已查看
    public boolean isPhoneIdentifyViewed() {
        SharedPreferences sp = AppRuntime.instance.getContext().getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        return sp.getBoolean("ViewPhoneIdentify", false);
    }

    public void setPhoneIdentifyFloatY(int floaty) {
        // Stored as decimal text; the getter returns 0 when it is missing or cannot be parsed.
        this.preferenceStore.putString(phoneIdentifyFloatYKey, "" + floaty);
    }

    public int getPhoneIdentifyFloatY() {
        int rv = 0;
        try {
            rv = Integer.parseInt(this.preferenceStore.getString(phoneIdentifyFloatYKey));
        } catch (Exception exp) {
        }
        return rv;
    }

    public void saveLastLocation(LatLng latLng) {
        // A null location is ignored and the earlier one stays stored.
        if (latLng == null) return;
        JSONObject json = new JSONObject();
        json.put("lat", latLng.latitude);
        json.put("lng", latLng.longitude);
        this.preferenceStore.putString(lastLocationKey, json.toJSONString());
    }


    public LatLng getLastLocation() {
        try {
            // A missing entry gives null and unreadable text is caught as null; a missing lat or
            // lng field becomes 0.0 through getDoubleValue.
            String str = this.preferenceStore.getString(lastLocationKey);
            if (str == null) return null;
            JSONObject json = JSON.parseObject(str);
            return new LatLng(json.getDoubleValue("lat"), json.getDoubleValue("lng"));
        } catch (Exception exp) {
            return null;
        }

    }

    /*#################################### sticky session ########################################*/

    private String stickySessionKey() {
        // One sticky map per buin and gid, e.g. buin 1 and gid 2 give "sticky_session:1:2".
        return "sticky_session:" + context.getConfig().getBuin() + ":" + context.getConfig().getGid();
    }

    /**
     * Maps sessionId to its sticky time; stickyLock guards reads and writes of its contents.
     */
    private JSONObject stickySessionCache = null;
    private ReentrantLock stickyLock = new ReentrantLock();

    public long getStickySessionTime(String sessionId) {
        // Loads the local copy first if needed, then reads under the lock; a session without an
        // entry gives 0 through getLongValue.
        loadStickySessions(false);
        try {

            stickyLock.lock();
            long rv = 0;
            if (stickySessionCache != null) {
                rv = stickySessionCache.getLongValue(sessionId);
            }
            return rv;
        } finally {
            stickyLock.unlock();
        }
    }

    public boolean isSticky(String sessionId) {
        // Any positive stored time counts as sticky; removal in setSticky leaves no entry, which
        // reads as 0.
        return getStickySessionTime(sessionId) > 0;
    }

    public Map<String, Long> getStickySessions() {
        // The map is copied under the lock so callers can iterate the result without holding it.
        loadStickySessions(false);
        Map<String, Long> copy = new HashMap<>();
        try {
            stickyLock.lock();
            AppUtils.copyToMap(stickySessionCache, copy);
        } finally {
            stickyLock.unlock();
        }
        return copy;
    }


    public JSONObject loadStickySessions(boolean fetchIfNotExist) {
        // The local entry is read only while the cache is empty; with fetchIfNotExist true and
        // still nothing loaded, the server is asked next.
        if (stickySessionCache == null) {
            try {
                stickyLock.lock();
                CommonConfigResult ccr = context.getConfigStore().get(this.stickySessionKey(), false);
                if (ccr.keyResult == CommonConfigResult.KeyCommonResult.NATIVE_OK && ccr.content != null) {
                    stickySessionCache = JSON.parseObject(ccr.content);
                }
            } finally {
                stickyLock.unlock();
            }

        }
        if (stickySessionCache == null && fetchIfNotExist) {
            this.fetchStickySessions();
        }
        return stickySessionCache;
    }

    public JSONObject fetchStickySessions() {
        CommonConfigResult ccr = context.getConfigStore().get(this.stickySessionKey(), true);
        // Only HTTP_OK replaces the cache and posts "STICKY_SESSION_UPDATE_NOTIFICATION"; any
        // other result returns whatever the cache already holds, possibly null.
        if (ccr.keyResult == CommonConfigResult.KeyCommonResult.HTTP_OK) {
            //存在版本更新，所以肯定有新的内容
            if (ccr.content != null) {
                try {
                    stickyLock.lock();
                    stickySessionCache = JSON.parseObject(ccr.content);
                } finally {
                    stickyLock.unlock();
                }
            }
            NotificationDispatcher.post("STICKY_SESSION_UPDATE_NOTIFICATION");
        }
        return stickySessionCache;
    }

    public boolean setSticky(String sessionId, boolean isSticky, long maxMsgId) {
        // Fetching first when nothing is stored locally means the edit starts from the server's
        // map rather than an empty one.
        loadStickySessions(true);
        String json = null;
        try {
            stickyLock.lock();
            if (stickySessionCache == null) {
                stickySessionCache = new JSONObject();
            }
            if (isSticky) {
                long currentTime = System.currentTimeMillis();
                // The stored time is the larger of maxMsgId + 1 and the current time in
                // milliseconds, e.g. maxMsgId 5000 with a clock of 4000 stores 5001, so it is
                // always positive and isSticky reports true.
                stickySessionCache.put(sessionId, Math.max(maxMsgId + 1, currentTime));
            } else {
                stickySessionCache.remove(sessionId);
            }
            json = stickySessionCache.toJSONString();
        } finally {
            stickyLock.unlock();
        }
        if (json != null) {
            // The whole map is written with setForUser for the current gid, listeners are told
            // regardless of the outcome, and the store's result is returned.
            boolean rv = context.getConfigStore().setForUser(stickySessionKey(), json, context.getConfig().getGid());
            NotificationDispatcher.post("STICKY_SESSION_UPDATE_NOTIFICATION");
            return rv;
        } else {
            return false;
        }
    }


    private static final String maxReceiptEventIdKey = "kMaxReceiptEventId";

    public long getMaxReceiptEventId() {

        try {
            // Stored as decimal text; a missing or non-numeric value gives 0.
            return Long.parseLong(this.preferenceStore.getString(maxReceiptEventIdKey));
        } catch (Exception exp) {
            return 0;
        }
    }

    public void setMaxReceiptEventId(long eid) {
        this.preferenceStore.putString(maxReceiptEventIdKey, "" + eid);
    }


    /*#################################### announcement ########################################*/
    private String announcementKey(String sessionid) {
        // The key depends only on the session id, so all users of a session share one announcement
        // entry.
        return "announcement:" + sessionid;
    }

    public boolean saveAnnouncement(String sessionId, String title, String desc) {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("content", desc);
        json.put("gid", context.getConfig().getGid());
        json.put("time", System.currentTimeMillis());
        // Saves title and content together with the current user's gid and the current time,
        // written through setForSession for that session.
        return context.getConfigStore().setForSession(announcementKey(sessionId), json.toJSONString(), sessionId);
    }

    public Announcement getAnnouncement(String sessionId, boolean isNew_400) {
        CommonConfigResult ccr = context.getConfigStore().get(announcementKey(sessionId), isNew_400);
        // With isNew_400 true the server is asked and anything but HTTP_OK gives null; with false
        // the local content is parsed whatever the result code, content that parses to null gives
        // null, and missing gid or time read as 0.
        if (isNew_400 && ccr.keyResult != CommonConfigResult.KeyCommonResult.HTTP_OK) {
            return null;
        } else {
            JSONObject json = JSON.parseObject(ccr.content);
            return json == null ? null : new Announcement(json.getString("title"), json.getString("content"),
                    json.getLongValue("gid"), json.getLongValue("time"));
        }
    }


}
