/*
 * Turns raw touch events into click, double click and long press callbacks, gated by the
 * callback's capability bits. ACTION_DOWN starts a press and schedules a 500 ms long-press check.
 * A second pointer, or a move beyond 10 px, marks the gesture as no longer a clean tap. ACTION_UP
 * then chooses between double click, long press and click; with double click enabled, a single
 * click is delayed 500 ms so a second tap can cancel it. onTouch always returns false, so the
 * view's own touch handling still runs.
 */
package im.xinda.youdu.utils;

import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements android.view.View.OnTouchListener {

    private static final int TOUCH_DOWN_FIRED = 0;
    private static final int TOUCH_DOWN_PRESS_CHANGED = 1;
    private static final int TOUCH_DOWN_DRAGGED = 2;
    TouchBinder.TouchCallback callback;
    private PointF downPoint;
    private View pressedView;
    private boolean longPressFired;
    /**
     * Holds 0 while the press is still a clean tap, 1 after a second finger, and 2 after a drag.
     */
    private int touchState;
    private Handler handler;
    private long downTime;
    private long upTime;
    private long lastClickTime;
    /**
     * Counts downs since the last reset; an even value at ACTION_UP means this is the second tap.
     */
    private int clickCount;
    private Runnable longPressRunnable;

    public GestureTouchListener(TouchBinder.TouchCallback callback) {
        this.downPoint = new PointF();
        // The no-argument Handler binds to the constructing thread's looper, so the listener must
        // be created on a looper thread such as the UI thread.
        this.handler = new Handler();
        this.longPressRunnable = new Runnable() {
            public void run() {
                if (!GestureTouchListener.this.longPressFired && GestureTouchListener.this.touchState == TOUCH_DOWN_FIRED) {
                    GestureTouchListener.this.triggerLongPress();
                }
            }
        };
        this.callback = callback;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                this.touchState = TOUCH_DOWN_PRESS_CHANGED;
                break;
            case MotionEvent.ACTION_DOWN:
                this.longPressFired = false;
                this.touchState = TOUCH_DOWN_FIRED;
                this.pressedView = view;
                this.downTime = System.currentTimeMillis();
                this.downPoint.set(event.getX(), event.getY());
                if (supportsLongPress()) {
                    this.handler.postDelayed(this.longPressRunnable, 500);
                }
                this.clickCount++;
                break;
            case MotionEvent.ACTION_UP:
                this.handler.removeCallbacks(this.longPressRunnable);
                if (this.touchState == TOUCH_DOWN_FIRED && event.getPointerCount() == 1) {
                    this.upTime = System.currentTimeMillis();
                    // Example: the first up at time t posts the delayed click. A second up at t +
                    // 350 finds clickCount at 2 and 350 < 500, so every pending callback, that
                    // click included, is removed and onDoubleClick fires.
                    if (this.clickCount % 2 != 1 && supportsDoubleClick()) {
                        if (this.clickCount % 2 == 0) {
                            if (this.upTime - this.lastClickTime < 500) {
                                this.handler.removeCallbacksAndMessages(null);
                                this.callback.onDoubleClick(view);
                            }
                            this.lastClickTime = 0;
                        }
                    } else if (supportsLongPress() && this.upTime - this.downTime > 500) {
                        this.clickCount = 0;
                        if (!this.longPressFired) {
                            triggerLongPress();
                        }
                        this.callback.onPressStateChanged(view, true);
                    } else if (supportsDoubleClick()) {
                        // wait whether a second click follows
                        this.lastClickTime = this.upTime;
                        this.handler.postDelayed(new Runnable() {
                            public void run() {
                                GestureTouchListener.this.clickCount = 0;
                                GestureTouchListener.this.callback.onClick(view);
                            }
                        }, 500);
                    } else {
                        this.clickCount = 0;
                        this.callback.onClick(view);
                    }
                } else {
                    this.clickCount = 0;
                }
                this.pressedView = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement is measured as |dx| + |dy| from the down point.
                if (this.touchState == TOUCH_DOWN_FIRED && Math.abs(event.getX() - this.downPoint.x) + Math.abs(event.getY() - this.downPoint.y) > 10.0f) {
                    this.touchState = TOUCH_DOWN_DRAGGED;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the pending long press and the tap count, but a delayed click that
                // is already posted still runs.
                this.handler.removeCallbacks(this.longPressRunnable);
                this.clickCount = 0;
                break;
            default:
                break;
        }
        return false;
    }

    private void triggerLongPress() {
        AppUtils.vibrate(80);
        this.callback.onPressStateChanged(this.pressedView, false);
        this.longPressFired = true;
    }

    private boolean supportsDoubleClick() {
        return (this.callback.getCapabilities() & 2) > 0;
    }

    private boolean supportsLongPress() {
        return (this.callback.getCapabilities() & 1) > 0;
    }
}
