/*
 * Models one app entry: identity, display and state flags, plus launch details that setPayload
 * unpacks from a Base64 JSON string into action, package, class, URL, group, department and
 * session fields. Entries sort by order through compareTo. They are equal by appId when one is
 * set, otherwise by appType plus the session, department or group that type selects, and hashCode
 * follows the same split. writeToParcel and the Parcel constructor share one field order;
 * extraData, pinned, enabled and system are not in that stream and come back at their defaults.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.LanguageUtil;

import java.io.UnsupportedEncodingException;

public class AppInfo implements Parcelable, Comparable{
	private String appId;
	private String appName;
	private String logoId;
	private int appType;
	private int order;
	private boolean muted;
	private String extraData;
	private boolean pinned;
	private boolean enabled;
	private boolean system;

	private String payload;
	private String action;
	private String packageName;
	private String downloadUrl;
	private String url;
	private String className;
	private long gid;
	private long deptId;
	private String sessionId;

    /**
     * True when the system flag is set or appId is one of four fixed assistant ids. copyFrom feeds
     * this result back into system, so an entry copied from one of those ids ends up with system
     * set.
     */
    public boolean isAssistant() {
		return system || "sysFileAssistant".equals(appId) || "sysExmailAssistant".equals(appId) || "sysTaskAssistant".equals(appId) || "sysMeetingAssistant".equals(appId);
    }

    public void setSystem(boolean val) {
        system = val;
    }

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean val) {
		enabled = val;
	}
	
	public boolean isPinned() {
		return pinned;
	}
	
	public void setPinned(boolean val) {
		pinned = val;
	}
	
	public String getExtraData() {
		return extraData;
	}
	
	public void setExtraData(String val) {
		extraData = val;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int val) {
		order = val;
	}
	public String getDisplayName(){
        // Only the file assistant under a US locale gets the fixed English name; every other case
        // returns appName, which is null until set.
        if ("sysFileAssistant".equals(appId) && LanguageUtil.isUsLocale()){
            return "File Transfer";
        }
		return appName;
	}

	public void setAppName(String val) {
		appName = val;
	}
	
	public String getLogoId() {
		return logoId;
	}
	
	public void setLogoId(String val) {
		logoId = val;
	}
	
	public int getAppType() {
		return appType;
	}
	
	public void setAppType(int val) {
		appType = val;
	}
	
	public boolean isMuted() {
		return muted;
	}
	
	public void setMuted(boolean val) {
		muted = val;
	}
	
	public String getPayload() {
		return payload;
	}

	public void setPayload(String val) {
		payload = val;
		// The raw string is kept even when decoding fails, and an empty payload leaves the launch
		// fields as they were.
		if(!StringUtils.isEmpty(payload)) {
			JSONObject obj;
			try {
				// Decodes Base64 without line wrapping, reads the bytes as UTF-8 and parses a JSON
				// object. Every read happens before any setter, so a failure in decoding, parsing
				// or reading leaves all launch fields at their previous values.
				obj = JSON.parseObject(new String(Base64.decode(payload, Base64.NO_WRAP), "utf-8"));

				String action = obj.getString("action");
				String packageName = obj.getString("packageName");
				String url = obj.getString("url");
				String downloadUrl = obj.getString("downloadUrl");
				String className = obj.getString("className");

				// Missing gid or deptId keys come back as 0 from getLongValue.
				long gid = obj.getLongValue("gid");
				long deptId = obj.getLongValue("deptId");
				String sessionId = obj.getString("sessionId");

				setGid(gid);
				setDeptId(deptId);
				setSessionId(sessionId);

				setAction(action);
				setClassName(className);
				setPackageName(packageName);
				// A missing url or downloadUrl is stored as an empty string, while a missing
				// action, className, packageName or sessionId stays null.
				setUrl(url == null?"":url);
				setDownloadUrl(downloadUrl == null?"":downloadUrl);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				LogUtils.logThrowable(e);
			}
		}
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getGid() {
		return gid;
	}

	public void setGid(long gid) {
		this.gid = gid;
	}

	public long getDeptId() {
		return deptId;
	}

	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}
	
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put("appId", appId);
		obj.put("appName", appName);
		obj.put("logoId", logoId);
		obj.put("appType", appType);
		return obj;
	}
	
	@Override
	public int compareTo(Object another) {
		AppInfo info = (AppInfo) another;
		if(order < info.order)
			return -1;
		else if(order > info.order)
			return 1;
		else
			return 0;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public static boolean isNetdiskOrClockApp(String appId) {
        return appId.startsWith("sysNetdisk") || appId.startsWith("sysClockAssistant");
    }
	
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	@Override
	public int hashCode() {
		if(appId != null)
			return appId.hashCode();
		switch (appType) {
		case 4:
			return sessionId == null ? 0 : sessionId.hashCode();
		case 5:
			// Folds the long into an int the way Long.hashCode does: deptId 0x100000002 gives
			// 0x100000002 ^ 0x1 = 0x100000003, which casts to 3.
			return (int) (deptId ^ (deptId >>> 32));
		case 6:
			return (int) (gid ^ (gid >>> 32));
		}
		return appType;
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof AppInfo))
			return false;
		AppInfo other = (AppInfo) o;
		// When this entry has an appId, only appIds are compared and type, session, department and
		// group are ignored.
		if(appId != null)
			return appId.equals(other.getAppId());
		else {
			if(other.getAppId() != null)
				return false;
			if(appType != other.getAppType())
				return false;
			// apps without an id are compared by session, department or group
			switch (appType) {
			case 4:
				return other.getSessionId().equals(getSessionId());
			case 5:
				return other.getDeptId() == getDeptId();
			case 6:
				return other.getGid() == getGid();
			}
			return false;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor read by read. muted goes as one byte,
		// and payload goes as its raw string next to its already-derived fields, so nothing is
		// decoded again on read.
		dest.writeString(appId);
		dest.writeString(appName);
		dest.writeString(logoId);
		dest.writeInt(appType);
		dest.writeInt(order);
		dest.writeByte((byte) (muted ? 1 : 0));
		dest.writeString(payload);
		dest.writeString(action);
		dest.writeString(packageName);
		dest.writeString(downloadUrl);
		dest.writeString(url);
		dest.writeString(className);
		dest.writeLong(gid);
		dest.writeLong(deptId);
		dest.writeString(sessionId);
	}
	
	public AppInfo(){}
	
	/**
	 * payload is assigned directly here, bypassing setPayload's decoding.
	 */
	protected AppInfo(Parcel in) {
		this.appId = in.readString();
		this.appName = in.readString();
		this.logoId = in.readString();
		this.appType = in.readInt();
		this.order = in.readInt();
		this.muted = in.readByte() != 0;
		this.payload = in.readString();
		this.action = in.readString();
		this.packageName = in.readString();
		this.downloadUrl = in.readString();
		this.url = in.readString();
		this.className = in.readString();
		this.gid = in.readLong();
		this.deptId = in.readLong();
		this.sessionId = in.readString();
	}
	
	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		public AppInfo createFromParcel(Parcel source) {
			return new AppInfo(source);
		}
		
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};
	
	public void copyFrom(AppInfo another) {
		// Does nothing unless both entries share a non-null appId, so an id-less entry is never
		// updated this way.
		if(appId == null || !appId.equals(another.appId))
			return;
		// Takes the other entry's display name rather than its raw appName, so a file assistant
		// copied under a US locale stores "File Transfer" as its name.
		setAppName(another.getDisplayName());
		setAppType(another.getAppType());
		setLogoId(another.getLogoId());
		setOrder(another.getOrder());
		setMuted(another.isMuted());
		setExtraData(another.getExtraData());
		setPinned(another.isPinned());
		setEnabled(another.isEnabled());
        setSystem(another.isAssistant());
        // Decodes the new payload so the launch fields follow it; an empty payload keeps the old
        // launch fields.
        setPayload(another.getPayload());
	}
}
