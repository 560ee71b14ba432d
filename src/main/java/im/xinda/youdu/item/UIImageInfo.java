/*
 * Extends the file description with image width and height and with thumbnail, original and
 * animated flags. Its parcel form is the base six values followed by width, height and the three
 * flags as 1 or 0 ints. fromParcel reads the base part with UIFileInfo.CREATOR and copies it into
 * a new image object.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

public class UIImageInfo extends UIFileInfo implements Parcelable{

	private int width;
	private int height;
	private boolean thumbnail;
	private boolean original;
	private boolean animated;
	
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

	public boolean isThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(boolean thumbnail) {
		this.thumbnail = thumbnail;
	}
	public boolean isOriginal() {
		return original;
	}
	public void setOriginal(boolean original) {
		this.original = original;
	}
	/**
	 * Reports the flag set through setAnimated.
	 */
	public boolean isGif() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(thumbnail ? 1 : 0);
		dest.writeInt(original ? 1 : 0);
		dest.writeInt(animated ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<UIImageInfo> CREATOR = new Parcelable.Creator<UIImageInfo>() {

		@Override
		public UIImageInfo createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		public UIImageInfo fromParcel(Parcel source) {
			UIFileInfo fileInfo = UIFileInfo.CREATOR.createFromParcel(source);
			UIImageInfo item = new UIImageInfo();
			item.setFileName(fileInfo.getFileName());
			item.setFileType(fileInfo.getFileType());
			// Copying through getLocalPath turns a null path into "", so a path that was never set
			// arrives as an empty string.
			item.setLocalPath(fileInfo.getLocalPath());
			item.setFileId(fileInfo.getFileId());
			item.setSelected(fileInfo.isSelected());
			item.setFileSize(fileInfo.getFileSize());
			// These reads follow writeToParcel's order after the base part: width, height, then
			// the three flags, each true only for 1.
			item.setWidth(source.readInt());
			item.setHeight(source.readInt());
			item.setThumbnail(source.readInt() == 1);
			item.setOriginal(source.readInt() == 1);
			item.setAnimated(source.readInt() == 1);
			return item;
		}

		@Override
		public UIImageInfo[] newArray(int size) {
			return newUIImageInfoArray(size);
		}

		public UIImageInfo[] newUIImageInfoArray(int size) {
			return new UIImageInfo[size];
		}	
	};
}
