/*
 * Immutable pairing of a user's gid with a numeric state code, set once in the constructor.
 */
package im.xinda.youdu.jgapi;

/**
 * 用户状态
 */
public final class UserState {
	/*package*/ final long gid;
	/*package*/ final int state;

	public UserState(long gid, int state) {
		this.gid = gid;
		this.state = state;
	}

	public long getGid() {
		return gid;
	}

	public int getState() {
		return state;
	}

	@Override
	public String toString() {
		return "UserState{" + "gid=" + gid + "," + "state=" + state + "}";
	}
}
