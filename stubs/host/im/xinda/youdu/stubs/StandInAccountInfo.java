package im.xinda.youdu.stubs;

import im.xinda.youdu.jgapi.AccountInfo;

/**
 * Stand-in for the native last-login account record. Filled from the server's user record at
 * login; the Set* edits stay local until SaveAccountInfo.
 */
final class StandInAccountInfo extends AccountInfo {
    boolean authed;
    int buin;
    int lastBuin;
    long gid;
    String userName = "";
    String mobile = "";
    String chsName = "";
    String engName = "";
    String phone = "";
    String email = "";
    int gender;
    int orgId;
    String identifyToken = "";
    int authType;
    int serverVer;
    String serverType = "";

    StandInAccountInfo copy() {
        StandInAccountInfo c = new StandInAccountInfo();
        c.authed = authed;
        c.buin = buin;
        c.lastBuin = lastBuin;
        c.gid = gid;
        c.userName = userName;
        c.mobile = mobile;
        c.chsName = chsName;
        c.engName = engName;
        c.phone = phone;
        c.email = email;
        c.gender = gender;
        c.orgId = orgId;
        c.identifyToken = identifyToken;
        c.authType = authType;
        c.serverVer = serverVer;
        c.serverType = serverType;
        return c;
    }

    @Override
    public boolean IsAuthed() {
        return authed;
    }

    @Override
    public int GetBuin() {
        return buin;
    }

    @Override
    public int GetLastBuin() {
        return lastBuin;
    }

    @Override
    public long GetGid() {
        return gid;
    }

    @Override
    public String GetUserName() {
        return userName;
    }

    @Override
    public String GetMobile() {
        return mobile;
    }

    @Override
    public String GetChsName() {
        return chsName;
    }

    @Override
    public String GetEngName() {
        return engName;
    }

    @Override
    public String GetPhone() {
        return phone;
    }

    @Override
    public String GetEmail() {
        return email;
    }

    @Override
    public int GetGender() {
        return gender;
    }

    @Override
    public int GetOrgId() {
        return orgId;
    }

    @Override
    public String GetIdentifyToken() {
        return identifyToken;
    }

    @Override
    public int GetAuthType() {
        return authType;
    }

    @Override
    public int GetServerVer() {
        return serverVer;
    }

    @Override
    public String GetServerType() {
        return serverType;
    }

    @Override
    public void SetMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public void SetChsName(String chsname) {
        this.chsName = chsname;
    }

    @Override
    public void SetEngName(String engName) {
        this.engName = engName;
    }

    @Override
    public void SetPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void SetEmail(String email) {
        this.email = email;
    }

    @Override
    public void SetGender(int gender) {
        this.gender = gender;
    }
}
