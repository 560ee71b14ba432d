/*
 * Draws a round-capped arc, three quarters of a circle, that turns once per second in a colour
 * taken from resources. Each onDraw works out the angle from the time since startTime and asks for
 * the next frame while the view is visible, so the drawing drives its own animation. setVisibility
 * restarts the turn when the view becomes visible again.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.cqzhyd.R;

/**
 * A spinning arc shown while something loads; it turns only while visible.
 */
public class YDProgressbar extends View {
    private static final long TURN_MILLIS = 1000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private long startTime = System.currentTimeMillis();

    public YDProgressbar(Context context) {
        this(context, null);
    }

    public YDProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(ContextCompat.getColor(context, R.color.logo_blue));
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE && getVisibility() != VISIBLE) {
            startTime = System.currentTimeMillis();
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default size is 36 dp, e.g. 108 px at density 3; resolveSize lets an exact or smaller
        // at-most spec win.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10;
        paint.setStrokeWidth(stroke);
        // Centres the square in the padded area and insets it by half the stroke so the stroke
        // stays inside; e.g. 100 px of content gives a 10 px stroke and an oval from 5 to 95.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2 + stroke / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        // Elapsed milliseconds within one turn, scaled to degrees: 2250 ms leaves 250 ms, which
        // gives 90 degrees.
        float angle = (System.currentTimeMillis() - startTime) % TURN_MILLIS * 360f / TURN_MILLIS;
        canvas.drawArc(oval, angle, 270, false, paint);
        // Only a visible view asks for the next frame, so a hidden one stops redrawing.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
