package im.xinda.youdu.ui.preview;

/**
 * The unread count the launcher badge shows.
 */
public final class NotifyCounter {

    /** A count that replaces the counted unread messages; -1 while none is set. */
    public static int overrideCount = -1;

    private NotifyCounter() {
    }
}
