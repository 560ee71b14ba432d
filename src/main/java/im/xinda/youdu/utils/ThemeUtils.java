package im.xinda.youdu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;

/**
 * The device's network state, and the theme of a screen. Network types: 0 none, 1 mobile, 2
 * Wi-Fi (or another connection).
 */
public class ThemeUtils {
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;

    private static final ThemeUtils instance = new ThemeUtils();
    private Boolean lastAvailable;

    public static ThemeUtils getInstance() {
        return instance;
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_MOBILE : NETWORK_WIFI;
    }

    /**
     * The theme resource the app's screens use.
     */
    public static int getThemeStyle(Context context) {
        return context.getApplicationInfo().theme;
    }

    public int getNetworkType() {
        return getNetworkType(AppRuntime.getContext());
    }

    /**
     * Posts "kNetworkChangedNotification" with whether the network is usable, when that differs
     * from the last state seen (the first call always posts).
     */
    public synchronized void refreshNetworkState() {
        boolean available = getNetworkType() != NETWORK_NONE;
        logNetworkState();
        if (lastAvailable == null || lastAvailable != available) {
            lastAvailable = available;
            NotificationDispatcher.post("kNetworkChangedNotification", available);
        }
    }

    public void logNetworkState() {
        LogUtils.info("network type: " + getNetworkType());
    }
}
