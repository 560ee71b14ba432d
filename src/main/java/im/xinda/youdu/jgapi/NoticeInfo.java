/*
 * Immutable notice push holding a numeric data type and the raw content bytes. The array is stored
 * as passed, without a copy.
 */
package im.xinda.youdu.jgapi;

/**
 * 通知推送
 */
public final class NoticeInfo {
	/*package*/ final int dataType;
	/*package*/ final byte[] content;

	public NoticeInfo(int dataType, byte[] content) {
		this.dataType = dataType;
		this.content = content;
	}

	public int getDataType() {
		return dataType;
	}

	public byte[] getContent() {
		return content;
	}

	@Override
	public String toString() {
		// Decodes content with the platform default charset; a null array prints as null.
		return "NoticeInfo{" + "dataType=" + dataType + "," + "content=" + (content == null ? null : new String(content)) + "}";
	}
}
