/*
 * Holds a start and an end time as two longs and carries them across a Parcel, start first.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

public class WipeInfo implements Parcelable {

	private long startTime;
	private long endTime;
	
	
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads in this same order, so changing either side alone would
		// swap the two times.
		dest.writeLong(startTime);
		dest.writeLong(endTime);
	}
	
	public WipeInfo() {
	}

	protected WipeInfo(Parcel in) {
		startTime = in.readLong();
		endTime = in.readLong();
	}
	
	public static final Parcelable.Creator<WipeInfo> CREATOR = new Parcelable.Creator<WipeInfo>() {
		public WipeInfo createFromParcel(Parcel source) {
			return fromParcel(source);
		}
		
		// Builds through the protected constructor, which does the two reads.
		public WipeInfo fromParcel(Parcel source) {
			return new WipeInfo(source);
		}
		
		public WipeInfo[] newArray(int size) {
			return newWipeInfoArray(size);
		}
		
		public WipeInfo[] newWipeInfoArray(int size) {
			return new WipeInfo[size];
		}
	};
}
