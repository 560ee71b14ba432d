/*
 * Draws the pull-to-refresh drop: a circle whose stretch, set through setDelay, grows a tapering
 * tail downward. setDelay clamps the stretch and redraws. On the call that first reaches the
 * maximum, it hands off to the load listener once and clears it, so a new listener must be set
 * before another load can fire. onMeasure reserves room for the circle plus the full stretch.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import im.xinda.youdu.cqzhyd.R;

/**
 * The pull-to-refresh drop: a circle whose lower part stretches into a tail as the header is
 * pulled (setDelay). When the stretch reaches maxBezierLength the load listener is told once.
 */
public class LoadPreView extends View {

    public interface LoadListener {
        void onLoad();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float radius;
    private final float maxBezierLength;
    private float delay;
    private LoadListener loadListener;

    public LoadPreView(Context context) {
        this(context, null);
    }

    public LoadPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.logo_blue));
        radius = dp(context, 10);
        // The refresh header stretches the drop by up to 1.5 times 32 dp.
        maxBezierLength = Math.round(dp(context, 32)) * 1.5f;
    }

    private static float dp(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public float getMaxBezierLength() {
        return maxBezierLength;
    }

    public void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    /**
     * The stretch in pixels, clamped to 0..maxBezierLength.
     */
    public void setDelay(float delay) {
        float d = Math.max(0f, Math.min(delay, maxBezierLength));
        // reached is true only when the stretch moves up to the maximum from below. Staying at
        // full stretch across calls does not fire again.
        boolean reached = d >= maxBezierLength && this.delay < maxBezierLength;
        this.delay = d;
        invalidate();
        if (reached && loadListener != null) {
            LoadListener listener = loadListener;
            // The listener is cleared before onLoad runs, so a setDelay call made from inside
            // onLoad cannot fire it a second time.
            loadListener = null;
            listener.onLoad();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (radius * 2 + getPaddingLeft() + getPaddingRight() + 0.5f);
        // The height covers the circle plus the longest tail. At density 2, a 20 px radius and
        // round(64)*1.5 = 96 px give 136 px before padding.
        int height = (int) (radius * 2 + maxBezierLength + getPaddingTop() + getPaddingBottom() + 0.5f);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getPaddingTop() + radius;
        // The circle shrinks a little and the tail thins as the drop stretches.
        float f = delay / maxBezierLength;
        // At full stretch (f = 1) the circle shrinks to 0.7 of radius and the tail end to 0.4 of
        // that. With a 20 px radius, that is 14 px and 5.6 px.
        float top = radius * (1 - 0.3f * f);
        float tail = top * (1 - 0.6f * f);
        float tailY = cy + delay;
        path.reset();
        path.addCircle(cx, cy, top, Path.Direction.CW);
        // The tail is two quadratic curves from the circle's sides down to tailY, joined by a
        // straight edge and capped with a circle of radius tail. With no stretch, only the circle
        // is drawn.
        if (delay > 0) {
            path.moveTo(cx - top, cy);
            path.quadTo(cx - tail, cy + delay / 2, cx - tail, tailY);
            path.lineTo(cx + tail, tailY);
            path.quadTo(cx + tail, cy + delay / 2, cx + top, cy);
            path.close();
            path.addCircle(cx, tailY, tail, Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }
}
