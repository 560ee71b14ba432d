/*
 * Holds one department of the organisation tree for the UI: its ids, sort order, depth, name,
 * users and nested sub-departments. The counts treat a null list as empty, ordering follows
 * sortId, and findDepartment searches the subtree depth-first. Factory.create copies the fields
 * from an OrgDeptInfo record but leaves users and subDepartments null for the caller to fill.
 */
package im.xinda.youdu.item

import im.xinda.youdu.datastructure.tables.OrgDeptInfo
import im.xinda.youdu.lib.utils.StringUtils

class UiDepartmentInfo : Comparable<UiDepartmentInfo> {
    var level: Int = 0
    var deptId: Long = 0
    var sortId: Int = 0
    var parentId: Long = 0
    var deptName: String = ""
    var users: List<UISimpleUserInfo>? = null
    var subDepartments: List<UiDepartmentInfo>? = null

    override fun compareTo(other: UiDepartmentInfo): Int {
        return compareBySortId(other)
    }

    fun compareBySortId(other: UiDepartmentInfo): Int {
        return sortId.compareTo(other.sortId)
    }

    val userCount: Int
        get() {
            val array = users
            return array?.count() ?: 0
        }

    val subDepartmentCount: Int
        get() {
            val subDepartments = this.subDepartments
            return subDepartments?.count() ?: 0
        }

    fun hasChildren(): Boolean {
        return (this.userCount + this.subDepartmentCount) > 0
    }

    /**
     * Returns this department if the id matches, otherwise the first match in a pre-order walk of
     * subDepartments, or null when none matches.
     */
    fun findDepartment(id: Long): UiDepartmentInfo? {
        if (id == deptId) {
            return this
        }

        val list = subDepartments
        if (list == null || list.count() == 0) {
            return null
        }

        for (sub in list) {
            val ret = sub.findDepartment(id)
            if (ret != null) {
                return ret
            }
        }

        return null
    }

    companion object Factory {
        fun create(level: Int, orgDeptInfo: OrgDeptInfo): UiDepartmentInfo {
            val ret = UiDepartmentInfo()
            // deptName keeps its default unless StringUtils.isEmpty reports the source name as
            // non-empty.
            if (!StringUtils.isEmpty(orgDeptInfo.deptName)) {
                ret.deptName = orgDeptInfo.deptName
            }
            ret.deptId = orgDeptInfo.deptId
            ret.parentId = orgDeptInfo.parentId
            ret.sortId = orgDeptInfo.sortId
            ret.level = level
            return ret
        }
    }
}
