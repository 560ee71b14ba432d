/*
 * Covers its area with a colored mask that has a circular hole. The hole's radius is
 * wrapperPercent of half the view's diagonal, less the ring width on each side. The nested
 * PercentAnimator runs as a Task off the main thread, stepping wrapperPercent toward target and
 * posting invalidate to the main executor. It then reports onFinish there. Setting GONE while
 * animating stops the animator instead of hiding the view.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;

public class CircleWrapper extends View {

    private int wrapperPercent;
    private int wrapperColor = Color.argb(179, 0, 0, 0);
    Paint paint = new Paint();
    private PercentAnimator animator;
    private int ringWidth = AppUtils.dp2px(YouduApp.getContext(), 5.0F);
    private boolean animating = false;

    public class PercentAnimator extends Task {

        int target;
        Callback<Boolean> onFinish;
        int current;

        boolean running;

        CircleWrapper wrapper;

        public void stop() {
            running = false;
        }

        @Override
        public void run() {
            // Loops while running is set or current is still below target, so stop() only ends the
            // loop once the target has been reached.
            while (running || current < target) {
                if (target != current) {
                    // Each step moves a seventh of the way to target but at least 2, capped at
                    // target: from 0 toward 100 the first step gives max(14, 2) = 14, the next (84
                    // + 100) / 7 = 26.
                    wrapper.wrapperPercent = Math.min(target, Math.max((6*current+target)/7, current+2));
                    current = wrapper.wrapperPercent;
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() {
                            wrapper.invalidate();
                        }
                    });
                }
                try {
                    Thread.sleep(40);
                }catch (Exception ex) {
                    // An interrupted sleep ends the loop early, but onFinish below still fires.
                    break;
                }
            }
            if (onFinish != null) {
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() {
                        onFinish.onResult(true);
                    }
                });
            }
        }
    }

    public CircleWrapper(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleWrapper(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWrapperColor(int c) {
        wrapperColor = c;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Diagonal minus two ring widths: a 300x400 view with a 15 px ring gives 500 - 30 = 470,
        // so wrapperPercent 50 yields an inner radius of 470 / 2 * 50 / 100 = 117.5.
        float diameter = (float) Math.sqrt(w*w+h*h) - ringWidth*2;

        float innerRadius = diameter / 2.0F * wrapperPercent / 100.0F;

        paint.setColor(wrapperColor);
        paint.setAntiAlias(true);
        // The mask is requested from ImageUtils on every draw with the current size, radius and
        // color, so color and percent changes show on the next invalidate.
        canvas.drawBitmap(ImageUtils.createBubbleMask(w, h, innerRadius, 0, wrapperColor), 0, 0, paint);
    }

    @Override
    public void setVisibility(int visibility) {
        // While animating, GONE stops and drops the animator and returns without changing the
        // visibility.
        if (visibility == GONE && animating) {
            animating = false;
            if (animator != null) {
                animator.stop();
                animator = null;
            }
            return;
        }

        super.setVisibility(visibility);
    }
}
