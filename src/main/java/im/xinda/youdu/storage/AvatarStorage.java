/*
 * Stores avatar records keyed by avatar key in the same attachment.db as AttachmentStorage,
 * reusing its version, table and upgrade callbacks so both open one schema. Reads go through a
 * MemoryCache first and fall back to the database. Every save writes the database and then offers
 * the record to the cache, which keeps whichever entry has the later updateTime.
 * updateAvatarFileId parks a changed id in theNewFileId, and saveAvatarFileId later moves an id
 * into fileId and clears it.
 */
package im.xinda.youdu.storage;

import im.xinda.youdu.datastructure.tables.AvatarInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlSelector;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.utils.MemoryCache;

public class AvatarStorage extends LazyDbStorage {
    private final MemoryCache<String, AvatarInfo> avatarCache = new MemoryCache<>(500);

    protected AvatarStorage(DataManager dm, String userName) {
        super(dm, userName);
    }

    @Override
    protected int getVersion() {
        return 4;
    }

    @Override
    protected String getDbName() {
        return "attachment.db";
    }

    @Override
    protected DbManager.DbUpgradeListener getUpgradeCallback() {
        return AttachmentStorage.tableUpgrader;
    }

    @Override
    protected DbManager.TableCallback getTableCallback() {
        return AttachmentStorage.tableCreator;
    }

    public boolean saveAvatarInfo(AvatarInfo avatarInfo) {
        try {
            getDb().saveOrUpdate(avatarInfo);
            // The cache is offered the record only after the database write succeeds.
            cacheAvatarInfo(avatarInfo);
            return true;
        }catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    public boolean updateAvatarFileId(String avatarKey, String avatarFileId) {
        // avatarFileId must not be null. A new record starts with fileId "", so any non-empty id
        // is parked as theNewFileId; for a stored fileId "x" and incoming "y", fileId stays "x"
        // and theNewFileId becomes "y". A matching id leaves theNewFileId as it was.
        boolean isGroupAvatar = AvatarInfo.isSessionKey(avatarKey);

        AvatarInfo avatarInfo = findAvatarInfo(avatarKey);
        if (avatarInfo == null) {
            avatarInfo = new AvatarInfo();
            avatarInfo.setAvatarKey(avatarKey);
            avatarInfo.setFileId("");
        }
        avatarInfo.setType(isGroupAvatar ? 1 : 0);

        // 头像 fileId 不一样时记录新的 fileId
        if (!avatarFileId.equals(avatarInfo.getFileId())){
            avatarInfo.setTheNewFileId(avatarFileId);
        }

        //修改时间
        avatarInfo.setUpdateTime(System.currentTimeMillis());

        return saveAvatarInfo(avatarInfo);
    }

    /**
     * 保存头像 fileId，并清除新的 fileId
     */
    public boolean saveAvatarFileId(String avatarKey, String avatarFileId) {
        // updateTime is left unchanged. When the record came from the cache it is the cached
        // object itself, so the cache sees the new fields even though cacheAvatarInfo will not
        // replace an entry with an equal time.
        boolean isGroupAvatar = AvatarInfo.isSessionKey(avatarKey);

        AvatarInfo avatarInfo = findAvatarInfo(avatarKey);
        if (avatarInfo == null) {
            avatarInfo = new AvatarInfo();
            avatarInfo.setAvatarKey(avatarKey);
        }
        avatarInfo.setType(isGroupAvatar ? 1 : 0);
        avatarInfo.setFileId(avatarFileId);
        avatarInfo.setTheNewFileId(null);

        return saveAvatarInfo(avatarInfo);
    }

    public boolean updateAvatarByUserId(long uid, String fileId) {
        // The key is the decimal uid, so 42 becomes "42"; fileId is set directly and theNewFileId
        // is left untouched.
        String userKey = "" + uid;
        boolean isGroupAvatar = AvatarInfo.isSessionKey(userKey);
        AvatarInfo avatarInfo = findAvatarInfo(userKey);
        if (avatarInfo == null) {
            avatarInfo = new AvatarInfo();
            avatarInfo.setAvatarKey(userKey);
        }

        avatarInfo.setFileId(fileId);
        avatarInfo.setType(isGroupAvatar ? 1 : 0);
        avatarInfo.setUpdateTime(System.currentTimeMillis());

        return saveAvatarInfo(avatarInfo);
    }

    /**
     * 刷新缓存中的头像信息，只有更新时间更新的才会替换缓存
     * @return true: 缓存成功
     */
    boolean cacheAvatarInfo(AvatarInfo avatarInfo) {
        // Locking makes the read, compare and put one step among callers of this method; an equal
        // updateTime counts as old and returns false.
        synchronized (avatarCache) {
            AvatarInfo theNewAvatarInfo = avatarCache.get(avatarInfo.getAvatarKey());

            boolean isNotOld = theNewAvatarInfo == null ||
                    theNewAvatarInfo.getUpdateTime() < avatarInfo.getUpdateTime();
            if (isNotOld) {
                avatarCache.put(avatarInfo.getAvatarKey(), avatarInfo);
            }
            return isNotOld;
        }
    }
    /**
     * 查询头像信息
     */
    public AvatarInfo findAvatarInfo(String avatarKey) {
        AvatarInfo avatarInfo = avatarCache.get(avatarKey);
        //找内存缓存
        if (avatarInfo != null) {
            return avatarInfo;
        }

        //从数据库找头像信息
        try {
            // A database miss is not cached, so each lookup for an unknown key queries again;
            // errors are logged and yield null.
            avatarInfo = (AvatarInfo) getDb().
                    findFirst(SqlSelector.from(AvatarInfo.class).
                            where("avatarKey", "=", avatarKey));
            if (avatarInfo != null) {
                //把数据库查出来的，刷到缓存
                cacheAvatarInfo(avatarInfo);
            }
        } catch (DbException e) {
            LogUtils.error("attachment" + e.getMessage());
        }
        return avatarInfo;
    }
}
