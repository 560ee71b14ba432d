package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.datastructure.tables.SessionInfo;

/**
 * A session found by its title, or by a member: then name is the member's name and status where
 * the match begins in it.
 */
public class SessionItem extends SearchResult {
	private SessionInfo session;
	private String name;
	private int status;

	public SessionInfo getSession() {
		return session;
	}

	public void setSession(SessionInfo session) {
		this.session = session;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
