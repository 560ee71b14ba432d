/*
 * Describes a message's file as the UI sees it: server id, name, type, size, local path and a
 * download state with progress. getIdType derives the resource kind from the runtime subclass.
 * isLocalFileExists fills in a missing local path from the user session's attachment records
 * before checking the disk. Subclasses write their fields after this class's six parcel values and
 * rebuild by reading the base part through UIFileInfo.CREATOR first.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.loader.ResourceDownloader;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.segment.MsgSegmentBase;

public class UIFileInfo implements Parcelable {

    private int fileType;
    private String fileName;
    private String fileId;
    private String localPath;
    
    public enum State {
        PENDING,
        DOWNLOADING,
        NOT_IN_SERVER,
        FAILED,
        EXITS,
    }
    private State state;
    private int progress;
	private boolean selected;
	private int fileSize;
	private boolean bigGroup;
	
	/**
	 * A file of a large group, whose local name carries the file name.
	 */
	public boolean isBigGroup() {
		return bigGroup;
	}

	public void setBigGroup(boolean bigGroup) {
		this.bigGroup = bigGroup;
	}

	/**
	 * The kind of resource the file is downloaded as.
	 */
	public MsgSegmentBase.ContentType getIdType() {
		// The checks run on the runtime class, so an image, video or audio subclass reports its
		// own kind and a plain file falls back to FILE.
		if (this instanceof UIImageInfo) {
			return MsgSegmentBase.ContentType.IMAGE;
		} else if (this instanceof UIVideoInfo) {
			return MsgSegmentBase.ContentType.VIDEO;
		} else if (this instanceof UIAudioInfo) {
			return MsgSegmentBase.ContentType.AUDIO;
		}
		return MsgSegmentBase.ContentType.FILE;
	}

	public boolean hasFileId() {
		return (fileId != null && fileId.length() > 0);
	}
	
	public int getFileType() {
		return fileType;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getLocalPath() {
		// Callers get "" rather than null when no path is set.
		if (StringUtils.isEmpty(localPath))
			return "";

		return localPath;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	public boolean isDownloading(){
		// Also counts a file still queued in the shared ResourceDownloader, so this reads true
		// even before state is switched to DOWNLOADING.
		return state == State.DOWNLOADING || ResourceDownloader.getInstance().isPending(fileId);
	}
	public State getState(){
		return state;
	}
	public void setState(State state){
		this.state = state;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isLocalFileExists() {
		if(StringUtils.isEmpty(localPath))
			localPath = AppSessionManager.getUserSession().getFileDataModel().findAttachment(fileId).getPath();
		return FileUtils.fileExists(localPath);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only these six values cross the parcel, with selected written as 1 or 0; state, progress
		// and bigGroup come back at their defaults.
		dest.writeInt(fileType);
		dest.writeString(fileName);
		dest.writeString(fileId);
		dest.writeString(localPath);
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(fileSize);
	}
	
	public static final Parcelable.Creator<UIFileInfo> CREATOR = new Parcelable.Creator<UIFileInfo>() {

		@Override
		public UIFileInfo createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		public UIFileInfo fromParcel(Parcel source) {
			UIFileInfo item = new UIFileInfo();
			item.setFileType(source.readInt());
			item.setFileName(source.readString());
			item.setFileId(source.readString());
			item.setLocalPath(source.readString());
			// The read order must match writeToParcel, because subclasses rely on this read
			// leaving the stream at their first field.
			item.setSelected(source.readInt() == 1);
			item.setFileSize(source.readInt());
			return item;
		}

		@Override
		public UIFileInfo[] newArray(int size) {
			return newUIFileInfoArray(size);
		}

		public UIFileInfo[] newUIFileInfoArray(int size) {
			return new UIFileInfo[size];
		}

	};

}
