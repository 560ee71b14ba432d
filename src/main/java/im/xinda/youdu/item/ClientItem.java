/*
 * Describes one logged-in client device: its type code from the constants below, login state and
 * time, device id, version and whether it is the device in hand. compareTo lists clients newest
 * login first.
 */
package im.xinda.youdu.item;

import java.io.Serializable;

public class ClientItem implements Serializable, Comparable{
	
	public static final int TYPE_PC = 0;
	public static final int TYPE_IPHONE = 1;
	public static final int TYPE_IPAD = 2;
	public static final int TYPE_ANDROIDPHONE = 3;
	public static final int TYPE_ANDROIDPAD = 4;
	public static final int TYPE_MAC = 5;
	public static final int TYPE_WEB = 6;
	public static final int TYPE_WECHAT = 7;
	public static final int TYPE_RTX =8;
	public static final int HUAWEI = 9;
	public static final int XIAOMI = 10;
	public static final int MEIZU = 11;
	private int clientType;
	private int loginState;
	private long loginTime;
	private String deviceId;
	private String version;
	private boolean currentDevice;
	/**
	 * The getter and setter spelled ClienType read and write clientType.
	 */
	public int getClienType() {
		return clientType;
	}
	public void setClienType(int clientType) {
		this.clientType = clientType;
	}
	public int getLoginState() {
		return loginState;
	}
	public void setLoginState(int loginState) {
		this.loginState = loginState;
	}
	public long getLoginTime() {
		return loginTime;
	}
	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public boolean isCurrentDevice() {
		return currentDevice;
	}
	public void setCurrentDevice(boolean currentDevice) {
		this.currentDevice = currentDevice;
	}
	@Override
	public int compareTo(Object another) {
		ClientItem item = (ClientItem) another;
		if(loginTime < item.getLoginTime())
			return 1;
		else if(loginTime > item.getLoginTime())
			return -1;
		else {
			if(clientType < item.clientType)
				return -1;
			else if(clientType > item.clientType)
				return 1;
			else
				return 0;
		}
	}
}
