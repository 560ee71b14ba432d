/*
 * Sticky Android service that, when created, schedules a wake-up alarm aimed at
 * KeepAliveAlarmReceiver and sets a static flag while it is alive. scheduleAlarm picks the alarm
 * call by SDK level: an exact alarm allowed while idle 10 minutes ahead on Android M and up, an
 * exact alarm 5 minutes ahead on KitKat and up, and a repeating 3 minute alarm below KitKat.
 */
package im.xinda.youdu.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import im.xinda.youdu.broadcastreceiver.KeepAliveAlarmReceiver;
import im.xinda.youdu.lib.log.LogUtils;

public class YouduService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy; it is a static field with no locking, so it only
     * gives a rough view of whether the service is alive.
     */
    public static boolean running = false;

    public YouduService() {
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onCreate again and schedules the alarm again.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.info("youdu service is created");
        scheduleAlarm(this, true);
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    public static void scheduleAlarm(final Context context, final boolean removeAlarms) {
        // Below KitKat the call only goes ahead when removeAlarms is true; on newer versions the
        // flag does not change anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !removeAlarms) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }

        // A fixed request code of 0 and the same intent give the same PendingIntent on each call,
        // so a new alarm replaces the one set before instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, KeepAliveAlarmReceiver.class), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (LogUtils.isDebugBuild) {
                LogUtils.debug("setExactAndAllowWhileIdle");
            }
            // setExactAndAllowWhileIdle and setExact each fire once; the repeating alarm below
            // KitKat is the only branch that keeps firing without another call.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10 * 60 * 1000, sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (LogUtils.isDebugBuild) {
                LogUtils.debug("setExact");
            }
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 60 * 1000, sender);
        } else {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3 * 60 * 1000, 3 * 60 * 1000,
                    sender);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs in the started state.
        return null;
    }

}
