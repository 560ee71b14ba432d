/*
 * Immutable push record saying that a message was read, identified by its session id and message
 * id; the constructor fixes both fields.
 */
package im.xinda.youdu.jgapi;

/**
 * 消息已读推送
 */
public final class MsgReadInfo {
	/*package*/ final String sessionId;
	/*package*/ final long msgId;

	public MsgReadInfo(String sessionId, long msgId) {
		this.sessionId = sessionId;
		this.msgId = msgId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getMsgId() {
		return msgId;
	}

	@Override
	public String toString() {
		return "MsgReadInfo{" + "sessionId=" + sessionId + "," + "msgId=" + msgId + "}";
	}
}
