/*
 * Stand-in for AMap's location SDK (served, but its native part runs on Android devices only).
 * A plain location device: the position comes from the setting amap.location, a system property
 * of the form "latitude,longitude[,address]" (e.g. "39.9087,116.3975,Tiananmen, Beijing").
 * startLocation() reports it on the main thread, then again every interval until stopped, or
 * once for a once-location option; with no valid setting it reports error code 13 instead.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    public static final String LOCATION_SETTING = "amap.location";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocation lastKnownLocation;
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocation location = readDevice();
            if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                lastKnownLocation = location;
            }
            if (option.isOnceLocation()) {
                started = false;
            } else {
                handler.postDelayed(this, option.getInterval());
            }
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    started = true;
                    report.run();
                }
            }
        });
    }

    public void stopLocation() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                started = false;
                handler.removeCallbacks(report);
            }
        });
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The last good fix this client reported, or null. */
    public AMapLocation getLastKnownLocation() {
        return lastKnownLocation;
    }

    private static AMapLocation readDevice() {
        AMapLocation location = new AMapLocation("lbs");
        location.setTime(System.currentTimeMillis());
        String setting = System.getProperty(LOCATION_SETTING);
        String[] parts = setting == null ? new String[0] : setting.split(",", 3);
        try {
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
        } catch (RuntimeException e) {
            location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
            location.setErrorInfo("no position set in " + LOCATION_SETTING);
            return location;
        }
        location.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
        location.setAddress(parts.length > 2 ? parts[2].trim() : "");
        return location;
    }
}
