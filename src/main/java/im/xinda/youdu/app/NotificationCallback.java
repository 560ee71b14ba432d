package im.xinda.youdu.app;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.ImmediateEventInfo;

/**
 * The chat handler: the models report new messages, notices and read sessions to the notifier.
 */
public interface NotificationCallback {
    void onImmediateEvent(ImmediateEventInfo info);

    void onNotice(AppNotice notice, String tip);

    void onMessage(MessageInfo info);

    /**
     * The session was read: its notification goes away.
     */
    void onText(String sessionId);

    void onStart();

    /**
     * The notifications are rebuilt from the current state.
     */
    void onStop();

    /**
     * The id of the session that is open on screen, so that it gets no notification.
     */
    String getSummary();
}
