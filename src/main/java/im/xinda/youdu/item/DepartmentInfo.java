package im.xinda.youdu.item;

import java.util.ArrayList;
import java.util.List;

/**
 * A department a user belongs to: its path of names (or only its name when the path cannot be
 * resolved), the position held there and the sort ids along the path, which order departments as
 * the organisation does.
 */
public class DepartmentInfo implements Comparable<DepartmentInfo> {
    private int entId;
    private long deptId;
    private String name;
    private String position;
    private List<Integer> sortIds = new ArrayList<>();
    private boolean pathValid = true;

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setSortIds(List<Integer> sortIds) {
        this.sortIds = sortIds == null ? new ArrayList<Integer>() : sortIds;
    }

    public boolean isPathValid() {
        return pathValid;
    }

    public void setPathValid(boolean pathValid) {
        this.pathValid = pathValid;
    }

    /**
     * Compares the sort ids along the two paths; a path that is a prefix of the other comes
     * first.
     */
    @Override
    public int compareTo(DepartmentInfo other) {
        for (int i = 0; i < Math.min(sortIds.size(), other.sortIds.size()); i++) {
            int c = Integer.compare(sortIds.get(i), other.sortIds.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(sortIds.size(), other.sortIds.size());
    }
}
