/*
 * Extends the file description with video width, height and duration. These are parceled after the
 * base fields and rebuilt by copying a base object read through UIFileInfo.CREATOR.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

public class UIVideoInfo extends UIFileInfo implements Parcelable {

	private int width;
	private int height;
	private int duration;
	
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Duration is written before width and height, unlike the field order, and fromParcel has
		// to read it first as well.
		dest.writeInt(duration);
		dest.writeInt(width);
		dest.writeInt(height);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<UIVideoInfo> CREATOR = new Parcelable.Creator<UIVideoInfo>(){

		@Override
		public UIVideoInfo createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		public UIVideoInfo fromParcel(Parcel source) {
			// The base read consumes exactly the six values UIFileInfo wrote, leaving the stream
			// at duration.
			UIFileInfo fileInfo = UIFileInfo.CREATOR.createFromParcel(source);
			UIVideoInfo video = new UIVideoInfo();
			video.setFileName(fileInfo.getFileName());
			video.setFileType(fileInfo.getFileType());
			// A null local path comes back as "" because the copy goes through getLocalPath.
			video.setLocalPath(fileInfo.getLocalPath());
			video.setFileId(fileInfo.getFileId());
			video.setSelected(fileInfo.isSelected());
			video.setFileSize(fileInfo.getFileSize());
			video.setDuration(source.readInt());
			video.setWidth(source.readInt());
			video.setHeight(source.readInt());
			return video;
		}
		
		@Override
		public UIVideoInfo[] newArray(int size) {
			return newUIVideoInfoArray(size);
		}

		public UIVideoInfo[] newUIVideoInfoArray(int size) {
			return new UIVideoInfo[size];
		}
	};
}
