/*
 * A search result row that carries the found app's AppInfo, which stays null until setAppInfo.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.item.AppInfo;

public class AppItem extends SearchResult {
	private AppInfo appInfo;

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
}
