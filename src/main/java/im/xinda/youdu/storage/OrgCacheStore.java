/*
 * Keeps small org-related values in the account's preference file: a JSON list of deleted user
 * ids, the org file id and version, and the enterprise name with its update time. Each value sits
 * under its own fixed key and is read or written directly on every call, with no in-memory copy.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class OrgCacheStore {
    private DataManager dataManager;
    private PreferenceStore fileCache;

    protected OrgCacheStore(DataManager dm) {
        dataManager = dm;
        fileCache = dataManager.getFileCache();
    }

    /**
     * A missing value parses to null and becomes an empty list. Unparsable JSON is logged, reset
     * to "[]" in storage, and also gives an empty list.
     */
    public List<Long> getDeletedUserIds() {
        List<Long> deletedUserIds;

        String result = fileCache.getString("kCacheDeletedUsers");
        try {
            deletedUserIds = JSON.parseArray(result, Long.class);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            deletedUserIds = null;
            fileCache.put("kCacheDeletedUsers", "[]");
        }

        if (deletedUserIds == null) {
            deletedUserIds = new ArrayList<>();
        }

        return deletedUserIds;
    }

    private void saveDeletedUserIds(final List<Long> deletedIds) {
        fileCache.put("kCacheDeletedUsers", JSON.toJSONString(deletedIds));
    }

    /**
     * Merges by reading the stored list, adding only ids not already present, and writing it back.
     * For example, stored [1,2] plus [2,3] becomes [1,2,3].
     */
    public void addDeletedUserIds(final List<Long> deletedIds) {
        List<Long> existingIds = getDeletedUserIds();
        for (long deletedId : deletedIds) {
            if (!existingIds.contains(deletedId)) {
                existingIds.add(deletedId);
            }
        }

        saveDeletedUserIds(existingIds);
    }

    /**
     * Version defaults to 1 and any read or parse failure is silently ignored. If the version
     * string does not parse, the id already read is still returned, paired with version 1.
     */
    public Pair<String, Long> getOrgFileIdAndVersion() {
        String orgFileId = null;
        long orgFileVersion = 1;
        try {
            orgFileId = fileCache.getString("kOrgFileId");
            orgFileVersion = Long.parseLong(fileCache.getString("kOrgServerVersion"));
        } catch (Exception e) {
        }

        return new Pair<>(orgFileId, orgFileVersion);
    }

    /**
     * The version is stored as a decimal string, which getOrgFileIdAndVersion parses back with
     * Long.parseLong.
     */
    public void setOrgFileIdAndVersion(String fileId, long version) {
        fileCache.put("kOrgServerVersion", "" + version);
        fileCache.put("kOrgFileId", fileId);
    }

    public void setEnterpriseNameUpdatedAt(long timestamp) {
        // Stored as a Long object, unlike the org version, which is stored as a string.
        fileCache.put("kEnterpriseNameKeyLastUpdatedAt", Long.valueOf(timestamp));
    }

    public void setEnterpriseName(String name) {
        fileCache.put("kCacheEnterpriseName", name);
    }

    public String getEnterpriseName() {
        return fileCache.getString("kCacheEnterpriseName");
    }


}
