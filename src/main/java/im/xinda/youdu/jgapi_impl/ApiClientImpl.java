/*
 * Answers ApiClient's device and client questions from Android. The device id and version name
 * come from the app context held by AppRuntime, and the OS version comes from Build.
 */
package im.xinda.youdu.jgapi_impl;

import android.os.Build;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.lib.utils.AppPackageInfo;
import im.xinda.youdu.lib.utils.DeviceInfo;

/**
 * Describes this device and client to the native side and in reports.
 */
public class ApiClientImpl extends ApiClient {
    public static final int DEVICE_TYPE_ANDROID = 2;

    @Override
    public String DeviceId() {
        // AppRuntime.instance must already hold a context before the first call.
        return DeviceInfo.getDeviceId(AppRuntime.instance.getContext());
    }

    @Override
    public int DeviceType() {
        return DEVICE_TYPE_ANDROID;
    }

    @Override
    public String OsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String Version() {
        return AppPackageInfo.getVersionName(AppRuntime.instance.getContext());
    }
}
