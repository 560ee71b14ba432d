package im.xinda.youdu.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager

/**
 * Follows the screen going on and off while a screen that cares (the login screen) is shown.
 */
class ScreenBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> ScreenStatus.screenOn = true
            Intent.ACTION_SCREEN_OFF -> ScreenStatus.screenOn = false
        }
    }

    /**
     * The last screen state the receiver saw; before the first broadcast it asks the system.
     */
    object ScreenStatus {
        @Volatile
        internal var screenOn: Boolean? = null

        @JvmStatic
        fun isScreenOn(): Boolean {
            screenOn?.let { return it }
            val context = im.xinda.youdu.app.AppRuntime.getContext()
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
            return power?.isInteractive ?: true
        }
    }

    companion object {
        /**
         * The caller unregisters the returned receiver when it goes away.
         */
        fun register(context: Context): ScreenBroadcastReceiver {
            val receiver = ScreenBroadcastReceiver()
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            context.registerReceiver(receiver, filter)
            return receiver
        }
    }
}
