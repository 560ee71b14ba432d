package im.xinda.youdu.ui.preview;

import android.util.Pair;

import im.xinda.youdu.utils.Callback;

/**
 * Callbacks for switching an app session's notices.
 */
public final class NoticeCallbacks {

    /** The result is not shown: the switch keeps the state the user gave it. */
    public static final Callback<Pair<Boolean, Boolean>> DEFAULT = result -> { };

    private NoticeCallbacks() {
    }
}
