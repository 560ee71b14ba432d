/*
 * Reads the running app's own package record from PackageManager to report its data directory,
 * version code, version name and package name. Each getter does its own lookup keyed by
 * context.getPackageName(). When that lookup throws NameNotFoundException, the getter logs an
 * error and returns a fixed fallback instead of failing.
 */
package im.xinda.youdu.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import im.xinda.youdu.lib.log.LogUtils;

public class AppPackageInfo {

	/**
	 * These fallbacks are public, non-final statics, so anything that assigns them changes what
	 * later failed lookups return.
	 */
	public static int defaultVersionCode = 1;
	public static String defaultVersionName = "";
	public static String defaultDataDir = "/data/data/im.xinda.youdu/";

	public static String getDataDir(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return pi.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.error("failed to get package data dir");
		}
		return defaultDataDir;
	}
	
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.error("failed to get package version code");
		}
		return defaultVersionCode;
	}
	
	public static String getVersionName(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.error("failed to get package version name");
		}
		return defaultVersionName;
	}

	public static String getPackageName(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.error("failed to get packageName");
		}
		// Unlike the other getters, this fallback is a literal rather than one of the static
		// default fields.
		return "im.xinda.youdu";
	}

}
