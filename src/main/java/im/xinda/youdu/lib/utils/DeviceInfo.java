/*
 * Supplies device identity and hardware facts. Two identifiers persist in PreferenceStore: a
 * random UUID created once under the first_uuid key, and a device ID under deviceId. The device ID
 * comes from the telephony service when READ_PHONE_STATE is granted, otherwise it is generated
 * randomly, and it is then stored so later calls return it. The other methods read Build.MODEL,
 * data-partition size and total RAM, with sizes rounded up to whole gigabytes.
 */
package im.xinda.youdu.lib.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import im.xinda.youdu.utils.PreferenceStore;

import java.util.UUID;

public class DeviceInfo {

	public static String getFirstUuid(Context context){
		String firstUuid = PreferenceStore.getInstance(context).getString("first_uuid");
		if(StringUtils.isEmpty(firstUuid)){
			// Double-checked creation: the unlocked read avoids locking once a value exists, and
			// the re-read inside the lock stops two threads from each storing a different UUID.
			synchronized (DeviceInfo.class) {
				firstUuid = PreferenceStore.getInstance(context).getString("first_uuid");
				if(StringUtils.isEmpty(firstUuid)){
					firstUuid = UUID.randomUUID().toString();
					PreferenceStore.getInstance(context).putString("first_uuid", firstUuid);
				}
			}
		}
		return firstUuid;
	}

	@SuppressLint("HardwareIds")
	public static synchronized String getDeviceId(Context context) {
		// A stored value wins, so a new ID is derived only while none is stored; the static
		// synchronized method shares the DeviceInfo.class lock with getFirstUuid.
		String deviceId = getStoredDeviceId(context);
		if(!StringUtils.isEmpty(deviceId)) {
			return deviceId;
		}
		String tmDevice = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null && (ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) ) {
				tmDevice = tm.getDeviceId();
		}
		// missing, all-zero or placeholder IDs are replaced by a random UUID
		if (tmDevice == null || tmDevice.matches("0+")) {
			tmDevice = UUID.randomUUID().toString();
		}

		// This one specific value is also treated as unusable and replaced by a random UUID.
		if("004999010640000".equals(tmDevice)) {
			tmDevice = UUID.randomUUID().toString();
		}
		PreferenceStore.getInstance(context).putString("deviceId", tmDevice);
		return tmDevice;
	}


	public static String getStoredDeviceId(Context context){
		return PreferenceStore.getInstance(context).getString("deviceId");
	}

	/**
	 * Case-sensitive substring test: with model "Pixel 3 XL", passing "Pixel" or "3 X" returns
	 * true. A null array, or no match, returns false.
	 */
	public static boolean modelContains(String... models) {
		String ownModel = getModel();
		if(models != null && ownModel != null) {
			for(String model : models) {
				if(ownModel.indexOf(model) != -1) {
					return true;
				}
			}
		}

		return false;
	}

	public static String getModel() {
		String model = Build.MODEL;
		if(StringUtils.isEmpty(model)) {
			return "";
		}
		return model.trim();
	}

	public static String getTotalDiskSize(Context context) {
		String path = Environment.getDataDirectory().getPath();
		StatFs sf = new StatFs(path);
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();
		// Total bytes is block count times block size, e.g. 1,000,000 blocks of 4096 bytes is
		// about 3.81 GiB, which Math.ceil reports as "4GB".
		double total = blockCount * blockSize * 1.0;
		double gb = 1024 * 1024 * 1024 * 1.0;
		return (int)Math.ceil(total / gb) + "GB";
	}

	public static String getTotalMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		// totalMem in bytes is divided by 1 GiB and rounded up, so 3.5 GiB reports "4GB".
		return (int)Math.ceil(mi.totalMem * 1.0 / (1024 * 1024 * 1024)) + "GB";
	}
}
