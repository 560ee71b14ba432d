/*
 * Immutable forwarded-message push holding a numeric data type and text content, stored as given
 * and read through getters.
 */
package im.xinda.youdu.jgapi;

/**
 * 转发消息推送
 */
public final class TransmitInfo {
	/*package*/ final int dataType;
	/*package*/ final String content;

	public TransmitInfo(int dataType, String content) {
		this.dataType = dataType;
		this.content = content;
	}

	public int getDataType() {
		return dataType;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "TransmitInfo{" + "dataType=" + dataType + "," + "content=" + content + "}";
	}
}
