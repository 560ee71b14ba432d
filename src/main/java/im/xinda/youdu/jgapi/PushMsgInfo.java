/*
 * Immutable new-message push carrying the session id, the message id and the session version, all
 * set once by the constructor.
 */
package im.xinda.youdu.jgapi;

/**
 * 新消息推送
 */
public final class PushMsgInfo {
	/*package*/ final String sessionId;
	/*package*/ final long msgId;
	/*package*/ final long sessionVer;

	public PushMsgInfo(String sessionId, long msgId, long sessionVer) {
		this.sessionId = sessionId;
		this.msgId = msgId;
		this.sessionVer = sessionVer;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getMsgId() {
		return msgId;
	}

	public long getSessionVer() {
		return sessionVer;
	}

	@Override
	public String toString() {
		// Lists all three fields; a null session id prints as null.
		return "PushMsgInfo{" + "sessionId=" + sessionId + "," + "msgId=" + msgId + "," + "sessionVer=" + sessionVer + "}";
	}
}
