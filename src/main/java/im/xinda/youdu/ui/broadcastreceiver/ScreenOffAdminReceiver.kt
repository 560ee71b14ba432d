/*
 * A device-admin receiver whose enable and disable callbacks are both left empty.
 */
package im.xinda.youdu.ui.broadcastreceiver

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

class ScreenOffAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {}
    override fun onDisabled(context: Context, intent: Intent) {}
}
