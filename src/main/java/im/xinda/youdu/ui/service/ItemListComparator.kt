package im.xinda.youdu.ui.service

import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.DepartmentInfo

/**
 * 比较识别结果规则：
 * [a,b],a在部门在前的排前面
 * [],无部门，排后面
 */
internal object ItemListComparator : Comparator<Pair<UserInfo, List<DepartmentInfo>>> {
    override fun compare(objA: Pair<UserInfo, List<DepartmentInfo>>, objB: Pair<UserInfo, List<DepartmentInfo>>): Int {
        return compareItems(objA, objB)
    }

    fun compareItems(objA: Pair<UserInfo, List<DepartmentInfo>>, objB: Pair<UserInfo, List<DepartmentInfo>>): Int {
        // Users with no departments sort last, and two such users compare equal. Otherwise the
        // first department of each decides, through compareTo.
        if (objA.second.isEmpty() && objB.second.isEmpty()) {
            return 0
        }

        if (objA.second.isEmpty()) {
            return 1
        }

        return if (objB.second.isEmpty()) {
            -1
        } else objA.second[0].compareTo(objB.second[0])

    }
}
