/*
 * A WebView that also feeds each dispatched touch event to a gesture detector. It reports long
 * presses through the LongPressListener registered with setListener, while every event still
 * continues to normal WebView handling.
 */
package im.xinda.youdu.ui.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class YDWebView extends WebView {
    Context context;

    public interface LongPressListener {
        public void onLongPress2();
    }

    private LongPressListener listener;


    public void setListener(LongPressListener listener) {
        this.listener = listener;
    }

    public YDWebView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        this.context = context;
    }

    public YDWebView(Context context) {
        this(context, null);
    }

    /**
     * Built during field initialization, so it exists before the first touch can be dispatched.
     */
    final GestureDetector gestureDetector = new GestureDetector(
        new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent event) {
                listener.onLongPress2();
            }
        });

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector's return value is ignored, so it only observes and never stops the page
        // from getting the event.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }


}
