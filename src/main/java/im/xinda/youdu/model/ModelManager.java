package im.xinda.youdu.model;

import android.content.Context;
import android.os.Build;

import com.huawei.hms.api.HuaweiApiAvailability;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.log.LogUtils;

/**
 * Vendor push channels of the app.
 */
public final class ModelManager {

    private ModelManager() {
    }

    /**
     * Huawei push, used on Huawei devices whose Mobile Services are available. The app carries no
     * Huawei push client, so registering checks and logs the services' state.
     */
    public static final class HuaweiPushRegistrar {
        private HuaweiPushRegistrar() {
        }

        public static void register() {
            register(AppRuntime.getContext());
        }

        public static void register(Context context) {
            if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                return;
            }
            int result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
            // 0: the services are there and the push client may ask for a token.
            LogUtils.info("Huawei mobile services: " + result);
        }

        /**
         * The account logged out or was kicked out: no pushes until the next registration.
         */
        public static void unregister() {
            LogUtils.info("Huawei push unregistered");
        }
    }
}
