/*
 * Maps one row of the t_dept table, where deptId is assigned by the caller rather than generated.
 * It can also hold in-memory child users and child departments for building a tree. Departments
 * sort by sortId alone, and createByDbModel fills the column fields from a row.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.item.PlaceholderItem;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "t_dept")
public class OrgDeptInfo implements Serializable, Comparable {

    @Id(column = "deptId")
    @NoAutoIncrement
    private long deptId;

    /**
     * Starts as an empty string, and createByDbModel keeps it that way when the column is null.
     */
    @Column(column = "deptName")
    private String deptName = "";

    @Column(column = "sortId")
    private int sortId;

    @Column(column = "parentId")
    private long parentId;

    /**
     * Stays null until addChildrenUser or setChildrenUsers runs, so readers must handle null.
     */
    private List<PlaceholderItem> childrenUsers;
    private List<OrgDeptInfo> childrenDepts;

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public List<PlaceholderItem> getChildrenUsers() {
        return childrenUsers;
    }

    public void setChildrenUsers(List<PlaceholderItem> childrenUsers) {
        this.childrenUsers = childrenUsers;
    }

    public List<OrgDeptInfo> getChildrenDepts() {
        return childrenDepts;
    }

    public void setChildrenDepts(List<OrgDeptInfo> childrenDepts) {
        this.childrenDepts = childrenDepts;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Creates the list on first use. Adding the same item twice stores it twice.
     */
    public void addChildrenUser(PlaceholderItem user) {
        if (childrenUsers == null) {
            childrenUsers = new ArrayList<PlaceholderItem>();
        }
        childrenUsers.add(user);
    }

    /**
     * Sorts ascending by sortId: 3 against 5 gives -1, so 3 comes first. Departments with equal
     * sortIds compare as 0 whatever their ids or names. Passing an object that is not an
     * OrgDeptInfo fails the cast with a ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        OrgDeptInfo o2 = (OrgDeptInfo) another;
        if (sortId < o2.getSortId()) {
            return -1;
        } else if (sortId > o2.getSortId()) {
            return 1;
        }
        return 0;
    }

    /**
     * A column is copied only when model.isNull returns false for it; otherwise the default stays.
     */
    public static OrgDeptInfo createByDbModel(im.xinda.youdu.lib.xutils.db.table.DbRow model) {
        OrgDeptInfo info = new OrgDeptInfo();

        if (!model.isNull("deptId"))
            info.setDeptId(model.getLong("deptId"));
        if (!model.isNull("deptName"))
            info.setDeptName(model.getString("deptName"));
        if (!model.isNull("sortId"))
            info.setSortId(model.getInt("sortId"));
        if (!model.isNull("parentId"))
            info.setParentId(model.getLong("parentId"));
        return info;
    }

}
