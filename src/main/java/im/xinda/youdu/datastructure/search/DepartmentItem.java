/*
 * A search result row that holds a found department's OrgDeptInfo; dept stays null until setDept
 * is called.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.datastructure.tables.OrgDeptInfo;

public class DepartmentItem extends SearchResult {
	private OrgDeptInfo dept;

	public OrgDeptInfo getDept() {
		return dept;
	}

	public void setDept(OrgDeptInfo dept) {
		this.dept = dept;
	}
}
