/*
 * Maps one row of the t_user table, keyed by a gid that the caller supplies because the key is
 * marked not auto-increment. createByDbModel and cover fill the stored columns. Department and
 * position text comes from a transient list of OrgDeptUserInfo entries: ensureOrgDeptLoaded
 * fetches it lazily from the org model in AppRuntime, and the display methods read it afterwards.
 * The enterprise id is worked out from the gid by division.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.lib.xutils.db.table.DbRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "t_user")
public class UserInfo implements Serializable {
    public static final int MALE = 0;
    public static final int FEMALE = 1;

    @Id(column = "gid")
    @NoAutoIncrement
    private long gid;

    @Column(column = "account")
    private String account;

    @Column(column = "chsName")
    private String chsName;

    @Column(column = "engName")
    private String engName;

    @Column(column = "gender")
    private int gender;

    @Column(column = "mobile")
    private String mobile;

    @Column(column = "email")
    private String email;

    @Column(column = "phone")
    private String phone;

    @Column(column = "deleted")
    private boolean deleted;

    /**
     * Transient, and cover leaves it untouched.
     */
    @Transient
    private boolean fake;

    /**
     * Filled lazily by ensureOrgDeptLoaded or by addOrgDeptUserInfo; once the list is non-empty,
     * no further load happens.
     */
    @Transient
    private List<OrgDeptUserInfo> orgDeptUserInfos;

   /**
    * Does nothing unless both gids match. Copies every stored column but leaves fake and the
    * department list untouched. engName is assigned directly here, so the setter's rule of turning
    * null into an empty string does not apply.
    */
   public void cover(UserInfo info) {
       if (this.gid != info.getGid()) {
           return ;
       }

       this.account = info.getAccount();
       this.chsName = info.getChsName();
       this.engName = info.getEngName();
       this.gender = info.getGender();
       this.mobile = info.getMobile();
       this.email = info.getEmail();
       this.phone = info.getPhone();
       this.deleted = info.isDeleted();
   }

    /**
     * A null column leaves its field at the Java default. engName goes through setEngName, but a
     * null engName column skips that call and leaves the field null.
     */
    public static UserInfo createByDbModel(DbRow dbModel) {
        UserInfo userInfo = new UserInfo();

        if (!dbModel.isNull("gid")) {
            userInfo.setGid(dbModel.getLong("gid"));
        }

        if (!dbModel.isNull("account")) {
            userInfo.setAccount(dbModel.getString("account"));
        }

        if (!dbModel.isNull("chsName")) {
            userInfo.setChsName(dbModel.getString("chsName"));
        }

        if (!dbModel.isNull("engName")) {
            userInfo.setEngName(dbModel.getString("engName"));
        }

        if (!dbModel.isNull("gender")) {
            userInfo.setGender(dbModel.getInt("gender"));
        }

        if (!dbModel.isNull("mobile")) {
            userInfo.setMobile(dbModel.getString("mobile"));
        }

        if (!dbModel.isNull("email")) {
            userInfo.setEmail(dbModel.getString("email"));
        }

        if (!dbModel.isNull("phone")) {
            userInfo.setPhone(dbModel.getString("phone"));
        }

        if (!dbModel.isNull("deleted")) {
            userInfo.setDeleted(dbModel.getBoolean("deleted"));
        }

        return userInfo;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getChsName() {
        return chsName;
    }

    public void setChsName(String chsName) {
        this.chsName = chsName;
    }

    public String getEngName() {
        return engName;
    }

    public void setEngName(String engName) {
        this.engName = engName == null ? "" : engName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(final boolean fake) {
        this.fake = fake;
    }

    /**
     * A deptId of 0 delegates to the overall position. Otherwise the method joins, with "、", every
     * non-empty position whose entry belongs to deptId: entries "Manager" and "Lead" in department
     * 5 give "Manager、Lead". Unlike the overall form, positions are not trimmed, and no match
     * gives "".
     */
    public String getDisplayPosition(long deptId) {
        if (deptId == 0) {
            return getDisplayPosition();
        }

        ensureOrgDeptLoaded();
        String pos = "";
        List<OrgDeptUserInfo> infos = getOrgDeptUserInfos();
        if (infos == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < infos.size();i++) {
            OrgDeptUserInfo info = infos.get(i);
            if (info.getPosition() != null && !info.getPosition().isEmpty() && info.getDeptId() == deptId) {
                if (builder.length() > 0) {
                    builder.append("、");
                }
                builder.append(info.getPosition());
            }
        }
        pos = builder.toString();
        return pos;
    }

    private List<OrgDeptUserInfo> loadOrgDeptUserInfos() {
        return AppRuntime.getModelManager().getOrgModel().getDeptUsers(getGid());
    }

    /**
     * Picks the trimmed, non-empty position with the highest posWeight. The comparison is strict,
     * so on a tie the earlier entry stays, and because the starting weight is -1, entries weighted
     * -1 or lower are never chosen. Weights 2 "Dev", 5 "Lead" and 5 "Head" give "Lead".
     */
    public String getDisplayPosition() {
        ensureOrgDeptLoaded();
        String pos = "";
        List<OrgDeptUserInfo> infos = getOrgDeptUserInfos();
        if (infos == null) {
            return "";
        }
        int currentWeight = -1;
        for (OrgDeptUserInfo info : infos) {
            if (info.getPosition() == null) {
                continue;
            }
            String tempPos = info.getPosition().trim();
            if (!StringUtils.isEmpty(tempPos)) {
                if (info.getPosWeight() > currentWeight) {
                    pos = tempPos;
                    currentWeight = info.getPosWeight();
                }
            }
        }
        return pos;
    }
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    public List<OrgDeptUserInfo> getOrgDeptUserInfos() {
        return orgDeptUserInfos;
    }

    /**
     * Only the first department id is used. No id, or an id of 0, joins all of the user's
     * department names; otherwise the method returns that one department's name, or "" when the
     * org model has no such department.
     */
    public String getDisplayDepartment(int locationId, long... deptIds) {
        long deptId = deptIds.length > 0 ? deptIds[0] : 0;

        if (deptId == 0) {
            return getDeptNames(locationId);
        }

        OrgDeptInfo info = AppRuntime.getModelManager().getOrgModel().getDeptInfo(locationId, deptId);
        if (info == null) {
            return "";
        }
        return info.getDeptName();
    }

    /**
     * Loads only when the cached list is null or empty. An empty result leaves the cache unset, so
     * the next call queries the org model again; any exception is logged and swallowed, and the
     * list stays as it was.
     */
    private void ensureOrgDeptLoaded() {
        List<OrgDeptUserInfo> infos = getOrgDeptUserInfos();
        if (infos == null || infos.isEmpty()) {

            try {
                List<OrgDeptUserInfo> tmp = loadOrgDeptUserInfos();
                if (tmp.isEmpty()) {
                    return ;
                }
                setOrgDeptUserInfos(tmp);
            } catch (Exception e) {
                LogUtils.logThrowable(e);
                return;
            }
        }
    }

    /**
     * Looks up each entry's department in locationId, trims its name and joins the non-empty names
     * with "、". Entries that share a department repeat its name, because nothing removes
     * duplicates.
     */
    private String getDeptNames(int locationId) {
        ensureOrgDeptLoaded();
        String dept = "";
        List<OrgDeptUserInfo> infos = getOrgDeptUserInfos();
        if (infos == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0;i < infos.size(); i++) {
            OrgDeptUserInfo info = infos.get(i);
            String tmpDeptName = "";
            OrgDeptInfo deptInfo = AppRuntime.getModelManager().getOrgModel().getDeptInfo(locationId, info.getDeptId());
            if (deptInfo != null && (deptInfo.getDeptName() != null)) {
                tmpDeptName = deptInfo.getDeptName().trim();
            }

            if (!StringUtils.isEmpty(tmpDeptName)) {
                if (builder.length() > 0) {
                    builder.append("、");
                }
                builder.append(tmpDeptName);
            }
        }
        dept = builder.toString();
        return dept;
    }

    public void setOrgDeptUserInfos(final List<OrgDeptUserInfo> orgDeptUserInfos) {
        this.orgDeptUserInfos = orgDeptUserInfos;
    }

    /**
     * Creates the list on first use. After any add, ensureOrgDeptLoaded sees a non-empty list and
     * no longer loads from the org model.
     */
    public void addOrgDeptUserInfo(OrgDeptUserInfo info) {
        if (orgDeptUserInfos == null) {
            orgDeptUserInfos = new ArrayList<>();
        }

        orgDeptUserInfos.add(info);
    }

    public int getEntId() {
        return getEntId(this.gid);
    }

    public boolean isOtherEnt() {
        return isOtherEnt(this.gid);
    }

    public static boolean isOtherEnt(long gid) {
        return getEntId(gid) != 0;
    }

    /**
     * Divides by 1E09 in floating point and truncates toward zero: gid 2000000123 gives 2, and any
     * gid below 1000000000 gives 0. isOtherEnt is true for every nonzero result.
     */
    public static int getEntId(long gid) {
        return (int) (gid / 1E09);
    }


}
