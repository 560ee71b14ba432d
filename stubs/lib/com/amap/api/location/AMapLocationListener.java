/*
 * Stand-in for AMap's location SDK (served, but its native part runs on Android devices only):
 * receives each fix, or each failure, that AMapLocationClient reports.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
