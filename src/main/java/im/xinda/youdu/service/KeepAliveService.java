/*
 * Handles a wakeful intent by clearing the wake-up cache and then, on the main task executor,
 * asking the API manager for a keep-alive step when the account is authenticated and the connect
 * state equals 3. reconnectIfNeeded is static, so other callers can run the same check without
 * going through the service.
 */
package im.xinda.youdu.service;

import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import im.xinda.youdu.cache.WakeupCache;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.utils.ThemeUtils;

public class KeepAliveService extends WakefulIntentService {

	public KeepAliveService() {
		super("KeepAliveService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
        // The cache is cleared first, on the service's worker thread; the reconnect check itself
        // is only queued and runs later on the main executor.
        WakeupCache.getInstance().clearData();
		reconnectIfNeeded();
	}

	public static void reconnectIfNeeded() {
        TaskExecutors.getMainExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (LogUtils.isDebugBuild) {
                    LogUtils.debug("start to relogin if needed");
                }
                ApiManager apiManager = ApiManager.getInstance();
                // With no authenticated last account there is nothing to keep alive, so nothing is
                // logged or triggered.
                if (!apiManager.getLastAccountInfo().IsAuthed()) {
                    return;
                }
                int state = apiManager.getConnectState();
                LogUtils.info("connect state:" + state);
                // Only this exact state value leads to onReceiveKeepAliveAlarm; any other state is
                // just logged, followed by the network state log.
                if (state == 3) {
                    ApiManager.getInstance().onReceiveKeepAliveAlarm();
                }
                LogUtils.info("网络状态：");
                ThemeUtils.getInstance().logNetworkState();
            }
        });
	}
}
