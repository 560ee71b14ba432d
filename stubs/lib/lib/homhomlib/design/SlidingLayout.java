/*
 * Stand-in for homhomlib's SlidingLayout (lib.homhomlib.design is not served).
 * A FrameLayout whose first child is the background view and whose last child slides: pulling the
 * last child down while it can't scroll up moves it by half the finger's travel, reveals the
 * background, and tells the listener the offset; on release it returns to its place.
 */
package lib.homhomlib.design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingLayout extends FrameLayout {

    public static final int STATE_IDLE = 1;
    public static final int STATE_SLIDING = 2;

    public interface SlidingListener {
        void onSlidingOffset(View view, float delta);

        void onSlidingStateChange(View view, int state);

        void onSlidingChangePointer(View view, int pointerId);
    }

    private SlidingListener slidingListener;
    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;

    public SlidingLayout(Context context) {
        this(context, null);
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Layout attributes only reach FrameLayout here, while the library also reads its own, such as
     * the background view and sliding mode.
     */
    public SlidingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSlidingListener(SlidingListener listener) {
        this.slidingListener = listener;
    }

    /** The first child, shown behind the sliding view. */
    public View getBackgroundView() {
        return getChildAt(0);
    }

    private View getTargetView() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = getTargetView();
        if (target == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward pull at the top starts a slide here, while the library can also
                // slide from the bottom edge.
                if (ev.getY() - downY > touchSlop && !target.canScrollVertically(-1)) {
                    dragging = true;
                    lastY = ev.getY();
                    notifyState(target, STATE_SLIDING);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View target = getTargetView();
        if (target == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (slidingListener != null) {
                    slidingListener.onSlidingChangePointer(target, ev.getPointerId(ev.getActionIndex()));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float offset = Math.max(0f, target.getTranslationY() + (ev.getY() - lastY) / 2f);
                lastY = ev.getY();
                target.setTranslationY(offset);
                if (slidingListener != null) {
                    slidingListener.onSlidingOffset(target, offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The view jumps straight back here, where the library animates its return.
                target.setTranslationY(0f);
                if (slidingListener != null) {
                    slidingListener.onSlidingOffset(target, 0f);
                }
                notifyState(target, STATE_IDLE);
                return true;
            default:
                return true;
        }
    }

    private void notifyState(View target, int state) {
        if (slidingListener != null) {
            slidingListener.onSlidingStateChange(target, state);
        }
    }
}
