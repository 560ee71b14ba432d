package im.xinda.youdu.model;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.R;
import im.xinda.youdu.datastructure.tables.EntInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.DepartmentInfo;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.List;

/**
 * Package-private constructor, so subclasses must live in im.xinda.youdu.model.
 */
public abstract class DepartmentModel {
    DepartmentModel() {
    }

    abstract protected void loadDepartments();

    protected abstract void setDepartmentFlags(boolean allLoaded, boolean isExpanded);

    abstract public UserInfo getUserInfo(long userNumber);

    abstract protected UserInfo loadUser(long uid, boolean USER_ID_ALL);

    public abstract List<UserInfo> getUsers(List<Long> uids);

    public abstract void removeDepartment(long deptId);

    public abstract void clearDepartments();

    /**
     * Set during class initialisation by the static block below, so other classes never see it
     * before initStrings has run once.
     */
    public static String unspecifiedGroupName;

    /**
     * Re-reads the label from the current resources; calling it again replaces the value the
     * static block stored.
     */
    public static void initStrings() {
        unspecifiedGroupName = ResourceUtils.getString(R.string.unspecified_group);
    }

    protected abstract void setDepartmentLevel(DepartmentInfo departmentInfo, int departmentLevel);

    abstract protected List<Long> getChildIds(long deptId);

    abstract public String getDepartmentName(long deptId);

    public abstract void setDepartmentSort(String departmentName, long deptId);

    public abstract void loadEntInfos(Callback<List<EntInfo>> callback);

    static {
        // Runs once, the first time the class is touched, so ResourceUtils must already be usable
        // at that moment.
        initStrings();
    }

    public abstract void loadChildDepartments(int userId, long departmentCode, Callback<List<DepartmentInfo>> callback);

    abstract public EntInfo getEntInfo(int ent);

    public abstract void loadEntInfo(int userId, boolean deptId, Callback<EntInfo> callback);

    public abstract List<UiDepartmentInfo> getDepartmentInfos(long uid);

    public abstract void loadDepartmentCount(String companyInfoForTest, Callback<Integer> callback);

    public abstract void updateDepartment(long deptId, String view, String departmentName, Callback<Integer> callback);

    public abstract List<DepartmentInfo> getDepartments(int deptId, List<Long> uids);

    public abstract void saveDepartments();

    abstract public OrgDeptInfo getOrgDept(int ent, long deptCode);

    abstract protected boolean isInDepartment(String ent, long depCode);

    public abstract void saveDepartmentJson(JSONObject jData, Callback<Integer> callback);

    abstract public String getDeptName2();

    public abstract List<OrgDeptUserInfo> getOrgDeptUsers(long deptId);

    abstract public void addDepartment(DepartmentInfo department);

    public abstract DepartmentInfo getDepartment(int userId, long deptId);

    protected abstract void reloadDepartments();

    public abstract boolean isLoaded();

    public abstract void setDepartmentExpanded(int userId, long deptId, boolean isExpanded);

    public abstract void createDepartment(String description, String departmentName, String parentId, Callback<Integer> callback);
}
