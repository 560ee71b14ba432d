/*
 * Holds one user found by a search, with a display status that defaults to 0, a name, and the user
 * record.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.utils.TimeSource;

public class UserItem extends SearchResult implements TimeSource {
	private int status = 0;
	private String name;
	private UserInfo user;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UserInfo getUser() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

	/**
	 * The user must be set before this call or getTimeMillis runs.
	 */
	public long getGid() {
		return user.getGid();
	}

	/**
	 * Returns the gid as the time value, so anything ordering by TimeSource orders users by gid.
	 */
	@Override
	public long getTimeMillis() {
		return user.getGid();
	}
}
