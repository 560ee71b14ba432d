/*
 * Attaches a GestureTouchListener to a view, or clears its touch listener when callback is null; a
 * null view is ignored.
 */
package im.xinda.youdu.utils;

import android.view.View;

public class TouchBinder {

    public static void bindTouchCallback(View view, TouchCallback callback) {
        if (view != null) {
            view.setOnTouchListener(callback == null ? null : new GestureTouchListener(callback));
        }
    }

    /**
     * Receives the gestures that GestureTouchListener recognises.
     */
    public interface TouchCallback {
        void onDoubleClick(View view);
        void onClick(View view);
        void onPressStateChanged(View view, boolean requireSelection);
        // bit 1: long press supported, bit 2: double click supported
        int getCapabilities();
    }

}
