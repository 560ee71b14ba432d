package im.xinda.youdu.lib.xutils;

import im.xinda.youdu.lib.utils.FileUtils;

import java.io.File;

/**
 * Drops what the database layer still holds for a wiped account.
 */
public class UserDataCleaner {

    /**
     * Closes and forgets every database opened from the account's folder
     * (dbDir/buin_&lt;buin&gt;_user_&lt;gid&gt;), so no handle keeps using deleted files and a later
     * login opens fresh ones.
     */
    public static void clearUserData(long buin, long gid) {
        DbManager.closeUnder(new File(FileUtils.joinPath(FileUtils.dbDir, String.format("/buin_%d_user_%d", buin, gid))));
    }
}
