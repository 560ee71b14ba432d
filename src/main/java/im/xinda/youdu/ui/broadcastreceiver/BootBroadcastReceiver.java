/*
 * Starts YouduService and asks KeepAliveService to reconnect if needed, on every broadcast it
 * receives whatever the action. An input-method change is also recorded twice, in the static
 * ChatActivity.inputMethodChanged flag and in KeyboardPrefs.
 */
package im.xinda.youdu.ui.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.xinda.youdu.map.KeyboardPrefs;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.service.KeepAliveService;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.ui.activities.ChatActivity;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.info("action : " + intent.getAction());
        Intent i = new Intent(context, YouduService.class);
        context.startService(i);
        KeepAliveService.reconnectIfNeeded();
        // Only this action sets the flag; boot and any other action just restart the service.
        if (Intent.ACTION_INPUT_METHOD_CHANGED.equals(intent.getAction())) {
            ChatActivity.inputMethodChanged = true;
            KeyboardPrefs.saveInputMethodChanged(true);
        }
    }
}
