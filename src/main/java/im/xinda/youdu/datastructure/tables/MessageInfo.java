/*
 * Maps one row of the messages table to an object. fromCursor and fromDbModel copy the column
 * fields in, and the in-memory state sits beside them. Content goes through setContent, which
 * flags JSON-looking text so getEncodedContent can Base64 it on the way out. The msgState integer
 * holds a MsgState value, which isRead and isDeleted test. The type column also serves as the
 * attribute that marks receipt messages.
 */
package im.xinda.youdu.datastructure.tables;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.Cursor;

import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.model.MessageHelper;

import java.util.List;

@Table(name = "messages")
public class MessageInfo implements Cloneable {
	@Id(column = "id")
	private long id;
	@Transient
	private long localValue;
	@Column(column = "buin")
	private int buin;
	@Column(column = "sessionId")
	private String sessionId;
	@Column(column = "sender")
	private long sender;
	@Column(column = "content")
	private String content;
	@Column(column = "msgId")
	private long msgId;
	@Column(column = "sendTime")
	private long sendTime;
	@Column(column = "type")
	private int type;
	@Column(column = "offTime")
	private int offTime;
	@Column(column = "msgState")
	private int msgState;
	/**
	 * Set only by setContent and never stored in a column. It must stay in step with content, so
	 * content should not be written directly.
	 */
	@Transient
	private boolean encoded;
	/**
	 * Neither the transient fields from here down nor the ones above are filled by fromCursor or
	 * fromDbModel. A loaded message starts with them at their defaults.
	 */
	@Transient
	private JSONObject extra;
	@Transient
	private JSONObject receipt;
	@Transient
	private long showMsgId;
	@Transient
	private long sortTime;
	@Transient
	private boolean recallEditable;
	@Transient
	private boolean placeholder;
	@Transient
	private Long resendId;
	/**
	 * These are the integer codes stored in msgState. isRead accepts both 5 and 6, and isDeleted
	 * accepts only 7.
	 */
	public enum MsgState {
		MSG_SUCC(0),
		MSG_PENDING(1),
	    MSG_FAIL(2),
		MSG_CREATE_SESSION(3),
	    MSG_UNREAD(4),
		MSG_ISREAD_NOT_SERVER(5),
		MSG_ISREAD(6),
	    MSG_DELETED(7);
		
		private int value;
		private MsgState(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getBuin() {
		return buin;
	}

	public void setBuin(int buin) {
		this.buin = buin;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getSender() {
		return sender;
	}

	public void setSender(long sender) {
		this.sender = sender;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Example: content {"a":1} contains a brace, so it is returned as Base64 of its
	 * default-charset bytes on one line. Plain "hi" comes back unchanged. A null content stays
	 * null even though its flag is true.
	 */
	public String getEncodedContent() {
		if (content == null)
			return null;
		return encoded ? Base64.encodeToString(content.getBytes(), Base64.NO_WRAP) : content;
	}

	public void setContent(String content) {
		// Any content containing "{" counts as encoded, whether or not it is valid JSON.
		this.encoded = content == null || content.contains("{");
		this.content = content;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getOffTime() {
		return offTime;
	}

	public void setOffTime(int offTime) {
		this.offTime = offTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getLocalValue() {
		return localValue;
	}

	public void setLocalValue(long localValue) {
		this.localValue = localValue;
	}

	public boolean isDeleted(){
		return msgState == MsgState.MSG_DELETED.getValue();
	}
	
	public void markDeleted(){
		msgState = MsgState.MSG_DELETED.getValue();
	}
	
	public boolean isRead() {
		return msgState == MsgState.MSG_ISREAD.getValue() || 
				msgState ==	MsgState.MSG_ISREAD_NOT_SERVER.getValue();
	}

	public boolean isEncoded() {
		return encoded;
	}

	/**
	 * Builds a full chat message through MessageHelper on each call and keeps no cached result.
	 */
	public List<UIFileInfo> getFiles() {
		return MessageHelper.toChatMessage(this).getFiles();
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	/**
	 * Reads only the cursor's current row. Columns are matched by exact name, and unknown columns
	 * are skipped. A null cursor yields a message with every field at its default. Content goes
	 * through setContent so the encoded flag gets set.
	 */
	public static MessageInfo fromCursor(Cursor cursor) {
		MessageInfo info = new MessageInfo();
		if (cursor != null) {
			for (int i = 0, count = cursor.getColumnCount(); i < count; i++) {
				String name = cursor.getColumnName(i);

				if ("id".equals(name))
					info.setId(cursor.getLong(i));
				else if ("buin".equals(name))
					info.setBuin(cursor.getInt(i));
				else if ("sessionId".equals(name))
					info.setSessionId(cursor.getString(i));
				else if ("sender".equals(name))
					info.setSender(cursor.getLong(i));
				else if ("content".equals(name))
					info.setContent(cursor.getString(i));
				else if ("msgId".equals(name))
					info.setMsgId(cursor.getLong(i));
				else if ("sendTime".equals(name))
					info.setSendTime(cursor.getLong(i));
				else if ("type".equals(name))
					info.setType(cursor.getInt(i));
				else if ("offTime".equals(name))
					info.setOffTime(cursor.getInt(i));
				else if ("msgState".equals(name))
					info.setMsgState(cursor.getInt(i));
			}
		}
		return info;
	}
	
	/**
	 * A column is copied only when model.isNull returns false for it; otherwise the field keeps its
	 * default.
	 */
	public static MessageInfo fromDbModel(im.xinda.youdu.lib.xutils.db.table.DbRow model) {
		MessageInfo info = new MessageInfo();
		if (!model.isNull("id"))
			info.setId(model.getLong("id"));
		if (!model.isNull("buin"))
			info.setBuin(model.getInt("buin"));
		if (!model.isNull("sessionId"))
			info.setSessionId(model.getString("sessionId"));
		if (!model.isNull("sender"))
			info.setSender(model.getLong("sender"));
		if (!model.isNull("content"))
			info.setContent(model.getString("content"));
		if (!model.isNull("msgId"))
			info.setMsgId(model.getLong("msgId"));
		if (!model.isNull("sendTime"))
			info.setSendTime(model.getLong("sendTime"));
		if (!model.isNull("type"))
			info.setType(model.getInt("type"));
		if (!model.isNull("offTime"))
			info.setOffTime(model.getInt("offTime"));
		if (!model.isNull("msgState"))
			info.setMsgState(model.getInt("msgState"));
		return info;
	}
	
	/**
	 * The message's kind, kept in the type column: 1000 marks a receipt message.
	 */
	public void setMsgAttr(int msgAttr) {
		this.type = msgAttr;
	}

	/**
	 * Receipt status and isType1000 are the same test: type equal to 1000, whether the type came
	 * from setType or setMsgAttr.
	 */
	public boolean isReceiptMsg() {
		return isType1000();
	}

	public JSONObject getReceipt() {
		return receipt;
	}

	public void setReceipt(JSONObject receipt) {
		this.receipt = receipt;
	}

	public void setShowMsgId(long showMsgId) {
		this.showMsgId = showMsgId;
	}

	public void setSortTime(long sortTime) {
		this.sortTime = sortTime;
	}

	public void setRecallEditable() {
		this.recallEditable = true;
	}

	public boolean isPlaceholder() {
		return placeholder;
	}

	public void markPlaceholder() {
		this.placeholder = true;
	}

	/**
	 * The temporary id a resend started from; a temp message (negative msgId) carries its own.
	 */
	public Long getResendId() {
		if (resendId != null) {
			return resendId;
		}
		return msgId < 0 ? Long.valueOf(msgId) : null;
	}

	public void setResendId(long resendId) {
		this.resendId = resendId;
	}

	/**
	 * The id of this message's row in t_temp_msg.
	 */
	public long getTempId() {
		// Example: with no resend id set and msgId -5, this returns -5. With msgId 42 it falls
		// back to 42. After setResendId(7), it returns 7.
		Long id = getResendId();
		return id != null ? id : msgId;
	}

	public boolean isType1000() {
		return type == 1000;
	}

	public JSONObject getExtra() {
		return extra;
	}

	public void setExtra(JSONObject extra) {
		this.extra = extra;
	}

	/**
	 * Object.clone gives a shallow copy, so the clone shares the extra and receipt JSONObjects
	 * with this message.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Object clone = super.clone();
		return clone;
	}
}
