package im.xinda.youdu.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.xinda.youdu.service.KeepAliveService;
import im.xinda.youdu.service.YouduService;

/**
 * The keep-alive alarm YouduService sets: it runs the reconnect check and, since newer systems
 * fire an exact alarm only once, sets the next one.
 */
public class KeepAliveAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, KeepAliveService.class));
        YouduService.scheduleAlarm(context, false);
    }
}
