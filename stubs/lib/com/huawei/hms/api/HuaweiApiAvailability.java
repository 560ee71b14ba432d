/*
 * Stand-in for Huawei Mobile Services' HuaweiApiAvailability (com.huawei.hms is not served).
 * No HMS exists on this host, so every check answers that the services are missing.
 */
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {

    public static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
