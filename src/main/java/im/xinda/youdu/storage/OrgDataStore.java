/*
 * Keeps the organisation directory on the device and answers lookups of users, departments and
 * user–department relations. Data of the own enterprise (entId 0) lives in an org database whose
 * file is chosen by a stored download version. Users added locally live in a separate local
 * database, and data of other enterprises (isOtherEnt gids, non-zero entIds) lives only in memory
 * caches. User reads try the memory caches first, then the org database, the local database and
 * the deleted-id list, and fetch what is still missing from the remote service, caching it and
 * persisting it on the org update executor. The org database handle is created lazily on the
 * switch-org executor. switchOrg installs a new file, clears that handle and records the new
 * version, so the next getOrgDb call opens the new file.
 */
package im.xinda.youdu.storage;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.ExtraField;
import im.xinda.youdu.datastructure.tables.LocalUser;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlSelector;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.db.table.DbRow;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.DatabaseEncryptor;
import im.xinda.youdu.utils.MemoryCache;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor is protected, so instances come from subclasses or the package, each bound to
 * one DataManager and one directory holding the database files.
 */
public class OrgDataStore {

    /**
     * Source of the account config, file cache, executors, remote org service and the other stores
     * this class writes through.
     */
    private DataManager appContext;
    private String orgDir;
    private DbManager orgDb;
    private DbManager localDb;

    /**
     * Own-enterprise users by gid, filled by loadUserCache, by lookups that reach a database, the
     * deleted list or the remote service, and by updateUserCache; built with 30000, the same count
     * loadUserCache reads.
     */
    public MemoryCache<Long, UserInfo> userCache = new MemoryCache<>(30000);
    /**
     * Signature records keyed by the numeric value of their key string, as parsed in
     * cacheSignature.
     */
    public MemoryCache<Long, ExtraField> signatureCache = new MemoryCache<>(2000);
    /**
     * Own-enterprise departments keyed by deptId, which is also deptKey(0, deptId), so
     * getChildDepts and getDeptInfo can use the same key rule for both department caches.
     */
    public LongSparseArray<OrgDeptInfo> deptCache = new LongSparseArray<>();
    /**
     * Departments of other enterprises keyed by deptKey(entId, deptId); they are held only here
     * and never reach a database.
     */
    public LongSparseArray<OrgDeptInfo> subDeptCache = new LongSparseArray<>();
    /**
     * Users whose gid satisfies isOtherEnt, by gid; memory only, filled by cacheUser and
     * saveUsersToStore.
     */
    public LongSparseArray<UserInfo> otherEntUserCache = new LongSparseArray<>();
    /**
     * Relations of other enterprises: entId to a gid-keyed map, each holding that user's list of
     * department relations; memory only.
     */
    public SparseArray<LongSparseArray<List<OrgDeptUserInfo>>> deptUserCache = new SparseArray<>();

    /**
     * Account config read once at construction; both databases are created with it and
     * saveSignature takes its gid, while getUsers reads the config afresh on each call.
     */
    private UserAccountInfo currentUser = null;

    private DbManager.DbUpgradeListener noOpUpgradeListener = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

        }
    };

    private DbManager.DbUpgradeListener localDbUpgradeListener = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

        }
    };


    /**
     * Subclasses may override this to give the org database another upgrade listener; getOrgDb
     * reads it only when it creates the handle.
     */
    protected DbManager.DbUpgradeListener getUpgradeListener() {
        return noOpUpgradeListener;
    }

    /**
     * Old org files are removed here, before any database handle of this instance exists.
     */
    protected OrgDataStore(DataManager dataManager, String orgDirPath) {
        appContext = dataManager;
        currentUser = appContext.getConfig();
        orgDir = orgDirPath;

        cleanOldOrgDbs();
    }

    public boolean isOrgDbOpened() {
        return orgDb != null;
    }

    public boolean isLocalDbOpened() {
        return localDb != null;
    }

    /**
     * Schema version passed to DbManager.create for the org database; the local database is
     * created with version 1.
     */
    private int getDbVersion() {
        return 3;
    }

    /**
     * The stored version picks the org database file name, but changing it alone does not reopen a
     * handle already open; switchOrg clears orgDb for that.
     */
    public void setDownloadVersion(long version) {
        appContext.getFileCache().put("kOrgDbDownloadVersion", version);
    }

    /**
     * Returns 0 when nothing is stored or the stored object is not a Long (the cast to long
     * throws, the exception is logged), and 0 selects the plain "org.db" file.
     */
    public long getDownloadVersion() {
        try {
            Object val = appContext.getFileCache().get("kOrgDbDownloadVersion");
            if (val == null) {
                return 0;
            }
            return (long) val;
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }

        return 0;
    }

    public String getCurrentDbFileName() {
        return getDbFileName(getDownloadVersion());
    }

    /**
     * For example, version 0 gives "org.db" and 12 gives "12_org.db"; every name ends in "org.db",
     * which cleanOldOrgDbs uses to find candidates.
     */
    public String getDbFileName(long version) {
        if (version == 0) {
            return "org.db";
        }
        return version + "_org.db";
    }

    /**
     * Null or empty input writes nothing; database errors are logged, not thrown, so callers
     * cannot tell whether the rows were written.
     */
    public void saveUsers(List<UserInfo> users) {
        if (users == null || users.size() == 0) {
            return;
        }

        try {
            getOrgDb().createTableIfNotExist(UserInfo.class);
            getOrgDb().saveOrUpdate(users);
        } catch (DbException e1) {
            LogUtils.logThrowable(e1);
        }
    }

    public void saveLocalUser(LocalUser user) {
        if (user == null) {
            return;
        }

        // Users of other enterprises are kept only in memory, so they never go to the local
        // database.
        if (UserInfo.isOtherEnt(user.getGid())) {
            return;
        }

        List<LocalUser> users = new ArrayList<>();
        users.add(user);
        saveLocalUsers(users);
    }

    public void saveLocalUsers(List<LocalUser> users) {
        if (users == null || users.size() == 0) {
            return;
        }

        try {
            getLocalDb().saveOrUpdate(users);
        } catch (DbException e1) {
            LogUtils.logThrowable(e1);
        }
    }


    /**
     * Only gids that already have a t_user row are flagged; each flagged user is put in userCache
     * before the write, so readers see the flag even if the write fails.
     */
    public void markUsersDeleted(List<Long> uids) {
        if (uids == null || uids.isEmpty()) {
            return;
        }

        try {
            SqlSelector selector = SqlSelector.fromTable(UserInfo.class, "t_user").where("gid", "in", uids);
            List<UserInfo> users = queryUsersBySql(selector.toSqlInfo());

            if (users != null) {
                for (UserInfo user : users) {
                    user.setDeleted(true);
                    userCache.put(user.getGid(), user);
                }
            }

            // Writes the flagged rows back, replacing the stored ones by key.
            getOrgDb().saveOrUpdate(users);

        } catch (DbException e1) {
            LogUtils.logThrowable(e1);
        }
    }

    /**
     * Removes the users' rows from t_user.
     */
    public void deleteUsers(List<Long> gids) {
        if (gids == null || gids.isEmpty()) {
            return;
        }
        try {
            getOrgDb().delete(UserInfo.class, WhereBuilder.create("gid", "in", gids));
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }
    }

    /**
     * Routes by isOtherEnt so that each cache holds one kind of user and getCachedUser can find it
     * again.
     */
    public void cacheUser(UserInfo user) {
        if (user == null) {
            return;
        }

        if (user.isOtherEnt()) {
            otherEntUserCache.put(user.getGid(), user);
        } else {
            userCache.put(user.getGid(), user);
        }
    }

    /**
     * Reads up to limit rows of t_user in database order; yields an empty list, never null, when
     * the table is missing, no rows match or the query fails.
     */
    public List<UserInfo> loadUsers(int limit) {
        SqlSelector selector = SqlSelector.fromTable(UserInfo.class, "t_user").limit(limit);
        List<UserInfo> users = queryUsersBySql(selector.toSqlInfo());
        return users == null ? new ArrayList<UserInfo>() : users;
    }

    /**
     * Ordered by sortId ascending; an empty list stands for a missing table, no rows or a failed
     * query.
     */
    public List<OrgDeptInfo> loadAllOrgDepts() {
        SqlSelector selector = SqlSelector.fromTable(OrgDeptInfo.class, "t_dept").orderBy("sortId");
        List<OrgDeptInfo> depts = queryDeptsBySql(selector.toSqlInfo());
        return depts == null ? new ArrayList<OrgDeptInfo>() : depts;
    }

    public List<OrgDeptUserInfo> getUserDeptRelations(long gid) {
        List<OrgDeptUserInfo> deptUsers = new ArrayList<>();

        // Other enterprises are answered from deptUserCache alone; the list returned there is the
        // cache's own, so changing it changes the cache.
        if (UserInfo.isOtherEnt(gid)) {
            int entId = UserInfo.getEntId(gid);
            LongSparseArray<List<OrgDeptUserInfo>> m = deptUserCache.get(entId);

            if (m != null) {
                List<OrgDeptUserInfo> rels = m.get(gid);
                if (rels != null) {
                    return rels;
                }
            }

            return deptUsers;
        }

        try {
            // A database without t_deptuser yields an empty list rather than a query error.
            if (!getOrgDb().tableExists("t_deptuser")) {
                return deptUsers;
            }

            // Relations with the highest sortId come first; the gid is formatted into the SQL text
            // with %d.
            String sql = String.format("select * from t_deptuser where gid = %d order by sortId desc", gid);
            List<DbRow> rows = getOrgDb().findDbRows(new SqlInfo(sql));
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    OrgDeptUserInfo d = OrgDeptUserInfo.createByDbModel(rows.get(i));
                    deptUsers.add(d);
                }
            }
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }

        return deptUsers;
    }

    public List<OrgDeptUserInfo> getDeptUsers(int entId, long deptId) {
        // For another enterprise, the relations of each cached user of that entId are scanned;
        // results follow the map's key order, which for LongSparseArray is ascending gid.
        if (entId != 0) {
            List<OrgDeptUserInfo> deptUsers = new ArrayList<>();
            LongSparseArray<List<OrgDeptUserInfo>> m = deptUserCache.get(entId);

            if (m != null) {
                for (int i = 0; i < m.size(); i++) {
                    List<OrgDeptUserInfo> infos = m.valueAt(i);

                    if (infos == null) {
                        continue;
                    }

                    // only the first match of each user is taken
                    for (OrgDeptUserInfo d : infos) {
                        if (d.getDeptId() == deptId) {
                            deptUsers.add(d);
                            break;
                        }
                    }
                }
            }

            return deptUsers;
        }

        List<OrgDeptUserInfo> deptUsers = new ArrayList<>();

        try {
            if (!getOrgDb().tableExists("t_deptuser")) {
                return deptUsers;
            }

            // The own enterprise is read from t_deptuser, highest sortId first and capped at 30000
            // rows.
            String sql = String.format("select * from t_deptuser where deptId = %d  order by sortId desc LIMIT  30000  OFFSET 0",
                    deptId
            );

            List<DbRow> rows = getOrgDb().findDbRows(new SqlInfo(sql));
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    OrgDeptUserInfo d = OrgDeptUserInfo.createByDbModel(rows.get(i));
                    deptUsers.add(d);
                }
            }
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }

        return deptUsers;
    }


    public List<OrgDeptInfo> getChildDepts(int entId, long deptId) {
        List<OrgDeptInfo> subDepts = new ArrayList<>();

        // Entity 0 reads deptCache and others read subDeptCache; once a cache is filled, the
        // database is not consulted.
        LongSparseArray<OrgDeptInfo> m = entId == 0 ? deptCache : subDeptCache;

        if (m.size() > 0) {
            for (int i = 0; i < m.size(); i++) {
                long key = m.keyAt(i);
                OrgDeptInfo o = m.valueAt(i);
                // Only direct children match, that is, departments whose parentId equals the
                // requested deptId.
                if (o.getParentId() == deptId) {
                    // The key check keeps only departments of entId: with entId 2, a child with
                    // deptId 5 is stored under 200000005 and matches, while an entity 3 department
                    // with the same ids sits under 300000005 and is skipped.
                    if (key == deptKey(entId, o.getDeptId())) {
                        subDepts.add(o);
                    }
                }
            }
        } else {
            // An empty cache for another enterprise has no database to fall back to.
            if (entId != 0) {
                return subDepts;
            }

            // Falls back to t_dept only when deptCache is empty, for example before loadDeptCache
            // has run.
            SqlSelector selector = SqlSelector.fromTable(OrgDeptInfo.class, "t_dept").where("parentId", "=", deptId);
            subDepts = queryDeptsBySql(selector.toSqlInfo());
            if (subDepts == null) {
                subDepts = new ArrayList<>();
            }
        }
        return subDepts;
    }

    /**
     * Walks up through parents from deptId, starting department first; e.g. dept 7 with parent 3
     * and dept 3 with parent 0 gives [7, 3].
     */
    public List<OrgDeptInfo> getDeptPath(int entId, long deptId) {
        List<OrgDeptInfo> deptPath = new ArrayList<>();

        do {
            OrgDeptInfo o = findDept(entId, deptId);

            if (o != null) {
                deptPath.add(o);
            }

            // The walk stops when a department is not found, when the department with id 0 is
            // reached (its parent is not followed), or when the parent id is 0 or negative, as
            // with the -1 of the synthesized root.
            deptId = (o == null || o.getDeptId() == 0) ? 0 : o.getParentId();

        } while (deptId > 0);

        return deptPath;
    }

    /**
     * Deletes stale org database files in orgDir; e.g. with download version 5 it keeps "5_org.db"
     * and "local_org.db" and deletes "org.db" and "4_org.db".
     */
    private void cleanOldOrgDbs() {
        File dir = new File(orgDir);
        File[] files = dir.listFiles();

        // listFiles gives null when the directory is missing or unreadable, in which case nothing
        // is deleted.
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String name = f.getName();
            // Directories and files not ending in "org.db" are never touched.
            if (!f.isFile() || !name.endsWith("org.db")) {
                continue;
            }

            if (name.equals("local_org.db")) {
                continue;
            }

            if (name.equals(getCurrentDbFileName())) {
                continue;
            }

            f.delete();
        }
    }

    /**
     * Blocks the caller until the task queued on the switch-org executor finishes; returns false
     * at once when the source file is missing, and false when the copy or the test open fails.
     */
    public boolean switchOrg(final String newOrgDbPath, final long version) {
        LogUtils.info("switch org");
        if (!FileUtils.fileExists(newOrgDbPath)) {
            return false;
        }

        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The copy goes into the account's file directory under the name derived from
                // version, so it becomes the current file once the version is recorded.
                String path = AppUtils.getAccountFileDir(appContext.getConfig());
                String orgFileName = getDbFileName(version);
                String orgFilePath = FileUtils.joinPath(path, orgFileName);
                FileUtils.prepareFile(orgFilePath);

                boolean b = FileUtils.copyFile(newOrgDbPath, orgFilePath);

                if (!b) {
                    return false;
                }

                // Opening the copy with the account's options checks that it is a usable database
                // before anything is switched.
                SQLiteDatabase db = DbManager.openDatabase(
                        orgFilePath,
                        DbManager.DbOptions.fromConfig(appContext.getConfig())
                );

                b = (db != null);
                if (b) {
                    db.close();
                    // Clearing the handle on the same executor that getOrgDb uses means the next
                    // getOrgDb creates a new handle, and setDownloadVersion makes that handle use
                    // the new file name.
                    orgDb = null;
                    setDownloadVersion(version);
                }

                return b;
            }
        });

        appContext.getSwitchOrgExecutor().submit(task);

        Boolean result = task.get();
        // A null result, for example when the task failed, counts as false.
        return result != null && result;
    }

    /**
     * Makes the organisation database orgKey (at version) the current one: downloads it, encrypts
     * it with the account key, switches to it and records the key. False when a step fails.
     */
    public boolean applyOrgKey(String orgKey, long version) {
        String fileName = getDbFileName(version);
        // The download lands in the root files directory under the version's file name and is
        // encrypted there in place, before switchOrg copies it into the account directory.
        String tmpFilePath = FileUtils.joinPath(FileUtils.rootFilesDir, fileName);
        FileUtils.ensureDirectory(FileUtils.rootFilesDir);
        if (!appContext.getOrgDataService().downloadOrgDb(orgKey, tmpFilePath)) {
            return false;
        }
        if (!DatabaseEncryptor.encryptDatabase(FileUtils.rootFilesDir, fileName,
                DbManager.DbOptions.getEncryptKey(appContext.getConfig()))) {
            return false;
        }
        if (!switchOrg(tmpFilePath, version)) {
            return false;
        }
        // The key and version are recorded only after every step above has succeeded.
        appContext.getOrgCacheStore().setOrgFileIdAndVersion(orgKey, version);
        return true;
    }

    public void loadUserCache() {
        // Reads the first 30000 t_user rows into userCache, the same count userCache was created
        // with.
        List<UserInfo> users = loadUsers(30000);
        for (UserInfo u : users) {
            userCache.put(u.getGid(), u);
        }
    }

    public void loadDeptCache() {

        // Departments are put in sortId order, but LongSparseArray keeps them ordered by deptId.
        List<OrgDeptInfo> depts = loadAllOrgDepts();
        for (OrgDeptInfo d : depts) {
            deptCache.put(d.getDeptId(), d);
        }
    }

    private UserInfo queryLocalUser(long gid) {
        // Users of other enterprises are only looked up in memory, never in the local database.
        if (UserInfo.isOtherEnt(gid)) {
            return otherEntUserCache.get(gid);
        }

        try {
            SqlSelector selector = SqlSelector.from(LocalUser.class).where("gid", "=", gid);
            return (UserInfo) getLocalDb().findFirst(selector);
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }

        return null;
    }

    private List<UserInfo> queryLocalUsers(Set<Long> users) {
        // Other-enterprise gids are dropped before the IN query because the local database does
        // not hold them.
        List<Long> gids = new ArrayList<>();
        for (Long gid : users) {
            if (UserInfo.isOtherEnt(gid)) {
                continue;
            }
            gids.add(gid);
        }

        List<UserInfo> uids = null;

        try {
            SqlSelector selector = SqlSelector.from(LocalUser.class).where("gid", "in", gids);
            // Yields null when the query fails; the failure is logged.
            uids = getLocalDb().findAll(selector);
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }

        return uids;
    }


    private UserInfo queryOrgUser(long gid) {
        SqlSelector selector = SqlSelector.fromTable(UserInfo.class, "t_user").where("gid", "=", gid);
        // Null when t_user is missing, has no such gid, or the query fails.
        return queryFirstUser(selector.toSqlInfo());
    }


    /**
     * Looks only in memory; findDept adds the database fallback for the own enterprise.
     */
    public OrgDeptInfo getDeptInfo(int entId, long deptId) {

        if (entId != 0) {
            // Department 0 of another enterprise is synthesized as a new object on each call, with
            // a fixed display name and parent -1, which ends the walk in getDeptPath.
            if (deptId == 0) {
                //special case
                OrgDeptInfo info = new OrgDeptInfo();
                info.setDeptId(0);
                info.setDeptName("\u9ed8\u8ba4\u7ec4\u7ec7\u67b6\u6784");
                info.setParentId(-1);
                return info;
            }

            return subDeptCache.get(deptKey(entId, deptId));
        }

        // With entId 0 the key is just deptId, matching how loadDeptCache fills deptCache.
        return deptCache.get(deptKey(entId, deptId));
    }

    private UserInfo getCachedUser(long gid) {
        if (UserInfo.isOtherEnt(gid)) {
            return otherEntUserCache.get(gid);
        }

        return userCache.get(gid);
    }

    public void updateUserCache(UserInfo user) {
        // Other-enterprise users are ignored here, so they stay only in otherEntUserCache.
        if (userCache == null) {
            return;
        }

        if (UserInfo.isOtherEnt(user.getGid())) {
            return;
        }

        UserInfo cached = userCache.get(user.getGid());

        if (cached != null) {
            // An already cached instance is kept and given the new data through cover instead of
            // being replaced, so objects holding that instance see the update.
            cached.cover(user);
        } else {
            userCache.put(user.getGid(), user);
        }
    }


    /**
     * getUsers adds exactly one entry per requested gid, so index 0 always exists and holds the
     * user or a placeholder.
     */
    public UserInfo getUser(long gid, boolean immediately) {
        List<Long> gids = new ArrayList<>(1);
        gids.add(gid);
        List<UserInfo> list = getUsers(gids, immediately);
        return list.get(0);
    }


    /**
     * Resolves each gid in turn: 0 gives a placeholder, the account's own gid a user built from
     * config, then the user caches, t_user, the local database, and the deleted-id list; whatever
     * remains gets a placeholder and is fetched remotely.
     */
    public List<UserInfo> getUsers(final List<Long> gids, boolean synchronously) {

        final List<UserInfo> users = new ArrayList<>();
        List<Long> needUsers = new ArrayList<>();

        // The deleted-id list is read once per call, not once per gid.
        List<Long> deletedIds = appContext.getOrgCacheStore().getDeletedUserIds();

        UserAccountInfo currentUser = appContext.getConfig();

        for (Long gid : gids) {
            if (gid == 0) {
                users.add(MessageHelper.createPlaceholderUser(gid));
                continue;
            }

            // The signed-in user is rebuilt from the account config on each call and never cached,
            // so it reflects config changes at once.
            if (gid == currentUser.getGid()) {
                UserInfo u = new UserInfo();
                u.setGid(gid);
                u.setChsName(currentUser.getChsName());
                u.setAccount(currentUser.getUserName());
                u.setEmail(currentUser.getEmail());
                u.setEngName(currentUser.getEngName());
                u.setGender(currentUser.getGender());
                u.setMobile(currentUser.getMobile());
                u.setPhone(currentUser.getPhone());
                u.setGender(currentUser.getGender());
                users.add(u);
                continue;
            }

            UserInfo cacheUser = getCachedUser(gid);

            if (cacheUser != null) {
                users.add(cacheUser);
                continue;
            }

            // Hits from the org or local database are put in userCache so that later calls stop at
            // the cache check.
            UserInfo orgUser = queryOrgUser(gid);
            if (orgUser != null) {
                userCache.put(orgUser.getGid(), orgUser);
                users.add(orgUser);
                continue;
            }

            UserInfo localUser = queryLocalUser(gid);
            if (localUser != null) {
                userCache.put(localUser.getGid(), localUser);
                users.add(localUser);
                continue;
            }

            if (deletedIds.contains(gid)) {
                UserInfo fake = MessageHelper.createDeletedUser(gid);
                userCache.put(fake.getGid(), fake);
                users.add(fake);

                continue;
            }

            // The placeholder holds this gid's position in the result until the fetch task swaps
            // in the fetched user.
            users.add(MessageHelper.createPlaceholderUser(gid));

            needUsers.add(gid);
        }


        if (needUsers.size() > 0) {
            final List<Long> missingUsers = needUsers;

            Task task = new Task() {
                @Override
                public void run() throws Exception {
                    // Gids the service does not return keep their placeholders.
                    List<UserInfo> fetched = appContext.getOrgDataService().getUsersByGids(missingUsers);

                    List<UserInfo> realUsers = new ArrayList<>();

                    for (UserInfo u : fetched) {
                        final long gid = u.getGid();

                        // Only users that are neither fake nor deleted are persisted at the end.
                        if (!u.isFake() && !u.isDeleted()) {
                            realUsers.add(u);
                        }

                        if (u.isDeleted()) {
                            // Deleted users are handled on the org update executor: the t_user row
                            // is flagged first, then a deleted LocalUser is saved to the local
                            // database and any other deleted user is added to the deleted-id list.
                            appContext.getOrgDBUpdateExecutor().post(new Task() {
                                @Override
                                public void run() throws Exception {
                                    appContext.getOrgStore().markUsersDeleted(Arrays.asList(gid));

                                    if (u instanceof LocalUser) {
                                        appContext.getOrgStore().saveLocalUser((LocalUser) u);
                                    } else {
                                        appContext.getOrgCacheStore().addDeletedUserIds(Arrays.asList(gid));
                                    }
                                }
                            });
                        }

                        userCache.put(u.getGid(), u);

                        // Every slot with this gid is replaced, so a gid asked for twice gets the
                        // fetched user in both places; when the task runs in the background, this
                        // changes the list already handed back to the caller.
                        for (int i = 0; i < users.size(); i++) {
                            UserInfo theUser = users.get(i);

                            if (theUser.getGid() == gid) {
                                users.set(i, u);
                            }
                        }
                    }


                    persistUsers(realUsers);
                }
            };


            // In the asynchronous case the caller gets placeholders now and the same list is
            // filled in later on another thread.
            if (!synchronously) {
                TaskExecutors.getGlobalExecutor().post(task);
            } else {
                try {
                    // Runs on the caller's thread; an exception is dropped, leaving the
                    // placeholders of gids that were not yet replaced.
                    task.runTask();
                } catch (Exception e) {
                }
            }


        }

        return users;
    }

    /**
     * The split and the writes run later on the org update executor, and the given list is changed
     * in place, since LocalUser entries are removed from it.
     */
    private void persistUsers(final List<UserInfo> fetched) {
        appContext.getOrgDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<LocalUser> localUsers = new ArrayList<>();

                // Walking backwards lets remove(i) drop an element without shifting the entries
                // still to be visited.
                for (int i = fetched.size() - 1; i >= 0; i--) {
                    if (fetched.get(i) instanceof LocalUser) {
                        localUsers.add((LocalUser) fetched.get(i));
                        fetched.remove(i);
                    }
                }

                if (localUsers.size() > 0) {
                    appContext.getOrgStore().saveLocalUsers(localUsers);
                }

                if (fetched.size() > 0) {
                    appContext.getOrgStore().saveUsers(fetched);
                }
            }
        });
    }


    /**
     * Each found user is added to the result, cached, and taken out of needUsers, so later stages
     * only look for what is still missing.
     */
    private void addFoundUsers(List<UserInfo> users, List<UserInfo> foundUsers, Set<Long> needUsers) {
        if (foundUsers != null) {
            for (int i = 0; i < foundUsers.size(); i++) {
                UserInfo u = foundUsers.get(i);
                users.add(u);
                userCache.put(u.getGid(), u);
                needUsers.remove(u.getGid());

            }
        }
    }

    /**
     * Resolves gids in batches: cache, one IN query on t_user, one on the local database, the
     * deleted-id list, then one remote call. Results come in stage order, not input order; e.g.
     * for [1, 2, 3] with only 2 cached and 1 and 3 in t_user, user 2 comes first. A gid found at
     * no stage is left out.
     */
    public List<UserInfo> fetchUsers(final List<Long> gids) {

        List<UserInfo> users = new ArrayList<>();

        if (gids == null || gids.isEmpty()) {
            return users;
        }

        //1, get from cache first.
        LinkedList<Long> needUsers = new LinkedList<>();
        needUsers.addAll(gids);

        // Cache hits are removed from needUsers through the iterator, so only misses reach the
        // database stages.
        for (Iterator it = needUsers.iterator(); it.hasNext(); ) {

            long uid = (Long) it.next();

            UserInfo cacheUser = getCachedUser(uid);

            if (cacheUser != null) {
                it.remove();
                users.add(cacheUser);
            }
        }

        //2, find in local org
        Set<Long> remain = new HashSet<>(needUsers);

        // 2.1 find in org
        if (remain.size() > 0) {
            // A single IN query covers all remaining gids instead of one query per gid.
            SqlSelector selector = SqlSelector.fromTable(UserInfo.class, "t_user").where("gid", "in", remain);
            List<UserInfo> foundUsers = queryUsersBySql(selector.toSqlInfo());
            addFoundUsers(users, foundUsers, remain);
        }

        // 2.2 find in local user
        if (remain.size() > 0) {
            // Only gids still missing after t_user are looked up in the local database.
            List<UserInfo> localUsers = queryLocalUsers(remain);
            addFoundUsers(users, localUsers, remain);
        }

        //2.3 fake
        if (remain.size() > 0) {
            List<Long> deletedIds = appContext.getOrgCacheStore().getDeletedUserIds();

            for (Long gid : deletedIds) {
                if (remain.contains(gid)) {
                    UserInfo fake = MessageHelper.createDeletedUser(gid);
                    users.add(fake);
                    userCache.put(fake.getGid(), fake);
                    remain.remove(gid);
                }
            }
        }

        // When every gid is resolved locally, the remote service is not called.
        if (remain.size() == 0) {
            return users;
        }

        List<Long> missingUsers = new ArrayList<>();

        missingUsers.addAll(remain);

        List<UserInfo> fetchedUsers = appContext.getOrgDataService().getUsersByGids(missingUsers);

        if (!fetchedUsers.isEmpty()) {
            // All fetched users, fakes included, are added to the result before the list is
            // filtered for caching and persisting.
            users.addAll(fetchedUsers);
            final List<Long> deletedIds = new ArrayList<>();

            for (int i = 0; i < fetchedUsers.size(); i++) {
                UserInfo u = fetchedUsers.get(i);

                // Fake users, and deleted users that are not LocalUser, are neither cached nor
                // persisted; the deleted ones are collected so their rows are flagged later, while
                // a deleted LocalUser is kept and saved.
                if (u.isFake() || (u.isDeleted() && !(u instanceof LocalUser))) {
                    if (u.isDeleted()) {
                        deletedIds.add(u.getGid());
                    }

                    // Removing from the fetched list does not change the result, which already
                    // holds its own copies of the references; i-- makes the loop check the element
                    // that moved into slot i.
                    fetchedUsers.remove(i);
                    i--;
                    continue;
                }

                //cache it
                userCache.put(u.getGid(), u);
            }

            if (!fetchedUsers.isEmpty()) {
                persistUsers(fetchedUsers);
            }

            if (deletedIds.size() > 0) {
                // Flagging the rows and extending the deleted-id list run together on the org
                // update executor, after the persist task posted above.
                appContext.getOrgDBUpdateExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        appContext.getOrgStore().markUsersDeleted(deletedIds);
                        appContext.getOrgCacheStore().addDeletedUserIds(deletedIds);
                    }
                });
            }
        }

        return users;
    }


    public LongSparseArray<UserInfo> getUserMap(List<Long> gids, boolean synchrously) {
        LongSparseArray<UserInfo> map = null;
        List<UserInfo> users = fetchUsers(gids);

        if (synchrously || users == null) {
            return map;
        }

        // When a gid appears more than once among the users, the map keeps the last one.
        map = new LongSparseArray<>(users.size());

        for (UserInfo u : users) {
            map.put(u.getGid(), u);
        }

        return map;
    }

    public OrgDeptInfo findDept(int entId, long deptId) {

        // The memory cache comes first; only on a miss is the database tried.
        OrgDeptInfo dept = getDeptInfo(entId, deptId);

        if (dept != null) {
            return dept;
        }

        return queryDeptFromDb(entId, deptId);
    }


    public OrgDeptInfo queryDeptFromDb(int entId, long deptId) {
        // Other enterprises have no database rows, so a cache miss stays null.
        if (entId != 0) {
            return null;
        }

        SqlSelector selector = SqlSelector.fromTable(OrgDeptInfo.class, "t_dept").where("deptId", "=", deptId);
        return queryFirstDept(selector.toSqlInfo());
    }

    private OrgDeptInfo queryFirstDept(SqlInfo sql) {
        List<OrgDeptInfo> result = queryDeptsBySql(sql);
        if (result == null || result.size() == 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

    private List<OrgDeptInfo> queryDepts(String sql) {
        SqlInfo sqlInfo = new SqlInfo(sql);
        return queryDeptsBySql(sqlInfo);
    }

    /**
     * Null stands for a missing t_dept table, no rows, or a failed query; the error is logged as
     * text only.
     */
    private List<OrgDeptInfo> queryDeptsBySql(SqlInfo sqlInfo) {
        try {
            if (!getOrgDb().tableExists("t_dept")) {
                return null;
            }

            List<DbRow> result = getOrgDb().findDbRows(sqlInfo);
            if (result == null || result.size() == 0) {
                return null;
            } else {

                List<OrgDeptInfo> ret = new ArrayList<>();
                for (int i = 0; i < result.size(); i++) {
                    DbRow row = result.get(i);
                    ret.add(OrgDeptInfo.createByDbModel(row));
                }

                return ret;
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }

        return null;
    }

    private UserInfo queryFirstUser(SqlInfo sql) {
        List<UserInfo> result = queryUsersBySql(sql);
        if (result == null || result.size() == 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

    private List<UserInfo> queryUsers(String sql) {
        SqlInfo sqlInfo = new SqlInfo(sql);
        return queryUsersBySql(sqlInfo);
    }

    /**
     * Same contract as queryDeptsBySql, for t_user rows turned into UserInfo.
     */
    private List<UserInfo> queryUsersBySql(SqlInfo sqlInfo) {
        try {
            if (!getOrgDb().tableExists("t_user")) {
                return null;
            }

            List<DbRow> result = getOrgDb().findDbRows(sqlInfo);

            if (result == null || result.size() == 0) {
                return null;
            } else {

                List<UserInfo> ret = new ArrayList<>();
                for (int i = 0; i < result.size(); i++) {
                    DbRow row = result.get(i);
                    ret.add(UserInfo.createByDbModel(row));
                }

                return ret;
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }

        return null;

    }

    /**
     * False both when the table is missing and when the check throws.
     */
    public boolean hasTable(Class<?> clazz) {
        boolean hasTable = false;

        try {
            hasTable = getOrgDb().tableExists(clazz);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return hasTable;
    }

    /**
     * Users, departments and relations are saved inside one org database transaction, in that
     * order; for a non-zero entId the three calls only fill memory caches. A failure is logged and
     * not rethrown.
     */
    public void saveOrgData(final int entId, final Map<Long, UserInfo> users, final List<OrgDeptInfo> depts,
                            final List<OrgDeptUserInfo> deptUsers) {
        try {
            getOrgDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    saveUsersToStore(entId, new ArrayList<>(users.values()));
                    saveDepts(entId, depts);
                    saveDeptUsers(entId, deptUsers);
                }
            });
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }

    }

    /**
     * Throws DbException so that a caller's transaction, such as the one in saveUserDepts, can
     * fail as a whole.
     */
    public void deleteDeptUsers(long gid) throws DbException {
        if (UserInfo.isOtherEnt(gid)) {
            int entId = UserInfo.getEntId(gid);
            LongSparseArray<List<OrgDeptUserInfo>> m = deptUserCache.get(entId);
            if (m != null) {
                m.remove(gid);
            }

            return;
        }

        if (getOrgDb().tableExists("t_deptuser")) {
            String sql = String.format("delete from t_deptuser where gid = %d", gid);
            getOrgDb().execNonQuery(new SqlInfo(sql));
        }
    }


    public void saveUsersToStore(final int entId, final List<UserInfo> users) throws DbException {
        if (users == null || users.size() <= 0) {
            return;
        }


        // Other enterprises go only to otherEntUserCache; nothing is written to disk.
        if (entId != 0) {

            for (UserInfo u : users) {
                otherEntUserCache.put(u.getGid(), u);
            }

            return;
        }

        // create table.
        getOrgDb().createTableIfNotExist(UserInfo.class);

        // Rows are written one at a time, each replacing any stored row with the same key; when
        // called from saveOrgData, they all share its transaction.
        for (int i = 0; i < users.size(); i++) {
            UserInfo user = users.get(i);
            getOrgDb().saveOrUpdate(user);
        }
    }


    public void saveDepts(final int entId, List<OrgDeptInfo> depts) throws DbException {
        if (depts == null || depts.size() <= 0) {
            return;
        }

        // Other enterprises go only to subDeptCache, keyed by deptKey so that equal deptIds of
        // different enterprises stay apart.
        if (entId != 0) {

            for (OrgDeptInfo d : depts) {
                subDeptCache.put(deptKey(entId, d.getDeptId()), d);
            }

            return;
        }

        getOrgDb().createTableIfNotExist(OrgDeptInfo.class);
        for (int i = 0; i < depts.size(); i++) {
            OrgDeptInfo dept = depts.get(i);
            // A department whose id is -1000 is never written to t_dept.
            if (-1000L != dept.getDeptId()) {
                getOrgDb().saveOrUpdate(dept);
            }
        }
    }

    public void saveDeptUsers(final int entId, final List<OrgDeptUserInfo> deptUsers) throws DbException {
        if (deptUsers == null || deptUsers.size() <= 0) {
            return;
        }

        // Other enterprises update deptUserCache: within a user's list, an entry with the same
        // deptId and gid is replaced in place, otherwise the new one is appended.
        if (entId != 0) {

            LongSparseArray<List<OrgDeptUserInfo>> m = deptUserCache.get(entId);

            if (m == null) {
                m = new LongSparseArray<>();
                deptUserCache.put(entId, m);
            }

            for (OrgDeptUserInfo deptUser : deptUsers) {
                List<OrgDeptUserInfo> infos = m.get(deptUser.getGid());

                if (infos == null) {
                    infos = new ArrayList<>();
                    m.put(deptUser.getGid(), infos);
                }

                boolean replaced = false;
                for (int i = 0; i < infos.size(); i++) {
                    OrgDeptUserInfo d = infos.get(i);
                    if (d.getDeptId() == deptUser.getDeptId() && d.getGid() == deptUser.getGid()) {
                        infos.set(i, deptUser);
                        replaced = true;
                        break;
                    }
                }

                if (!replaced) {
                    infos.add(deptUser);
                }
            }

            return;
        }

        // As in the memory cache above, a pair already stored is replaced (the (deptId, gid) primary
        // key refuses a second row).
        getOrgDb().execNonQuery(
                "CREATE TABLE if not exists 't_deptuser' (" +
                        "'deptId'  INTEGER NOT NULL," +
                        "'gid'  INTEGER NOT NULL," +
                        "'position'  TEXT NOT NULL," +
                        "'posWeight'  INTEGER NOT NULL," +
                        "'sortId'  INTEGER NOT NULL," +
                        " PRIMARY KEY ('deptId' , 'gid' )" +
                        ");"
        );

        for (int i = 0; i < deptUsers.size(); i++) {
            OrgDeptUserInfo deptUser = deptUsers.get(i);
            // The delete and insert take bound parameters, so values are not formatted into the
            // SQL text.
            getOrgDb().execNonQuery(new SqlInfo("DELETE FROM 't_deptuser' WHERE deptId = ? AND gid = ?;", deptUser.getDeptId(), deptUser.getGid()));

            SqlInfo sqlInfo = new SqlInfo("INSERT INTO 't_deptuser' VALUES(?,?,?,?,?);",
                    deptUser.getDeptId(), deptUser.getGid(), deptUser.getPosition(),
                    deptUser.getPosWeight(), deptUser.getSortId());


            getOrgDb().execNonQuery(sqlInfo);
        }
    }

    /**
     * Replaces the stored department relations of every user in the list with the list's ones, in one
     * transaction, so that a reader never sees a user without them.
     */
    public boolean saveUserDepts(final List<OrgDeptUserInfo> deptUsers) throws DbException {
        // Gids are deduplicated so that each user's old relations are deleted once, and the
        // deletions all run before the inserts; deleting per relation after inserting would remove
        // rows just written.
        final Set<Long> gids = new HashSet<>();
        for (OrgDeptUserInfo deptUser : deptUsers) {
            gids.add(deptUser.getGid());
        }
        getOrgDb().runInTransaction(new DbManager.DbTransaction() {
            @Override
            public void run() throws DbException {
                for (Long gid : gids) {
                    deleteDeptUsers(gid);
                }
                saveDeptUsers(0, deptUsers);
            }
        });
        // Always true when it returns; a failure surfaces as DbException thrown from the
        // transaction.
        return true;
    }

    // 通过手机号搜索，结果支持多个
    public List<UserInfo> searchUsersByMobile(String mobile) {
        String sql;
        String value;
        SqlInfo sqlInfo;
        List<DbRow> result;

        try {
            // The pattern is built by AppUtils and matched with backslash as the LIKE escape
            // character.
            value = AppUtils.toMobileLikePattern(mobile);

            // When phones are hidden, only the mobile column is searched, so a match on phone
            // alone is not found.
            if (AppRuntime.instance.getModelManager().getCacheModel().isPhoneHidden()) {
                sql = "select * from t_user where mobile like ? escape '\\' ";
                sqlInfo = new SqlInfo(sql, value);
            } else {
                sql = "select * from t_user where mobile like ? or phone like ? escape '\\' ";
                sqlInfo = new SqlInfo(sql, value, value);
            }

            result = getOrgDb().findDbRows(sqlInfo);

            // Null, not an empty list, when no user matches or the query fails.
            if (result == null || result.isEmpty()) {
                return null;
            }

            List<UserInfo> ret = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                DbRow row = result.get(i);
                ret.add(UserInfo.createByDbModel(row));
            }

            return ret;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }

        return null;
    }

    /**
     * Pages with LIMIT count OFFSET lastGid, so lastGid is used as a row offset: count 20 and
     * lastGid 40 give the 41st to 60th matching rows. Returns null on no match or an error.
     */
    public List<UserInfo> searchUsers(String keyword, long lastGid, int count, boolean searchMobile) {

        try {
            String sql;
            String value;
            SqlInfo sqlInfo;
            List<DbRow> result;

            value = AppUtils.toLikePattern(keyword);

            //本地没有搜索表
            if (!getOrgDb().tableExists("t_search")) {
                // Without t_search, t_user columns are matched directly, with mobile and phone
                // added only when searchMobile is set.
                if (searchMobile) {
                    sql = "select * from t_user where account like ? or chsName like ? or engName like ? or mobile like ? or phone like ? escape '\\' LIMIT " + count + " OFFSET " + lastGid;
                    sqlInfo = new SqlInfo(sql, value, value, value, value, value);
                } else {
                    sql = "select * from t_user where account like ? or chsName like ? or engName like ? escape '\\' LIMIT " + count + " OFFSET " + lastGid;
                    sqlInfo = new SqlInfo(sql, value, value, value);
                }
                result = getOrgDb().findDbRows(sqlInfo);
            } else {

                if (searchMobile) {

                    // The join can give one row per matching t_search value; grouping by gid
                    // leaves one row per user before paging.
                    sql = "select distinct(a.gid),b.* from t_search  as a JOIN t_user AS b ON a.gid = b.gid " +
                            " WHERE a.value like ? or b.mobile like ? or b.phone like ? escape '\\'" +
                            " group by a.gid LIMIT " + count + " OFFSET " + lastGid;

                    // The query runs directly on the underlying database, and readDbRows turns the
                    // cursor into DbRow objects.
                    SQLiteDatabase db = getOrgDb().getDatabase();
                    Cursor cursor = db.rawQuery(sql, new String[]{value, value, value});
                    result = getOrgDb().readDbRows(cursor);
                } else {
                    sql = "select distinct(a.gid),b.* from t_search  as a JOIN t_user AS b ON a.gid = b.gid " +
                            " WHERE a.value like ? escape '\\'" +
                            " group by a.gid LIMIT " + count + " OFFSET " + lastGid;
                    SQLiteDatabase db = getOrgDb().getDatabase();
                    Cursor cursor = db.rawQuery(sql, new String[]{value});
                    result = getOrgDb().readDbRows(cursor);
                }
            }

            if (result == null || result.isEmpty()) {
                return null;
            }

            List<UserInfo> ret = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                DbRow row = result.get(i);
                ret.add(UserInfo.createByDbModel(row));
            }

            return ret;

        } catch (DbException e) {
            LogUtils.logThrowable(e);
        }
        return null;
    }

    /**
     * Each call queues a task on the switch-org executor and blocks until it returns, so creating
     * the handle and switchOrg's reset of it are both carried out by that executor.
     */
    public DbManager getOrgDb() {

        AsyncTaskRunner<DbManager> task = new AsyncTaskRunner<>(new BackgroundTask<DbManager>() {
            @Override
            public DbManager call() throws Exception {
                // The handle is created on first use, or after switchOrg cleared it, with the file
                // name of the current download version.
                if (orgDb == null) {
                    orgDb = DbManager.create(
                            AppRuntime.instance.getContext(),
                            orgDir,
                            getCurrentDbFileName(),
                            getDbVersion(),
                            currentUser,
                            getUpgradeListener()
                    ).setAllowTransaction(true);

                    // reading the version opens the database file right away
                    SQLiteDatabase db = orgDb.getDatabase();
                    int version = db.getVersion();
                }

                return orgDb;
            }
        });

        appContext.getSwitchOrgExecutor().submit(task);

        return task.get();
    }

    /**
     * Created on first use on the calling thread, not on the switch-org executor; its file
     * "local_org.db" is spared by cleanOldOrgDbs and is not replaced by switchOrg.
     */
    public DbManager getLocalDb() {
        if (localDb == null) {
            localDb = DbManager.create(
                    AppRuntime.instance.getContext(),
                    orgDir,
                    "local_org.db",
                    1,
                    currentUser,
                    localDbUpgradeListener
            ).setAllowTransaction(true);
        }
        return localDb;
    }


    public void cacheSignature(ExtraField sig) {
        if (sig == null) {
            return;
        }

        try {
            // A key that is not a number throws; the exception is logged and the record is not
            // cached.
            signatureCache.put(Long.parseLong(sig.getKey()), sig);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
    }

    public void cacheSignatures(List<ExtraField> sigs) {

        if (sigs == null) {
            return;
        }

        for (ExtraField sig : sigs) {
            cacheSignature(sig);
        }
    }

    public ExtraField loadSignature(long gid) {
        // Reads the signature record for this gid from the extra store and caches it when present.
        ExtraField ret = appContext.getExtraStore().get("signature", String.valueOf(gid));
        cacheSignature(ret);
        return ret;
    }


    public boolean saveSignature(String value, long gid) {
        // The record's key is the current user's gid and the gid argument goes into its version,
        // so the cache entry is filed under the current user.
        String ak = "" + currentUser.getGid();
        ExtraField sig = new ExtraField();
        sig.setType("signature");
        sig.setVersion(gid);
        sig.setKey(ak);
        sig.setValue(value);

        return saveSignatureRecord(sig);
    }

    public boolean saveSignatureRecord(ExtraField sig) {
        // The cache is updated before the store write, so it holds the value even if the write
        // fails.
        cacheSignature(sig);
        return appContext.getExtraStore().save(sig);
    }

    public boolean saveSignatures(List<ExtraField> sigs) {

        cacheSignatures(sigs);

        return appContext.getExtraStore().saveAll(sigs);
    }

    public String getSignature(long gid) {
        // A cache miss reads the extra store, which also caches what it finds; null when neither
        // has a record.
        ExtraField ret = signatureCache.get(gid);

        if (ret == null) {
            ret = loadSignature(gid);
        }

        return ret == null ? null : ret.getValue();
    }


    public boolean saveUserCustomField(long gid, String customFieldJson) {
        // One record per gid, stored as raw JSON text under the type "user_custom_field".
        String ak = "" + gid;
        ExtraField info = new ExtraField();
        info.setType("user_custom_field");
        info.setKey(ak);
        info.setValue(customFieldJson);

        return appContext.getExtraStore().save(info);
    }

    public JSONArray getUserCustomField(long gid) {
        // A missing record leaves json null, which is passed to JSON.parseArray as is.
        ExtraField info = appContext.getExtraStore().get("user_custom_field", "" + gid);

        String json = info != null ? info.getValue() : null;

        return JSON.parseArray(json);
    }

    // key of a department in the in-memory department caches
    private long deptKey(int entId, long deptId) {
        // Multiplies entId by 100000000 and adds deptId: entId 3 and deptId 42 give 300000042, and
        // entId 0 leaves deptId unchanged.
        return (long) entId * 100000000L + deptId;
    }
}
