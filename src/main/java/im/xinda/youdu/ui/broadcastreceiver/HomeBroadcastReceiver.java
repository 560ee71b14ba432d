/*
 * Listens for the close-system-dialogs broadcast and reads its "reason" extra to tell a Home press
 * from a recent-apps press. It only logs which one occurred, and only in debug builds.
 */
package im.xinda.youdu.ui.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import im.xinda.youdu.lib.log.LogUtils;

public class HomeBroadcastReceiver extends BroadcastReceiver {
    String SYSTEM_REASON = "reason";
    String SYSTEM_HOME_KEY = "homekey";
    String SYSTEM_RECENT_APPS = "recentapps";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra(SYSTEM_REASON);
            // TextUtils.equals accepts a missing extra: a null reason matches neither key, so
            // nothing is logged.
            if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                // 表示按了home键,程序切到后台
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("home");
            } else if (TextUtils.equals(reason, SYSTEM_RECENT_APPS)) {
                // 表示长按home键,显示最近使用的程序列表
                if (LogUtils.isDebugBuild)
                    LogUtils.debug("home long");
            }
        }
    }
}
