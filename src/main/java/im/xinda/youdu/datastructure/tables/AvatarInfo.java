/*
 * Maps one row of the t_avatar_info table, keyed by avatarKey, holding an update time, a type code
 * and two file ids behind plain accessors. Two static helpers work on raw strings: one classifies
 * a key as a user key or a session key, the other turns text into a long.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.utils.AppUtils;

@Table(name = "t_avatar_info")
public class AvatarInfo {
    @Id(column = "avatarKey")
    private String avatarKey;

    @Column(column = "updateTime")
    private long updateTime;

    @Column(column = "type")
    private int type;

    @Column(column = "fileId")
    private String fileId;

    @Column(column = "theNewFileId")
    private String theNewFileId;

    public String getAvatarKey() {
        return avatarKey;
    }

    public void setAvatarKey(String avatarKey) {
        this.avatarKey = avatarKey;
    }

    /**
     * True for a session key, false for a user's key (the decimal gid): exactly when
     * AppUtils.isDigits(key) is false.
     */
    public static boolean isSessionKey(String key) {
        return !AppUtils.isDigits(key);
    }

    /**
     * Every parse failure is swallowed and yields 0, including null, non-digit text and values
     * outside the long range, so a caller cannot tell "0" from bad input. Example: "123" gives
     * 123, "12a" gives 0.
     */
    public static long parseLongOrZero(String str) {
        long long1 = 0;
        try {
            long1 = Long.parseLong(str);
        } catch (Exception e) {
        }
        return long1;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(final long updateTime) {
        this.updateTime = updateTime;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(final String fileId) {
        this.fileId = fileId;
    }

    public String getTheNewFileId() {
        return theNewFileId;
    }

    public void setTheNewFileId(final String theNewFileId) {
        this.theNewFileId = theNewFileId;
    }

}
