/*
 * Each constructor fills the fields once, and the class has only getters, so an instance never
 * changes after it is built and can be handed around as a fixed copy.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;

/**
 * A snapshot of the signed-in account, taken from the live AccountInfo or from the stored
 * "account_info" JSON (keys as written by LoginSettingsManager.accountToJson).
 */
public class UserAccountInfo {
    private int buin;
    private long gid;
    /**
     * The empty-string defaults are what a null AccountInfo or null json leaves behind, so getters
     * then return "" rather than null.
     */
    private String userName = "";
    private String chsName = "";
    private String engName = "";
    private String email = "";
    private String mobile = "";
    private String phone = "";
    private int gender;
    private int orgId;
    private int serverVersion;

    /**
     * A null info returns at once: numbers stay 0 and strings stay empty.
     */
    public UserAccountInfo(AccountInfo info) {
        if (info == null) {
            return;
        }
        buin = info.GetBuin();
        gid = info.GetGid();
        // Whatever the AccountInfo getters return replaces the empty defaults, so a null from them
        // is stored as null.
        userName = info.GetUserName();
        chsName = info.GetChsName();
        engName = info.GetEngName();
        email = info.GetEmail();
        mobile = info.GetMobile();
        phone = info.GetPhone();
        gender = info.GetGender();
        orgId = info.GetOrgId();
        serverVersion = info.GetServerVer();
    }

    /**
     * A null json gives an empty account (buin and gid 0, empty user name).
     */
    public UserAccountInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        // getIntValue and getLongValue give 0 for an absent key, while getString gives null, so a
        // json lacking "user" leaves userName null, not empty.
        buin = json.getIntValue("buin");
        gid = json.getLongValue("gid");
        userName = json.getString("user");
        chsName = json.getString("chs");
        engName = json.getString("eng");
        email = json.getString("email");
        mobile = json.getString("mobile");
        phone = json.getString("phone");
        gender = json.getIntValue("gender");
        orgId = json.getIntValue("org");
        serverVersion = json.getIntValue("serverVersion");
    }

    /**
     * Copies field by field; a null other throws a NullPointerException, and the strings are
     * shared, which is harmless since String is immutable.
     */
    public UserAccountInfo(UserAccountInfo other) {
        buin = other.buin;
        gid = other.gid;
        userName = other.userName;
        chsName = other.chsName;
        engName = other.engName;
        email = other.email;
        mobile = other.mobile;
        phone = other.phone;
        gender = other.gender;
        orgId = other.orgId;
        serverVersion = other.serverVersion;
    }

    public int getBuin() {
        return buin;
    }

    public long getGid() {
        return gid;
    }

    public String getUserName() {
        return userName;
    }

    public String getChsName() {
        return chsName;
    }

    public String getEngName() {
        return engName;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPhone() {
        return phone;
    }

    public int getGender() {
        return gender;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getServerVersion() {
        return serverVersion;
    }
}
