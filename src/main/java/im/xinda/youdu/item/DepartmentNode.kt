/*
 * Turns a UiDepartmentInfo tree into a flat list of rows: the root's users, then each child
 * department, followed by that child's users and sub-departments when it is expanded. Each node
 * wraps one info object, holds its child nodes and caches visibleCount, the total number of rows.
 * Factory.create builds the node tree, expandDepartment opens a direct child and returns its row,
 * getItemAt maps a row to its item, and updateInfo swaps in new info while reusing existing nodes.
 */
package im.xinda.youdu.item

class DepartmentNode(uiDepartmentInfo: UiDepartmentInfo) : Comparable<DepartmentNode> {
    var info: UiDepartmentInfo = uiDepartmentInfo
        private set
    var expanded: Boolean = false
    /**
     * Cached result of countVisibleRows(0, 2); setting expanded directly does not refresh it, only
     * setChildren and expandDepartment do.
     */
    var visibleCount: Int = 0
    private var children: List<DepartmentNode>? = null

    override fun compareTo(other: DepartmentNode): Int {
        return compareByInfo(other)
    }

    fun compareByInfo(other: DepartmentNode): Int {
        return info.compareBySortId(other.info)
    }

    val level: Int
        get() = info.level
    val deptId: Long
        get() = info.deptId
    val deptName: String
        get() = info.deptName
    val users: List<UISimpleUserInfo>?
        get() = info.users
    val userCount: Int
        get() = info.userCount
    private val childCount: Int
        get() = children?.size ?: 0

    fun setChildren(children: List<DepartmentNode>?) {
        this.children = children
        this.updateVisibleCount()
    }

    fun updateVisibleCount() {
        visibleCount = countVisibleRows(0, 2)
    }

    // Replaces the department info and rebuilds the child nodes down to two levels
    fun updateInfo(uiDepartmentInfo: UiDepartmentInfo) {
        info = uiDepartmentInfo
        rebuildChildren(0, 2)
    }

    /**
     * Level 0 always counts its users even when collapsed; deeper levels count nothing unless
     * expanded, and nothing at maxLevel. With maxLevel 2, a root with 2 users, an expanded child A
     * (3 users, 1 sub-department) and a collapsed child B gives 2 + (1 + 3 + 1) + (1 + 0) = 8.
     */
    fun countVisibleRows(level: Int, maxLevel: Int): Int {
        if (!this.expanded && level != 0) {
            return 0
        }

        if (level >= maxLevel) {
            return 0
        }

        var count = userCount
        children?.let {
            for (child in it) {
                count += 1 + child.countVisibleRows(level + 1, maxLevel)
            }
        }
        assert(count >= 0)
        return count
    }

    // Returns the row type (0 user, 1 child department, 2 child's user, 3 child's department) and its item
    fun getItemAt(index: Int): Pair<Int, Any> {
        if (index < 0) throw IndexOutOfBoundsException("position:$index < 0")

        // users
        if (index < userCount) {
            return Pair(0, users!![index])
        }

        // child department
        var pos = index - userCount
        // Each child takes one row plus, when expanded, its users and sub-departments. In the
        // countVisibleRows example, index 6 gives pos 4, which falls inside A's 5 rows; after A's
        // header and 3 users pos is 0, so A's first sub-department is returned. The index must be
        // below visibleCount.
        for (child in children!!) {
            val cc = 1 + child.countVisibleRows(1, 2)
            if (pos < cc) {
                if (pos == 0) {
                    return Pair(1, child)
                }
                pos--

                if (pos < child.userCount) {
                    return Pair(2, child.users!![pos])
                }

                pos -= child.userCount
                return Pair(3, child.children!![pos])
            }
            pos -= cc
        }

        throw IndexOutOfBoundsException("position:$index is too large, user:$userCount, department:${children!!.size}, pos:$pos")
    }

    private fun rebuildChildren(level: Int, maxLevel: Int) {
        if (level >= maxLevel) {
            return
        }

        if (info.subDepartmentCount > 0) {
            val oldList = children ?: ArrayList<DepartmentNode>()

            val newList = ArrayList<DepartmentNode>(info.subDepartmentCount)
            for (i in info.subDepartments!!.indices) {
                val subDep = info.subDepartments!![i]
                val node: DepartmentNode
                // Matching old nodes by deptId keeps their expanded state; departments no longer
                // listed are dropped, and a repeated deptId reuses the same old node for both
                // entries.
                val oldNode = oldList.firstOrNull { it.deptId == subDep.deptId }
                if (oldNode == null) {
                    node = DepartmentNode(subDep)
                } else {
                    node = oldNode
                    node.info = subDep
                }
                newList.add(node)
                node.rebuildChildren(level + 1, maxLevel)
            }
            this.setChildren(newList)
        } else {
            this.setChildren(null)
        }
    }

    companion object Factory {
        fun create(uiDepartmentInfo: UiDepartmentInfo): DepartmentNode {
            val ret = DepartmentNode(uiDepartmentInfo)
            ret.loadChildren()
            return ret
        }
    }

    /**
     * Builds fresh, collapsed nodes at every depth; unlike rebuildChildren it leaves children as
     * they are when there are no sub-departments.
     */
    fun loadChildren() {
        if (info.subDepartmentCount > 0) {
            val newList = ArrayList<DepartmentNode>(info.subDepartmentCount)
            for (i in info.subDepartments!!.indices) {
                val subDep = info.subDepartments!![i]
                val node = DepartmentNode(subDep)
                node.loadChildren()
                newList.add(node)
            }
            this.setChildren(newList)
        }
    }

    /**
     * Searches only direct children and returns the child's row in the flat list, for example 2 +
     * (1 + 4) = 7 for B in the countVisibleRows example.
     */
    private fun findNode(deptId: Long): Pair<Int, DepartmentNode>? {

        var row = userCount

        if (childCount <= 0) {
            return null
        }

        for (child in children!!) {
            if (child.deptId == deptId) {
                return Pair(row, child)
            }

            val visibleCount = if (child.expanded) child.countVisibleRows(0,1) else 0
            row += 1 + visibleCount
        }

        return null

    }

    fun expandDepartment(deptId: Long): Int {
        val pair = findNode(deptId)
        if (pair != null) {
            pair.second.expanded = true
            this.updateVisibleCount()
            return pair.first
        }
        return -1
    }
}
