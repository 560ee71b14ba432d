/*
 * Draws an on/off switch from two fields: opened is the logical state, fraction the drawn position
 * of the thumb and the mix of the track colour. setOpened sets both at once. toggle sets opened
 * and then animates fraction from its current value. performClick calls toggle with the opposite
 * state. onMeasure asks for 51x31 dp plus padding, and onDraw fits the track to that shape within
 * whatever size it gets.
 */
package im.xinda.youdu.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.cqzhyd.R;

/**
 * An on/off switch: a rounded track with a round thumb. A click flips the state (animated) before
 * the click listener runs, so the listener reads the new state.
 */
public class SwitchView extends View {
    private static final long ANIMATION_DURATION = 200L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Track colour when fully on, from the app's blue; offColor is a light grey, and onDraw blends
     * between them.
     */
    private final int onColor;
    private final int offColor;
    private boolean opened;
    /**
     * 0 is fully off, 1 fully on; follows opened, through the animation when toggled.
     */
    private float fraction;
    /**
     * The running animation, if any; kept so setOpened and toggle can cancel it before changing
     * fraction.
     */
    private ValueAnimator animator;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onColor = ContextCompat.getColor(context, R.color.logo_blue);
        offColor = Color.rgb(0xdd, 0xdd, 0xdd);
        setClickable(true);
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Sets the state at once, without animation.
     */
    public void setOpened(boolean opened) {
        if (animator != null) {
            // Cancelling first stops the old animation from overwriting fraction after the jump.
            animator.cancel();
        }
        this.opened = opened;
        fraction = opened ? 1f : 0f;
        invalidate();
    }

    /**
     * Moves to the given state with an animation.
     */
    public void toggle(boolean opened) {
        if (animator != null) {
            animator.cancel();
        }
        this.opened = opened;
        // Starts from the current fraction, so reversing mid-animation runs back from where the
        // thumb is, e.g. 0.4 -> 0.
        animator = ValueAnimator.ofFloat(fraction, opened ? 1f : 0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    public boolean performClick() {
        toggle(!opened);
        // Returns what the superclass reports for the click.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize takes the wanted size unless the parent limits it; at density 2 the width
        // wanted is 102 px plus padding.
        int width = resolveSize((int) (51 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (31 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingRight() - left;
        float height = getHeight() - getPaddingBottom() - top;
        // The track keeps a 51:31 shape centred in the available space.
        float trackHeight = Math.min(height, width * 31f / 51f);
        // 200x62 px available gives track height min(62, 121.6) = 62, width 102, and a left shift
        // of (200 - 102) / 2 = 49.
        float trackWidth = trackHeight * 51f / 31f;
        left += (width - trackWidth) / 2;
        top += (height - trackHeight) / 2;
        float radius = trackHeight / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(offColor, onColor, fraction));
        if (!isEnabled()) {
            // Half alpha dims a disabled track; the setColor calls that follow reset alpha, so the
            // white thumb stays opaque and the dimming is reapplied each draw.
            paint.setAlpha(128);
        }
        rect.set(left, top, left + trackWidth, top + trackHeight);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // The thumb is 6% smaller than the track's round end; track height 62 gives inset 3.72 and
        // thumb radius 27.28.
        float inset = trackHeight * 0.06f;
        float thumbRadius = radius - inset;
        // The thumb centre travels trackWidth - trackHeight, from one round end of the track at 0
        // to the other at 1.
        float cx = left + radius + (trackWidth - trackHeight) * fraction;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
    }

    /**
     * Linear blend per channel, truncated, always fully opaque; grey 221 to 0 at 0.5 gives 110.
     */
    private static int blend(int from, int to, float f) {
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.rgb(r, g, b);
    }
}
