/*
 * createByDbModel builds the object from a database row by copying each non-NULL column into its
 * field through the setters. deptName is never read from the row, so it stays null until
 * setDeptName. Because the class is Serializable, deptName is serialised together with the row
 * fields.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.table.DbRow;

import java.io.Serializable;

/**
 * A user's place in a department: one row of t_deptuser (deptId, gid, position, posWeight,
 * sortId). deptName is filled only from the user detail reply.
 */
public class OrgDeptUserInfo implements Serializable {
    private long deptId;
    private long gid;
    private String position;
    private int posWeight;
    private int sortId;
    private String deptName;

    /**
     * Columns that are NULL or absent keep their defaults.
     */
    public static OrgDeptUserInfo createByDbModel(DbRow row) {
        // Starts with defaults of 0 for numbers and null for position. A NULL deptId therefore
        // reads as 0 and cannot be told apart from a department numbered 0.
        OrgDeptUserInfo info = new OrgDeptUserInfo();
        // For example, a row with deptId 5, gid 100 and position NULL gives deptId 5, gid 100 and
        // position null.
        if (!row.isNull("deptId"))
            info.setDeptId(row.getLong("deptId"));
        if (!row.isNull("gid"))
            info.setGid(row.getLong("gid"));
        if (!row.isNull("position"))
            info.setPosition(row.getString("position"));
        if (!row.isNull("posWeight"))
            info.setPosWeight(row.getInt("posWeight"));
        if (!row.isNull("sortId"))
            info.setSortId(row.getInt("sortId"));
        return info;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPosWeight() {
        return posWeight;
    }

    public void setPosWeight(int posWeight) {
        this.posWeight = posWeight;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }
}
