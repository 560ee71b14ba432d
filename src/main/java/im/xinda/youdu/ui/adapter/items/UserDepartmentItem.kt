package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.ui.adapter.base.Item

/**
 * A department of a user: the department name with the position below it. Only the first row of
 * a list shows the "departments" label (showIndicator).
 */
class UserDepartmentItem(val entId: Int, val deptId: Long, val title: String?, val subtitle: String?,
                         val deptPath: String?, val showIndicator: Boolean, val showDivider: Boolean) : Item(title ?: "") {
    var isLeftAligned = false

    init {
        type = Type.UserDepartment
    }

    companion object {
        fun create(entId: Int, deptId: Long, deptName: String?, position: String?, deptPath: String?,
                   showIndicator: Boolean, showDivider: Boolean = true): UserDepartmentItem {
            return UserDepartmentItem(entId, deptId, deptName, position, deptPath, showIndicator, showDivider)
        }
    }
}
