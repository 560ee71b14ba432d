package im.xinda.youdu.ui.chatview;

/**
 * A permission request waiting for the handler's decision: proceed asks the system, cancel drops it.
 */
public interface PermissionRequest {

    void proceed();

    void cancel();
}
