/*
 * Declares the organization and department model a package-local subclass implements: users by id,
 * department nodes and children, enterprise info, org switching and profile updates. Lookups come
 * as direct returns or as Callback-taking loads. The one concrete piece is the static
 * unspecifiedGroupName label, read from string resources when the class is loaded.
 */
package im.xinda.youdu.model;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.EntInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.DepartmentInfo;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.List;

public abstract class DepartmentModel {
    DepartmentModel() {
    }

    abstract protected void onLoginSuccess();

    protected abstract void updateSortPreference(boolean allLoaded, boolean isExpanded);

    abstract public UserInfo getUser(long userNumber);

    abstract protected UserInfo loadUser(long uid, boolean USER_ID_ALL);

    public abstract List<UserInfo> getUsers(List<Long> uids);

    public abstract void refreshUserInfo(long deptId);

    protected abstract void loadOrgTree();

    /**
     * Filled by initStrings from the unspecified_group string resource. It has no initializer of
     * its own, so the static block below is what sets it at class load.
     */
    public static String unspecifiedGroupName;

    /**
     * Public, so it can be run again; each call overwrites the field with whatever the resource
     * lookup returns at that moment.
     */
    public static void initStrings() {
        unspecifiedGroupName = ResourceUtils.getString(R.string.unspecified_group);
    }

    protected abstract void fillNodeInfo(UiDepartmentInfo departmentInfo, int departmentLevel);

    abstract protected List<Long> collectMemberGids(long deptId);

    abstract public String getUserLabel(long deptId);

    public abstract void syncOrgData(String departmentName, long deptId);

    public abstract void getRacList(Callback<List<EntInfo>> callback);

    static {
        initStrings();
    }

    public abstract void getChildrenAsync(int userId, long departmentCode, Callback<List<UiDepartmentInfo>> callback);

    abstract public EntInfo getRacById(int ent);

    public abstract void loadRacAsync(int userId, boolean deptId, Callback<EntInfo> callback);

    public abstract List<DepartmentInfo> getUserDeptList(long uid);

    /**
     * The result arrives as an Integer through the callback. updateUserInfoField, updateMyInfo and
     * setCustomAttribute follow the same Integer-callback shape.
     */
    public abstract void checkAndSwitchOrgByKey(String companyInfoForTest, Callback<Integer> callback);

    public abstract void updateUserInfoField(long deptId, String view, String departmentName, Callback<Integer> callback);

    public abstract List<UiDepartmentInfo> getDeptNodes(int deptId, List<Long> uids);

    public abstract void syncOrgTree();

    abstract public OrgDeptInfo getDeptInfo(int ent, long deptCode);

    abstract protected boolean applyOrgSwitch(String ent, long depCode);

    public abstract void updateMyInfo(JSONObject jData, Callback<Integer> callback);

    abstract public String getEnterpriseName();

    public abstract List<OrgDeptUserInfo> getDeptUsers(long deptId);

    abstract public void checkDeptExpand(UiDepartmentInfo department);

    public abstract UiDepartmentInfo getDeptNode(int userId, long deptId);

    protected abstract void refreshRacList();

    public abstract boolean isLoaded();

    public abstract void loadDeptNode(int userId, long deptId, boolean isExpanded);

    public abstract void setCustomAttribute(String description, String departmentName, String parentId, Callback<Integer> callback);
}
