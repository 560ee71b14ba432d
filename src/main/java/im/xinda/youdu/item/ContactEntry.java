/*
 * Represents one contact row that sorts newest first: compareTo delegates to compareByTime, which
 * orders by descending time. setUserId marks the entry as self when the id equals this device's
 * id. setTimeSeconds stores seconds as milliseconds.
 */
package im.xinda.youdu.item;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.utils.DeviceInfo;

public class ContactEntry implements Comparable {
    private String userId;
    private String displayName;
    private long time;
    private String avatar;
    private int type;
    private boolean self;

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for any argument that is not a ContactEntry, because the raw
        // Comparable type accepts any object.
        ContactEntry anotherEntry = (ContactEntry)another;
        return compareByTime(anotherEntry);
    }

    public boolean isSelf() {
        return self;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        // Once self is true, nothing here clears it; a null userId throws NullPointerException.
        if (userId.equals(DeviceInfo.getDeviceId(AppRuntime.instance.getContext()))) {
            self = true;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getTime() {
        return time;
    }

    public void setTimeSeconds(long time) {
        // Example: 1700 seconds is stored as 1,700,000, so getTime returns milliseconds.
        this.time = time * 1000;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Reversed order: an entry with time 2000 compared to one with 1000 returns -1, so later times
     * sort first.
     */
    public int compareByTime(ContactEntry another) {
        if (this.time < another.getTime()) {
            return 1;
        } else if (this.time > another.getTime()) {
            return -1;
        } else {
            return 0;
        }
    }
}
