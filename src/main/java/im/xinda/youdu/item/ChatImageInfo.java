/*
 * Ties one image of a message to that message's position, send time and ids so it can be passed in
 * a Parcel. The image travels first in UIImageInfo's own layout, followed by this class's fields.
 * The creator reads them back in the same order, starting with UIImageInfo.CREATOR.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatImageInfo implements Parcelable{
	private UIImageInfo imageInfo;
	private String fileKey;
	private long sendTime;
	private long msgId;
	private int position;
	private int timeType;
	
	public int getTimeType() {
		return timeType;
	}
	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public long getMsgId() {
		return msgId;
	}
	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}
	public String getFileKey() {
		return fileKey;
	}
	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}
	public long getSendTime() {
		return sendTime;
	}
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
	public void setImageInfo(UIImageInfo imageInfo) {
		this.imageInfo = imageInfo;
	}
	public UIImageInfo getImageInfo() {
		return imageInfo;
	}
	
	/**
	 * position is stored and also picks which image of the message getImageInfo returns. timeType
	 * is left at 0 here for the caller to set.
	 */
	public static ChatImageInfo fromMessage(MessageItem msg, int position) {
		ChatImageInfo info = new ChatImageInfo();
		info.setFileKey(msg.getMsgId());
		info.setMsgId(msg.getFileSize());
		info.setSendTime(msg.getTime());
		info.setPosition(position);
		info.setImageInfo(msg.getImageInfo(position));
		return info;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The image must be written first because fromParcel hands the stream to
		// UIImageInfo.CREATOR before it reads fileKey.
		imageInfo.writeToParcel(dest, flags);
		dest.writeString(fileKey);
		dest.writeLong(sendTime);
		dest.writeLong(msgId);
		dest.writeInt(position);
		dest.writeInt(timeType);
	}
	
	public static final Parcelable.Creator<ChatImageInfo> CREATOR = new Parcelable.Creator<ChatImageInfo>() {
		public ChatImageInfo createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		public ChatImageInfo fromParcel(Parcel source) {
			// This read consumes exactly what UIImageInfo.writeToParcel wrote, leaving the stream
			// positioned at fileKey.
			UIImageInfo imageInfo = UIImageInfo.CREATOR.createFromParcel(source);
			ChatImageInfo info = new ChatImageInfo();
			info.setImageInfo(imageInfo);
			info.setFileKey(source.readString());
			info.setSendTime(source.readLong());
			info.setMsgId(source.readLong());
			info.setPosition(source.readInt());
			info.setTimeType(source.readInt());
			return info;
		}
		
		public ChatImageInfo[] newArray(int size) {
			return newChatImageInfoArray(size);
		}
		
		public ChatImageInfo[] newChatImageInfoArray(int size) {
			return new ChatImageInfo[size];
		}
	};
}
