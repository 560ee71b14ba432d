/*
 * Keeps the organization tree for the signed-in account. It downloads, encrypts and switches to a
 * new org database file, loads the department and user caches from it, and builds UI department
 * nodes from local data, expanding them through server calls when they are empty or stale. Work is
 * spread over three executors: the global executor for server calls, the "findOrgTree" task queue
 * for building and expanding nodes, and the org DB update executor, which takes every store write
 * and blocking store read here. Results reach callers through callbacks on the main executor or
 * through NotificationDispatcher posts. Nodes are cached per entId, where 0 is the account's own
 * enterprise and other ids use the RCA endpoints. The node cache is shared across these threads
 * under a lock.
 */
package im.xinda.youdu.model;

import android.util.Base64;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.datastructure.tables.EntInfo;
import im.xinda.youdu.datastructure.tables.ExtraField;
import im.xinda.youdu.datastructure.tables.LocalUser;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.item.DepartmentInfo;
import im.xinda.youdu.item.UISimpleUserInfo;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.storage.OrgDataStore;
import im.xinda.youdu.storage.UserAccountInfo;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.DatabaseEncryptor;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.Signable;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;
import im.xinda.youdu.utils.async.TaskQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Login drives the first load and sync. Nodes handed to the UI are changed in place when expanded,
 * so cached instances reflect the latest children and members.
 */
public final class OrgTreeManager extends DepartmentModel {
    private AppModelManager2 context;
    private TaskQueue treeExecutor;
    /**
     * Becomes true once loadOrgTree has filled the caches. onLoginSuccess reads it to skip a
     * second cache load.
     */
    private boolean treeLoaded = false;
    /**
     * Becomes true when syncOrgData starts a download, even one that later fails. Nothing in this
     * class sets it back. Every kOrgSyncFinished post carries it.
     */
    private boolean dataChanged = false;
    /**
     * Lets only one syncOrgData run at a time. Each return path of the sync task goes through
     * finishSync, which clears it.
     */
    private boolean syncing = false;
    /**
     * Outer key is the entId (a node's level); inner key is the department id. cacheDeptNode
     * overwrites an entry with the same id.
     */
    private final SparseArray<LongSparseArray<UiDepartmentInfo>> deptNodeCache = new SparseArray<>();
    /**
     * Holds the last successful expand time per node, keyed by level * 1e9 + deptId. Only
     * checkDeptExpand reads or writes it, on treeExecutor.
     */
    private LongSparseArray<Long> nodeExpandTimes = new LongSparseArray<>();
    /**
     * An empty list means not loaded yet. loadRacList replaces the whole list whenever the server
     * returns a non-null one.
     */
    private List<EntInfo> racList = new ArrayList<>();

    protected OrgTreeManager(AppModelManager2 mgr) {
        context = mgr;
        // Node building and expansion tasks go to this queue, so the UI-facing calls in this class
        // do not block on them.
        treeExecutor = TaskQueue.create("findOrgTree");
    }

    /**
     * Fetches the name off the main thread. Only a non-empty name is written to the cache with a
     * timestamp and passed on to saveEnterpriseName; an empty result leaves the cache as it was.
     */
    private void refreshEnterpriseName() {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                String name = context.getDataManager().getOrgDataService().getEnterpriseName();
                if (!StringUtils.isEmpty(name)) {
                    context.getDataManager().getOrgCacheStore().setEnterpriseName(name);
                    context.getDataManager().getOrgCacheStore().setEnterpriseNameUpdatedAt(System.currentTimeMillis());
                    saveEnterpriseName(name);
                }
            }
        });
    }

    /**
     * Stores the enterprise name in the server setting's pinyin field, but only when the setting's
     * department equals this account's buin and the setting has no identity or an empty pinyin.
     * For example, buin 1001 matches department "1001".
     */
    private void saveEnterpriseName(String name) {
        if (name == null) {
            return;
        }
        UserNameInfo session = CurrentUser.getInstance().getServerSetting();
        // Prefixing with "" turns the numeric buin into a string so it can be compared with the
        // department text.
        if (("" + context.getAccountInfo().getBuin()).equals(session.department) && (StringUtils.isEmpty(session.pinyin) || !session.hasIdentity())) {
            session.pinyin = name;
            // Without an identity, the name and phone are cleared and the account is set to "-1"
            // before saving.
            if (!session.hasIdentity()) {
                session.name = "";
                session.phone = "";
                session.account = "-1";
            }
            CurrentUser.getInstance().saveServerSetting(session, false);
        }
    }

    /**
     * Order matters here. The name refresh runs async, the cache load runs only before the first
     * load, and the sync is queued. The department refresh runs on the calling thread: it makes a
     * server call and blocks until the DB write finishes.
     */
    @Override
    public void onLoginSuccess() {
        refreshEnterpriseName();
        if (!treeLoaded) {
            LogUtils.info("load org when login success");
            loadOrgTree();
        }
        syncOrgTree();
        updateUserDepts(context.getAccountInfo().getGid());
    }

    @Override
    protected void loadOrgTree() {
        // Runs on the org DB update executor, so the load queues behind pending writes.
        // Departments load before users, then kOrgSyncFinished is posted with force true.
        context.getDataManager().getOrgDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                context.getDataManager().getOrgStore().loadDeptCache();
                context.getDataManager().getOrgStore().loadUserCache();
                onOrgSyncFinished(true);
            }
        });
    }

    /**
     * Posts the locally stored profile first so the UI has something to show, then fetches from
     * the server, caches the result and refreshes the user's department relations. When the server
     * returns nothing, it stops after the relation refresh. When the fetched user is the current
     * account, the account copy is then updated on the main thread.
     */
    @Override
    public void refreshUserInfo(final long gid) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                UserInfo info = loadUser(gid, true);
                notifyUserDetail(info);
                final UserInfo newUser = loadAndCacheUser(gid);
                updateUserDepts(gid);
                if (newUser == null) {
                    return;
                }
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        AccountInfo accountInfo = ApiManager.getInstance().getLastAccountInfo();
                        // Re-checked on the main thread against the last account info, so a
                        // profile fetched for another user never overwrites the account.
                        if (accountInfo.GetGid() != gid) {
                            return;
                        }
                        // Only a change from a non-null previous name clears the placeholder
                        // avatar and posts the change. The other fields below are copied without
                        // comparison.
                        if (accountInfo.GetChsName() != null && !accountInfo.GetChsName().equals(newUser.getChsName())) {
                            ImageUtils.placeholderBitmap = null;
                            NotificationDispatcher.post("NOTIFICATION_MY_INFO_CHANGED");
                        }
                        accountInfo.SetChsName(newUser.getChsName());
                        accountInfo.SetMobile(newUser.getMobile());
                        accountInfo.SetEmail(newUser.getEmail());
                        accountInfo.SetEngName(newUser.getEngName());
                        accountInfo.SetPhone(newUser.getPhone());
                        accountInfo.SetGender(newUser.getGender());
                        ApiManager.getInstance().saveAccountInfo();
                        // The session gets a new UserAccountInfo wrapper built from the updated
                        // AccountInfo, after it has been saved.
                        AppSessionManager.getUserSession().setAccountInfo(new UserAccountInfo(accountInfo));
                        notifyUserDetail(newUser);
                    }
                });
            }
        });
    }

    /**
     * Sends the user together with the custom fields stored for that gid. The user must be
     * non-null, because its gid is read here.
     */
    private void notifyUserDetail(UserInfo newUser) {
        NotificationDispatcher.post("NOTIFICATION_USER_DETAIL", newUser, context.getDataManager().getOrgStore().getUserCustomField(newUser.getGid()));
    }

    /**
     * Caches only a non-null server result. Null is returned to the caller to mean there is no
     * update.
     */
    private UserInfo loadAndCacheUser(long gid) {
        UserInfo newUser = context.getDataManager().getOrgDataService().getUser(gid);
        if (newUser != null) {
            context.getDataManager().getOrgStore().cacheUser(newUser);
        }
        return newUser;
    }

    /**
     * Marks the tree loaded before posting, so listeners that check the flag already see it set.
     */
    private void onOrgSyncFinished(boolean force) {
        treeLoaded = true;
        NotificationDispatcher.post("kOrgSyncFinished", dataChanged, force);
    }

    @Override
    public String getEnterpriseName() {
        // Returns right away: the cached name, or a localized fallback when the cache is empty.
        // Unlike refreshEnterpriseName, the async fetch below only posts kGetEnterpriseName and
        // does not touch the server setting. Each call made while the cache is empty starts
        // another fetch.
        String name = context.getDataManager().getOrgCacheStore().getEnterpriseName();
        if (StringUtils.isEmpty(name)) {
            TaskExecutors.getGlobalExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    String name = context.getDataManager().getOrgDataService().getEnterpriseName();
                    if (!StringUtils.isEmpty(name)) {
                        context.getDataManager().getOrgCacheStore().setEnterpriseName(name);
                        context.getDataManager().getOrgCacheStore().setEnterpriseNameUpdatedAt(System.currentTimeMillis());
                        NotificationDispatcher.post("kGetEnterpriseName", name);
                    }
                }
            });
        }
        // The fallback string is returned but never cached, so a later call retries the fetch.
        return StringUtils.isEmpty(name) ? ResourceUtils.getString(AppResources.StringRes.org) : name;
    }

    /**
     * Missing numeric keys become 0 through fastjson's getLongValue and getIntValue. Missing
     * string keys stay null.
     */
    private UserInfo parseUserInfo(JSONObject json) {
        UserInfo user = new UserInfo();
        user.setGid(json.getLongValue("gid"));
        user.setPhone(json.getString("phone"));
        user.setGender(json.getIntValue("gender"));
        user.setChsName(json.getString("chsName"));
        user.setAccount(json.getString("account"));
        user.setEngName(json.getString("engName"));
        user.setEmail(json.getString("email"));
        user.setMobile(json.getString("mobile"));
        return user;
    }

    /**
     * The server's "pid" is read as an int parent id, while "id" is read as a long.
     */
    private OrgDeptInfo parseDeptInfo(JSONObject json) {
        OrgDeptInfo dept = new OrgDeptInfo();
        dept.setDeptId(json.getLongValue("id"));
        dept.setSortId(json.getIntValue("sortId"));
        dept.setParentId(json.getIntValue("pid"));
        dept.setDeptName(json.getString("name"));
        return dept;
    }

    /**
     * Every relation is stamped with the given deptId, because the expand response lists members
     * of the expanded department only. A null array gives an empty list.
     */
    private List<OrgDeptUserInfo> parseDeptUsers(JSONArray array, long deptId) {
        List<OrgDeptUserInfo> users = new ArrayList<>();
        if (array == null) {
            return users;
        }
        for (int i = 0; i < array.size(); i++) {
            OrgDeptUserInfo info = new OrgDeptUserInfo();
            info.setDeptId(deptId);
            JSONObject obj = array.getJSONObject(i);
            info.setGid(obj.getLongValue("gid"));
            info.setPosition(obj.getString("position"));
            info.setPosWeight(obj.getIntValue("weight"));
            info.setSortId(obj.getIntValue("sortId"));
            users.add(info);
        }
        return users;
    }

    @Override
    public void getChildrenAsync(final int entId, final long id, final Callback<List<UiDepartmentInfo>> cb) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Loads the children of the department's parent, so the result is the department's
                // siblings, the department itself included.
                OrgDeptInfo dept = getDeptInfo(entId, id);
                final List<UiDepartmentInfo> children = loadChildDepts(entId, dept.getParentId());
                // Sorts case-insensitively by name. getDeptNodes sorts with a case-sensitive
                // compareTo.
                Collections.sort(children, new Comparator<UiDepartmentInfo>() {
                    @Override
                    public int compare(UiDepartmentInfo o1, UiDepartmentInfo o2) {
                        return compareByName(o1, o2);
                    }

                    public int compareByName(UiDepartmentInfo lhs, UiDepartmentInfo rhs) {
                        return lhs.getDeptName().compareToIgnoreCase(rhs.getDeptName());
                    }
                });
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        // A null callback is allowed; the work still runs.
                        if (cb != null) {
                            cb.onResult(children);
                        }
                    }
                });
            }
        });
    }

    /**
     * The first read is unlocked. On a miss, the lookup is repeated under the lock, so each entId
     * gets exactly one inner map.
     */
    private LongSparseArray<UiDepartmentInfo> getDeptMap(int entId) {
        LongSparseArray<UiDepartmentInfo> list = deptNodeCache.get(entId);
        if (list == null) {
            synchronized (deptNodeCache) {
                list = deptNodeCache.get(entId);
                if (list == null) {
                    list = new LongSparseArray<>();
                    deptNodeCache.put(entId, list);
                }
            }
        }
        return list;
    }

    /**
     * Files the node under its own level as the entId. An existing entry with the same id is
     * replaced by this instance.
     */
    private void cacheDeptNode(UiDepartmentInfo uiDepartmentInfo) {
        if (uiDepartmentInfo == null) {
            return;
        }
        synchronized (deptNodeCache) {
            getDeptMap(uiDepartmentInfo.getLevel()).put(uiDepartmentInfo.getDeptId(), uiDepartmentInfo);
        }
    }

    @Override
    public UiDepartmentInfo getDeptNode(int entId, long id) {
        // Searches the tree under the root (id 0) first, so the instance attached to the tree wins
        // over a flat cache entry. The flat map is used when there is no root, the root's id is
        // not 0, or the id is not found in the tree.
        UiDepartmentInfo org = getDeptMap(entId).get(0);
        UiDepartmentInfo info = null;
        if (org != null && org.getDeptId() == 0) {
            info = org.findDepartment(id);
        }
        return info == null ? getDeptMap(entId).get(id) : info;
    }

    /**
     * Never returns null. It reuses a cached or tree node, creates one from the stored department
     * row, or, when no row exists, makes a bare node holding only its id and level. It then fills
     * the node from the local store and caches it.
     */
    private UiDepartmentInfo buildDeptNode(int entId, long id) {
        UiDepartmentInfo node = getDeptNode(entId, id);
        if (node == null) {
            OrgDeptInfo dept = getDeptInfo(entId, id);
            if (dept == null) {
                node = new UiDepartmentInfo();
                node.setDeptId(id);
                node.setLevel(entId);
            } else {
                node = UiDepartmentInfo.Factory.create(entId, dept);
            }
        }
        // A depth of 0 fills this node, its children and its grandchildren from the local store,
        // leaving deeper levels for server expansion.
        fillNodeInfo(node, 0);
        MessageHelper.ensureUngroupedNode(node);
        cacheDeptNode(node);
        return node;
    }

    private boolean refreshNode(UiDepartmentInfo node) {
        // The recursive flag makes this request the node, then each of its direct children,
        // without going deeper. That is two levels of server fetches.
        boolean ret = expandDeptNode(node, true);
        cacheDeptNode(node);
        return ret;
    }

    @Override
    protected void updateSortPreference(final boolean byName, final boolean asc) {
        // Applied on the main executor under the cache lock. The new sort state is reapplied to
        // every cached node of every enterprise before the UI is told.
        TaskExecutors.getMainExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                synchronized (deptNodeCache) {
                    for (int i = 0; i < deptNodeCache.size(); i++) {
                        LongSparseArray<UiDepartmentInfo> m = deptNodeCache.valueAt(i);
                        for (int j = 0; j < m.size(); j++) {
                            MessageHelper.refreshTreeState(m.valueAt(j), byName, asc);
                        }
                    }
                }
                NotificationDispatcher.post("NOTIFICATION_SET_ORG_SORT_PREFERENCE");
            }
        });
    }

    @Override
    public void checkDeptExpand(final UiDepartmentInfo dept) {
        treeExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                if (dept == null) {
                    return;
                }
                if (LogUtils.isDebugBuild) {
                    LogUtils.debug("checkDepartmentForExpandNode:" + dept.getUserCount() + "," + dept.getSubDepartmentCount());
                }
                // For example, level 2 and deptId 15 give 2 * 1e9 + 15 = 2000000015. Keys stay
                // distinct while department ids are below 1e9.
                long key = (long) (dept.getLevel() * 1E09) + dept.getDeptId();
                Long expandTime = nodeExpandTimes.get(key);
                if (expandTime == null) {
                    // With no record, the time counts as 0, so a node from another enterprise
                    // passes the age test on its first check.
                    expandTime = 0l;
                }
                // 互联企业节点超过3分钟未刷新，或子节点为空时，重新展开
                if ((dept.getLevel() != 0 && expandTime + 3 * 60 * 1000 < System.currentTimeMillis()) || !dept.hasChildren()) {
                    // Expands one level only. On failure no time is recorded, so the next check
                    // tries again.
                    boolean changed = expandDeptNode(dept, false);
                    if (!changed) {
                        return;
                    }
                    nodeExpandTimes.put(key, System.currentTimeMillis());
                    NotificationDispatcher.post("kCheckUIDepartmentInfoWithUpdate", dept.getLevel(), dept.getParentId(), dept.getDeptId());
                }
            }
        });
    }

    @Override
    public void loadDeptNode(final int entId, final long id, final boolean force) {
        treeExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                // The node is built from local data first. When force is false, it is posted at
                // once so the UI can draw before any network call.
                UiDepartmentInfo node = buildDeptNode(entId, id);
                if (force == false) {
                    NotificationDispatcher.post("kBuildUIDepartmentInfoSuccess", entId, node);
                }
                // Goes to the server when forced, or when local data gave the node neither
                // sub-departments nor users.
                if (force || (node.getSubDepartmentCount() == 0 && node.getUserCount() == 0)) {
                    boolean changed = refreshNode(node);
                    // Nothing is posted after the refresh if the node still has no children. A
                    // forced call then produces no notification at all.
                    if (node.hasChildren()) {
                        if (force == false) {
                            NotificationDispatcher.post("kBuildUIDepartmentInfoSuccess", entId, node);
                        } else if (node.hasChildren()) {
                            NotificationDispatcher.post("kExpandUIDepartmentInfoSuccess", entId, node, changed);
                        }
                    }
                }
            }
        });
    }

    private void saveNodeChildren(final int level, final long id, final Map<Long, UserInfo> users, final List<OrgDeptInfo> depts, final List<OrgDeptUserInfo> relations) {
        // Gids related to this department before, but missing from the new response, are
        // re-fetched from the server to see whether they were deleted. The server call runs on the
        // calling thread. For example, old members {1, 2, 3} and a response with {1, 3} re-check
        // gid 2 only.
        final List<OrgDeptUserInfo> oldRelations = context.getDataManager().getOrgStore().getDeptUsers(level, id);
        List<Long> oldGids = new ArrayList<>();
        for (OrgDeptUserInfo u : oldRelations) {
            if (!users.containsKey(u.getGid())) {
                oldGids.add(u.getGid());
            }
        }
        List<UserInfo> updateUsers = context.getDataManager().getOrgDataService().getUsersByGids(oldGids);
        final List<LocalUser> localUpdateUsers = new ArrayList<>();
        final List<Long> deletedGids = new ArrayList<>();
        final List<Long> remoteDeletedGids = new ArrayList<>();
        // Deleted users that are LocalUser instances are saved back as local users. Other deleted
        // users are recorded as remote deleted ids. Both kinds are removed from the user table.
        for (UserInfo u : updateUsers) {
            if (u.isDeleted()) {
                if (u instanceof LocalUser) {
                    localUpdateUsers.add((LocalUser) u);
                } else {
                    remoteDeletedGids.add(u.getGid());
                }
                deletedGids.add(u.getGid());
            }
        }
        // Queued before the save below on the same executor, so deletions land before the new node
        // data is written. The step is skipped when nothing was deleted.
        if (deletedGids.size() > 0) {
            context.getDataManager().getOrgDBUpdateExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    context.getDataManager().getOrgStore().deleteUsers(deletedGids);
                    context.getDataManager().getOrgStore().saveLocalUsers(localUpdateUsers);
                    context.getDataManager().getOrgCacheStore().addDeletedUserIds(remoteDeletedGids);
                }
            });
        }
        // The store write runs on the DB executor, so this method returns before the data is
        // saved.
        context.getDataManager().getOrgDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                LogUtils.info("save node begin: " + level + "," + id);
                context.getDataManager().getOrgStore().saveOrgData(level, users, depts, relations);
                LogUtils.info("save node end" + level + "," + id);
            }
        });
    }

    @Override
    protected List<Long> collectMemberGids(long deptId) {
        List<Long> gids = new ArrayList<>();
        for (OrgDeptUserInfo user : context.getDataManager().getOrgStore().getDeptUsers(0, deptId)) {
            gids.add(user.getGid());
        }
        for (OrgDeptInfo d : context.getDataManager().getOrgStore().getChildDepts(0, deptId)) {
            gids.addAll(collectMemberGids(d.getDeptId()));
        }
        return gids;
    }

    @Override
    public OrgDeptInfo getDeptInfo(int entId, long deptId) {
        // Returns null for any missing id other than the root. The synthetic root has only its
        // name set: from the matching rac entry, or, for entId 0 with no entry, from
        // getEnterpriseName. No server load is forced.
        OrgDeptInfo dept = context.getDataManager().getOrgStore().findDept(entId, deptId);
        // The root (0) is the enterprise itself: an org built by expanding departments keeps no row for it.
        if (dept == null && deptId == 0) {
            dept = new OrgDeptInfo();
            dept.setDeptName(findRac(entId, false).getName());
        }
        return dept;
    }

    /**
     * Despite the method name, this takes a user's gid and returns that user's department
     * relations.
     */
    @Override
    public List<OrgDeptUserInfo> getDeptUsers(long gid) {
        return context.getDataManager().getOrgStore().getUserDeptRelations(gid);
    }

    @Override
    public UserInfo getUser(long gid) {
        return loadUser(gid, false);
    }

    /**
     * includeUnknown is passed straight to the store. getUser passes false; refreshUserInfo and
     * the profile updates pass true.
     */
    @Override
    protected UserInfo loadUser(long gid, boolean includeUnknown) {
        return context.getDataManager().getOrgStore().getUser(gid, includeUnknown);
    }

    @Override
    public List<UserInfo> getUsers(List<Long> gids) {
        // Calls the store with true, as loadUser(gid, true) does for a single user.
        return context.getDataManager().getOrgStore().getUsers(gids, true);
    }

    @Override
    public void syncOrgTree() {
        // The gid 1 is never used: with a null key, syncOrgData takes the stored number instead.
        syncOrgData(null, 1);
    }

    @Override
    public void syncOrgData(final String downloadKey, final long gid) {
        // The flag is checked and set on the calling thread, before the background task starts.
        if (syncing) {
            return;
        }
        syncing = true;
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Holds the file id last switched to and the number stored with it. With no
                // explicit key, the server is asked for the current file id based on that number.
                Pair<String, Long> defaultKeyIds = context.getDataManager().getOrgCacheStore().getOrgFileIdAndVersion();
                String orgKey;
                if (downloadKey == null) {
                    orgKey = context.getDataManager().getOrgDataService().getDbFileId(defaultKeyIds.second);
                } else {
                    orgKey = downloadKey;
                }
                long newerGid;
                if (downloadKey == null) {
                    newerGid = defaultKeyIds.second;
                } else {
                    newerGid = gid;
                }
                // An empty key means there is nothing to download, and it is reported as a failed
                // sync.
                if (StringUtils.isEmpty(orgKey)) {
                    finishSync(false);
                    return;
                }
                OrgDataStore store = context.getDataManager().getOrgStore();
                String dbFilePath = FileUtils.joinPath(AppUtils.getAccountFileDir(context.getAccountInfo()), store.getCurrentDbFileName());
                // 可以读取当前设置路径的store文件，直接返回成功
                if (orgKey.equals(defaultKeyIds.first) && FileUtils.fileExists(dbFilePath)) {
                    finishSync(true);
                    return;
                }
                // 获取库的版本号
                final long currentVersion = store.getDownloadVersion();
                // The new file is named after the next download version, so the database in use is
                // not overwritten. For example, at version 4 the download is written as the
                // version-5 file, and switchOrg is called with 5.
                String dbFileName = store.getDbFileName(currentVersion + 1);
                final String tmpFilePath = FileUtils.joinPath(FileUtils.rootFilesDir, dbFileName);
                boolean result;
                FileUtils.ensureDirectory(FileUtils.rootFilesDir);
                // Set before the download, so a failed download still reports changed data in
                // later kOrgSyncFinished posts.
                dataChanged = true;
                result = context.getDataManager().getOrgDataService().downloadOrgDb(orgKey, tmpFilePath);
                if (!result) {
                    finishSync(false);
                    return;
                }
                // The plain downloaded file is encrypted in place with the account's database key
                // before the store may open it.
                boolean ret = DatabaseEncryptor.encryptDatabase(FileUtils.rootFilesDir, dbFileName, DbManager.DbOptions.getEncryptKey(context.getAccountInfo()));
                if (!ret) {
                    finishSync(false);
                    return;
                }
                // The switch runs on the DB executor so it does not interleave with queued writes.
                // This thread blocks on get, and a null result counts as failure.
                AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return context.getDataManager().getOrgStore().switchOrg(tmpFilePath, currentVersion + 1);
                    }
                });
                context.getDataManager().getOrgDBUpdateExecutor().executeFuture(task);
                Boolean res = task.get();
                if (res == null || !res) {
                    finishSync(false);
                } else {
                    // The key and number are stored only after a successful switch. loadOrgTree
                    // then reloads the caches and posts kOrgSyncFinished.
                    context.getDataManager().getOrgCacheStore().setOrgFileIdAndVersion(orgKey, newerGid);
                    finishSync(true);
                    loadOrgTree();
                }
            }
        });
    }

    private void finishSync(boolean res) {
        // syncing is cleared before the post, so a listener may start another sync at once.
        syncing = false;
        NotificationDispatcher.post("kSynOrgAndSwitch", res);
    }

    @Override
    public void setCustomAttribute(final String key, final String valueName, final String value, final Callback<Integer> cb) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                // Only this one attribute is sent, as a single-item JSON array, Base64-encoded
                // without line breaks. valueName is not sent; it is kept only in the local merge.
                JSONObject attr = new JSONObject();
                attr.put("key", key);
                attr.put("value", value);
                JSONArray arr = new JSONArray();
                arr.add(attr);
                String attrs = arr.toJSONString();
                attrs = new String(Base64.encode(attrs.getBytes(), Base64.NO_WRAP));
                JSONObject params = new JSONObject();
                params.put("gid", context.getAccountInfo().getGid());
                params.put("customAttr", attrs);
                final Integer resCode = context.getDataManager().getOrgDataService().updateUser(params);
                // Local custom fields change only on result 0, but the user detail below is
                // re-posted whatever the result.
                if (resCode == 0) {
                    JSONArray mergedAttrs = mergeCustomAttr(key, valueName, value);
                    context.getDataManager().getOrgStore().saveUserCustomField(context.getAccountInfo().getGid(), mergedAttrs.toJSONString());
                }
                UserInfo user = loadUser(context.getAccountInfo().getGid(), true);
                notifyUserDetail(user);
                if (cb != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            cb.onResult(resCode);
                        }
                    });
                }

            }
        });
    }

    @Override
    public void updateMyInfo(final JSONObject json, final Callback<Integer> cb) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The server call runs on the global executor. The main executor then handles
                // success and failure on their own paths.
                final Integer resCode = context.getDataManager().getOrgDataService().updateUser(json);
                // The local updates below run whether or not a callback is given.
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (resCode == 0) {
                            AccountInfo info = ApiManager.getInstance().getLastAccountInfo();
                            // Only keys present in the request are copied: "name" goes to the
                            // Chinese name, and "mobile", "phone", "email" and "gender" map
                            // directly.
                            if (json.getString("name") != null) {
                                info.SetChsName(json.getString("name"));
                            }
                            if (json.getString("mobile") != null) {
                                info.SetMobile(json.getString("mobile"));
                            }
                            if (json.getString("phone") != null) {
                                info.SetPhone(json.getString("phone"));
                            }
                            if (json.getString("email") != null) {
                                info.SetEmail(json.getString("email"));
                            }
                            // getInteger returns null when the key is absent, so gender is copied
                            // only when it was sent.
                            if (json.getInteger("gender") != null) {
                                info.SetGender(json.getIntValue("gender"));
                            }
                            ApiManager.getInstance().saveAccountInfo();
                            // After the save, the context's account is replaced with CurrentUser's
                            // account.
                            context.setAccountInfo(CurrentUser.getInstance().getAccount());
                            // 清空头像图片缓存
                            ImageUtils.placeholderBitmap = null;
                            TaskExecutors.getGlobalExecutor().execute(new Task() {
                                @Override
                                public void run() throws Exception {
                                    // Reads the user from the local store, not from the server. It
                                    // queues a save of that record, updates the user cache and
                                    // re-posts the detail before calling back.
                                    UserInfo newInfo = loadUser(context.getAccountInfo().getGid(), true);
                                    final List<UserInfo> newUsers = new ArrayList<UserInfo>();
                                    newUsers.add(newInfo);
                                    context.getDataManager().getOrgDBUpdateExecutor().execute(new Task() {
                                        @Override
                                        public void run() throws Exception {
                                            context.getDataManager().getOrgStore().saveUsers(newUsers);
                                        }
                                    });
                                    context.getDataManager().getOrgStore().updateUserCache(newInfo);
                                    notifyUserDetail(newInfo);
                                    // The change notifications depend on which keys the request
                                    // carried, not on values that differ.
                                    if (json.getString("name") != null) {
                                        NotificationDispatcher.post("NOTIFICATION_MY_INFO_CHANGED");
                                    }
                                    if (json.getString("posInfo") != null) {
                                        NotificationDispatcher.post("NOTIFICATION_MY_INFO_POSITION_CHANGED");
                                    }
                                    TaskExecutors.getMainExecutor().execute(new Task() {
                                        @Override
                                        public void run() throws Exception {
                                            if (cb != null) {
                                                cb.onResult(resCode);
                                            }
                                        }
                                    });
                                }
                            });
                        } else if (cb != null) {
                            // On a failure code, the callback runs directly on the main thread and
                            // no local data changes.
                            cb.onResult(resCode);
                        }

                    }
                });
            }
        });
    }

    private JSONArray mergeCustomAttr(String key, String name, String value) {
        // Reads the saved array, or starts a new one when there is none. Only the first entry with
        // the same key is removed, and the new entry is appended at the end. For example, [a, b]
        // updated with a gives [b, a'].
        JSONArray arr = context.getDataManager().getOrgStore().getUserCustomField(context.getAccountInfo().getGid());
        if (arr == null) {
            arr = new JSONArray();
        }
        JSONObject attr = new JSONObject();
        attr.put("key", key);
        attr.put("name", name);
        attr.put("value", value);

        for (int i = 0; i < arr.size(); i++) {
            JSONObject exist = arr.getJSONObject(i);
            if (key.equals(exist.getString("key"))) {
                arr.remove(i);
                break;
            }
        }
        arr.add(attr);
        return arr;
    }

    @Override
    public void updateUserInfoField(final long gid, final String key, final String value, final Callback<Integer> cb) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Only the server is updated here. No local store or cache changes are made before
                // the callback.
                final Integer resCode = context.getDataManager().getOrgDataService().updateUserField(gid, key, value);
                if (cb != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            cb.onResult(resCode);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected boolean applyOrgSwitch(final String orgKey, final long gid) {
        // applyOrgKey runs on the DB executor while this thread waits.
        // NOTIFICATION_MY_INFO_CHANGED is posted whether or not it succeeded. Only a non-null true
        // result returns true.
        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return context.getDataManager().getOrgStore().applyOrgKey(orgKey, gid);
            }
        });
        context.getDataManager().getOrgDBUpdateExecutor().executeFuture(task);
        Boolean ret = task.get();
        NotificationDispatcher.post("NOTIFICATION_MY_INFO_CHANGED");
        return !(ret == null || !ret);
    }

    @Override
    public String getUserLabel(long gid) {
        // Returns the signature stored locally, with no server request.
        return context.getDataManager().getOrgStore().getSignature(gid);
    }

    @Override
    public void getRacList(final Callback<List<EntInfo>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Loads only while the list is empty. If the load fails, the callback gets the
                // empty list.
                if (racList.size() == 0) {
                    loadRacList();
                }
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            // The callback receives the field's current list object itself.
                            callback.onResult(racList);
                        }
                    }
                });
            }
        });
    }

    private boolean loadRacList() {
        // A null result keeps the previous list and returns false. An empty non-null list replaces
        // it and counts as success.
        List<EntInfo> list = context.getDataManager().getOrgDataService().getRcaList();
        if (list != null) {
            racList = list;
        }
        return list != null;
    }

    @Override
    public void refreshRacList() {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // A post is made only when a list came back from the server.
                if (loadRacList()) {
                    NotificationDispatcher.post("NOTIFICATION_RACLIST_UPDATED");
                }
            }
        });
    }

    @Override
    public EntInfo getRacById(int entId) {
        return findRac(entId, false);
    }

    public EntInfo findRac(int entId, boolean force) {
        // force loads the list only while it is empty. A non-empty list is searched without a
        // reload.
        if (force && racList.size() == 0) {
            loadRacList();
        }
        EntInfo entOrg = null;
        for (EntInfo interconnectOrg : racList) {
            if (interconnectOrg.getEntId() == entId) {
                entOrg = interconnectOrg;
                break;
            }
        }
        // The fallback entry is not added to racList, so each miss builds a new one. For entId 0,
        // getEnterpriseName may also start an async name fetch.
        if (entOrg == null) {
            entOrg = new EntInfo();
            entOrg.setEntId(entId);
            if (entId == 0) {
                entOrg.setName(getEnterpriseName());
            } else {
                entOrg.setName(ResourceUtils.getString(AppResources.StringRes.interconnection_ent));
            }
        }
        return entOrg;
    }

    @Override
    public void loadRacAsync(final int entId, final boolean force, final Callback<EntInfo> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // findRac runs on the global executor because force may trigger a blocking server
                // load.
                final EntInfo ret = findRac(entId, force);
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onResult(ret);
                        }
                    }
                });
            }
        });
    }

    // 最多向下填充三层节点的成员和子部门，deptId 为 -1000 的节点跳过
    @Override
    protected void fillNodeInfo(UiDepartmentInfo node, int depth) {
        // Only empty users or sub-departments are filled, from the local store, so data already
        // set by a server expansion is kept. The trailing return has no effect.
        if (depth <= 2 && node != null && node.getDeptId() != -1000L) {
            if (node.getUserCount() == 0) {
                node.setUsers(buildDeptMembers(node.getLevel(), node.getDeptId()));
            }
            if (node.getSubDepartmentCount() == 0) {
                node.setSubDepartments(loadChildDepts(node.getLevel(), node.getDeptId()));
            }
            if (node.getSubDepartments() != null) {
                for (int i = 0; i < node.getSubDepartments().size(); i++) {
                    fillNodeInfo(node.getSubDepartments().get(i), depth + 1);
                }
            }
            return;
        }
    }

    @Override
    public List<UiDepartmentInfo> getDeptNodes(final int entId, List<Long> ids) {
        List<UiDepartmentInfo> list = new ArrayList<>();
        for (final Long id : ids) {
            // Each node is built on treeExecutor, and the caller blocks on each id in turn. So
            // this method must not be called from the main thread if waiting there is a problem.
            AsyncTaskRunner<UiDepartmentInfo> task = new AsyncTaskRunner<>(new BackgroundTask<UiDepartmentInfo>() {
                @Override
                public UiDepartmentInfo call() throws Exception {
                    return buildDeptNode(entId, id.longValue());
                }
            });
            treeExecutor.submit(task);
            if (task.get() == null) {
                continue;
            }
            list.add(task.get());
        }
        // Sorted case-sensitively by department name, unlike getChildrenAsync.
        Collections.sort(list, new Comparator<UiDepartmentInfo>() {
            @Override
            public int compare(UiDepartmentInfo lhs, UiDepartmentInfo rhs) {
                return compareByName(lhs, rhs);
            }

            public int compareByName(UiDepartmentInfo lhs, UiDepartmentInfo rhs) {
                return lhs.getDeptName().compareTo(rhs.getDeptName());
            }
        });
        return list;
    }

    private List<UISimpleUserInfo> buildDeptMembers(int entId, long deptId) {
        List<UISimpleUserInfo> members = new ArrayList<>();
        List<Long> gids = new ArrayList<>();
        // A null relation list gives an empty member list. All user rows are fetched in one store
        // call, without unknown users.
        List<OrgDeptUserInfo> users = context.getDataManager().getOrgStore().getDeptUsers(entId, deptId);
        if (users == null) {
            return members;
        }
        for (OrgDeptUserInfo user : users) {
            gids.add(user.getGid());
        }
        final LongSparseArray<UserInfo> usermap = context.getDataManager().getOrgStore().getUserMap(gids, false);

        for (OrgDeptUserInfo user : users) {
            UserInfo info = usermap.get(user.getGid());
            // Users missing from the map or marked deleted are left out. Each member shown gets
            // its current chat state.
            if (info != null && !info.isDeleted()) {
                UISimpleUserInfo simpleInfo = UISimpleUserInfo.UserInfoConverter.convert(deptId, user, info);
                simpleInfo.setContactState(context.getChatModel().getState(user.getGid()));
                members.add(simpleInfo);
            }
        }
        AppUtils.sortContacts(members);
        return members;
    }

    private List<UiDepartmentInfo> loadChildDepts(final int entId, final long deptId) {
        List<UiDepartmentInfo> list = new ArrayList<>();
        // The query runs on the DB executor and this thread waits for it, so it queues behind
        // pending writes.
        AsyncTaskRunner<List<OrgDeptInfo>> task = new AsyncTaskRunner<>(new BackgroundTask<List<OrgDeptInfo>>() {
            @Override
            public List<OrgDeptInfo> call() {
                return context.getDataManager().getOrgStore().getChildDepts(entId, deptId);
            }
        });
        context.getDataManager().getOrgDBUpdateExecutor().executeFuture(task);
        List<OrgDeptInfo> depts = task.get();
        if (depts != null) {
            for (OrgDeptInfo dept : depts) {
                // A cached node is reused when there is one, so children share instances with the
                // tree. Only newly made nodes are added to the cache.
                UiDepartmentInfo node = getDeptMap(entId).get(dept.getDeptId());
                if (node == null) {
                    node = UiDepartmentInfo.Factory.create(entId, dept);
                    cacheDeptNode(node);
                }
                // The level is forced to the requested entId even on a reused node. The list is
                // then sorted by UiDepartmentInfo's natural order.
                node.setLevel(entId);
                list.add(node);
            }
            Collections.sort(list);
        }
        return list;
    }

    private boolean expandDeptNode(UiDepartmentInfo dept, boolean recursive) {
        // A -1000 node counts as expanded without any request.
        if (dept.getDeptId() == -1000L) {
            return true;
        }
        boolean ret = fetchDeptExpand(dept);
        MessageHelper.ensureUngroupedNode(dept);
        // With recursive set, each direct child is expanded one level. The first failing child
        // makes this return false, and later children are left unexpanded.
        if (ret && recursive && dept.getSubDepartments() != null) {
            for (int i = 0; i < dept.getSubDepartments().size(); i++) {
                UiDepartmentInfo child = dept.getSubDepartments().get(i);
                if (!expandDeptNode(child, false)) {
                    return false;
                }
            }
            return true;
        }
        return ret;
    }

    private boolean fetchDeptExpand(final UiDepartmentInfo dept) {
        JSONObject json = new JSONObject();
        final Integer entId = dept.getLevel();
        // A positive entId sends a flat body with entId and deptId to the RCA endpoint. The own
        // enterprise (0) sends a nested "req" object with the account's org id and the
        // Organization endpoint.
        if (entId > 0) {
            json.put("entId", dept.getLevel());
            json.put("deptId", dept.getDeptId());
        } else {
            JSONObject req = new JSONObject();
            req.put("orgId", context.getAccountInfo().getOrgId());
            req.put("deptId", dept.getDeptId());
            json.put("req", req);
        }
        final YDURL.EndpointUrl url = entId != 0 ? YDURL.RCA.Expand : YDURL.Organization.Expand;
        return CipherHttpClient.post(url, json.toJSONString(), new DownloadCallback<Boolean>() {
            @Override
            public Boolean onFailure(YDHttpResponse response) {
                LogUtils.error("expand department encounter error, entId:" + entId);
                return false;
            }

            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                // The response carries "dept", "user" and "relation" arrays under "deptExpandAck",
                // and any of them may be missing. Inside the first loop, dept is the parsed
                // OrgDeptInfo; after the loop, dept again names the node being expanded.
                JSONObject parent = response.getJsonBody();
                JSONObject expandObj = parent.getJSONObject("deptExpandAck");
                JSONArray depts = expandObj.getJSONArray("dept");
                List<UiDepartmentInfo> subDepartments = new ArrayList<>();
                List<OrgDeptInfo> deptInfos = new ArrayList<>();
                if (depts != null) {
                    for (int i = 0; i < depts.size(); i++) {
                        JSONObject obj = depts.getJSONObject(i);
                        OrgDeptInfo dept = parseDeptInfo(obj);
                        deptInfos.add(dept);
                        UiDepartmentInfo node = UiDepartmentInfo.Factory.create(entId, dept);
                        // Each child node is newly created and replaces any cached entry with the
                        // same id. The node's children are then swapped out as a whole below.
                        cacheDeptNode(node);
                        subDepartments.add(node);
                    }
                }
                Collections.sort(subDepartments);
                JSONArray users = expandObj.getJSONArray("user");
                List<UserInfo> userInfos = new ArrayList<>();
                if (users != null) {
                    for (int i = 0; i < users.size(); i++) {
                        JSONObject obj = users.getJSONObject(i);
                        userInfos.add(parseUserInfo(obj));
                    }
                }
                JSONArray relations = expandObj.getJSONArray("relation");
                List<OrgDeptUserInfo> relationInfos = parseDeptUsers(relations, dept.getDeptId());

                Map<Long, UserInfo> userInfoMap = new HashMap<>();
                for (UserInfo u : userInfos) {
                    userInfoMap.put(u.getGid(), u);
                }

                List<UISimpleUserInfo> members = new ArrayList<>();
                // Members come only from relations whose user is listed in this same response and
                // is not deleted.
                for (OrgDeptUserInfo user : relationInfos) {
                    UserInfo info = userInfoMap.get(user.getGid());
                    if (info != null && !info.isDeleted()) {
                        UISimpleUserInfo simpleInfo = UISimpleUserInfo.UserInfoConverter.convert(dept.getDeptId(), user, info);
                        simpleInfo.setContactState(context.getChatModel().getState(user.getGid()));
                        members.add(simpleInfo);
                    }
                }
                AppUtils.sortContacts(members);
                dept.setSubDepartments(subDepartments);
                dept.setUsers(members);
                MessageHelper.ensureUngroupedNode(dept);
                // Persisting runs on this thread and includes the server check for removed members
                // made in saveNodeChildren.
                saveNodeChildren(entId, dept.getDeptId(), userInfoMap, deptInfos, relationInfos);
                return true;
            }
        });
    }

    @Override
    public boolean isLoaded() {
        boolean res = false;
        try {
            // Reports loaded only when the org database has a t_search table. Any exception while
            // checking gives false.
            res = AppSessionManager.getUserSession().getDataManager().getOrgStore().getOrgDb().tableExists("t_search");
        } catch (Exception e) {
        }
        return res;
    }

    @Override
    public List<DepartmentInfo> getUserDeptList(long gid) {
        List<DepartmentInfo> departments = new ArrayList<>();
        List<OrgDeptUserInfo> userDepts = getDeptUsers(gid);
        if (userDepts != null && userDepts.size() > 0) {
            for (OrgDeptUserInfo userInfo : userDepts) {
                DepartmentInfo dept = new DepartmentInfo();
                // The entId comes from the gid itself, so each of the user's departments is looked
                // up in the same enterprise.
                Pair<ArrayList<Integer>, String> deptPath = getDeptPath(UserInfo.getEntId(gid), userInfo.getDeptId());
                // An empty path marks the entry invalid and falls back to the relation's stored
                // department name, or "" when that is null.
                if (StringUtils.isEmpty(deptPath.second)) {
                    dept.setPathValid(false);
                    dept.setName(userInfo.getDeptName() == null ? "" : userInfo.getDeptName());
                } else {
                    dept.setName(deptPath.second);
                }
                dept.setEntId(UserInfo.getEntId(gid));
                dept.setDeptId(userInfo.getDeptId());
                dept.setPosition(userInfo.getPosition());
                dept.setSortIds(deptPath.first);
                departments.add(dept);
            }
            Collections.sort(departments);
        }
        return departments;
    }

    private Pair<ArrayList<Integer>, String> getDeptPath(int entId, long deptId) {
        List<OrgDeptInfo> deptInfos = context.getDataManager().getOrgStore().getDeptPath(entId, deptId);
        ArrayList<Integer> sortIds = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // Reverses the store's list: for [c, b, a] the name is "a/b/c", and the sort ids follow
        // the same a, b, c order.
        for (int i = deptInfos.size() - 1; i >= 0; i--) {
            if (builder.length() > 0) {
                builder.append("/");
            }
            builder.append(deptInfos.get(i).getDeptName());
            sortIds.add(deptInfos.get(i).getSortId());
        }
        return new Pair<>(sortIds, builder.toString());
    }

    private boolean updateUserDepts(long gid) {
        List<Long> gids = new ArrayList<Long>(1);
        gids.add(gid);
        return refreshUsersDepts(gids);
    }

    /**
     * The server fetch runs on the calling thread. A null or empty result returns false without
     * touching the store.
     */
    private boolean refreshUsersDepts(List<Long> gids) {
        final List users = context.getDataManager().getOrgDataService().fetchUserDepts(gids);
        if (users == null || users.isEmpty()) {
            return false;
        }

        // The save runs on the DB executor while this thread waits. Only a non-null true counts as
        // success.
        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return context.getDataManager().getOrgStore().saveUserDepts(users);
            }
        });
        context.getDataManager().getOrgDBUpdateExecutor().executeFuture(task);
        Boolean ret = task.get();
        return ret != null && ret;
    }

    @Override
    public void checkAndSwitchOrgByKey(final String orgKey, final Callback<Integer> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                final Pair<Integer, Long> res = context.getDataManager().getOrgDataService().checkOrgKey(orgKey);
                // A code of 0 applies the key with the returned number, blocking this thread. The
                // callback gets the check code, not the result of the switch.
                if (res.first == 0) {
                    applyOrgSwitch(orgKey, res.second);
                }
                if (callback != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(res.first);
                        }
                    });
                }
            }
        });
    }

    /**
     * The server checks the current password; the callback (main thread) gets its result code,
     * 0 when changed.
     */
    public void changePassword(final long gid, final String currentPassword, final String newPassword, final Callback<Integer> cb) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                Integer code = context.getDataManager().getOrgDataService().updatePassword(gid, currentPassword, newPassword);
                // A null code from the service becomes -1, so the callback always gets a number.
                final int result = code == null ? -1 : code;
                if (cb != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            cb.onResult(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the user's own signature on the server and keeps it with the version the server gave.
     */
    public void updateSignature(final String signature, final Callback<Integer> cb) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                Pair<Integer, Long> result = context.getDataManager().getOrgDataService().getSignatureVersion(signature);
                // A null pair or a null code becomes -1. On success, a missing version is stored
                // as 0 and the account's info-changed notification is posted.
                final int code = result == null || result.first == null ? -1 : result.first;
                if (code == 0) {
                    context.getDataManager().getOrgStore().saveSignature(signature, result.second == null ? 0L : result.second);
                    NotificationDispatcher.post("NOTIFICATION_MY_INFO_CHANGED");
                }
                if (cb != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            cb.onResult(code);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the signatures of the users shown and keeps them, so the lists can show them.
     */
    public void requestSignatures(List<? extends Signable> users) {
        if (users == null || users.isEmpty())
            return;
        // Gids are copied on the calling thread, and null entries are skipped. A null or empty
        // list makes no request. A null result from the server leaves the stored signatures
        // unchanged.
        final List<Long> gids = new ArrayList<>(users.size());
        for (Signable user : users) {
            if (user != null)
                gids.add(user.getGid());
        }
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<ExtraField> signatures = context.getDataManager().getOrgDataService().getSignatures(gids);
                if (signatures != null) {
                    context.getDataManager().getOrgStore().saveSignatures(signatures);
                }
            }
        });
    }
}
