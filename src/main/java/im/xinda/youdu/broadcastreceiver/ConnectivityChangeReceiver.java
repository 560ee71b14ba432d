package im.xinda.youdu.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import im.xinda.youdu.utils.ThemeUtils;

/**
 * Re-reads the network state when connectivity changes; ThemeUtils then posts
 * kNetworkChangedNotification if the network became usable or unusable.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static ConnectivityChangeReceiver registered;

    /**
     * Registers once per process, on the application context.
     */
    public static synchronized void register(Context context) {
        if (registered != null) {
            return;
        }
        registered = new ConnectivityChangeReceiver();
        context.getApplicationContext().registerReceiver(registered, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ThemeUtils.getInstance().refreshNetworkState();
        }
    }
}
