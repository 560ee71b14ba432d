/*
 * Immutable session-change push naming the changed session and its version number, set once in the
 * constructor and read through getters.
 */
package im.xinda.youdu.jgapi;

/**
 * 会话改变推送
 */
public final class PushSessionInfo {
	/*package*/ final String sessionId;
	/*package*/ final long sessionVer;

	public PushSessionInfo(String sessionId, long sessionVer) {
		this.sessionId = sessionId;
		this.sessionVer = sessionVer;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getSessionVer() {
		return sessionVer;
	}

	@Override
	public String toString() {
		return "PushSessionInfo{" + "sessionId=" + sessionId + "," + "sessionVer=" + sessionVer + "}";
	}
}
