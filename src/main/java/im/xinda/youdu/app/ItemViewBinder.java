package im.xinda.youdu.app;

import android.content.Context;
import android.view.View;

import im.xinda.youdu.utils.ListItem;

/**
 * Handles a click on a touchable span (link, phone number, mail address) in a text view.
 */
public interface ItemViewBinder {
    void onSpanClick(Context context, View view, ListItem span);
}
