package im.xinda.youdu.app;

/**
 * The call screens' hooks: an invitation to a call and the floating call window.
 */
public interface LoginHandler {
    void onConferenceJoin(String tip, long confId, boolean visible);

    /**
     * The call is hung up: the call notice and the ringtone are released.
     */
    void onLoginPrepare();

    void onFloatHide();

    void onFloatRefresh();
}
