package im.xinda.youdu.ui.chatview;

import android.view.View;

import im.xinda.youdu.lib.task.Task;

final class PermissionHelper$1 extends Task {
    View view;

    @Override
    public void run() {
        // The view is dismissed only if at least 1500 ms have passed since lastShownTime, so a
        // view shown again in the meantime stays up.
        if(System.currentTimeMillis() - PermissionHelper.lastShownTime >= 1500) {
            PermissionHelper.dismissView(view);
        }
    }
}
