package im.xinda.youdu.model;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;

/**
 * Puts a saved server setting ("youdu_server://...") on the clipboard, so it can be pasted into
 * another device's server screen.
 */
public final class ServerUriPublisher {

    private ServerUriPublisher() {
    }

    public static void publish(final String uri) {
        TaskExecutors.getMainExecutor().post(new Task() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) AppRuntime.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("server", uri));
                }
            }
        });
    }
}
