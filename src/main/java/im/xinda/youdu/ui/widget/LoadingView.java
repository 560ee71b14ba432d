/*
 * Draws a turning arc with the refreshing text beside it. Each onDraw asks for the next frame
 * while the view is VISIBLE, which keeps it animating. The rotation is read from the wall clock,
 * so the view keeps no animation state between frames.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * The refreshing state of the pull-to-refresh header: a turning arc followed by the "refreshing"
 * text. It animates only while visible.
 */
public class LoadingView extends View {
    private static final long TURN_MILLIS = 1000L;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final String text = ResourceUtils.getString(R.string.refreshing);
    private final float radius;
    private final float padding;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = ContextCompat.getColor(context, R.color.logo_blue);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(color);
        arcPaint.setStrokeWidth(dp(context, 1.5f));
        textPaint.setColor(color);
        textPaint.setTextSize(dp(context, 14));
        radius = dp(context, 7.5f);
        padding = dp(context, 4);
    }

    private static float dp(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width has three paddings: before the arc, between the arc and the text, and after
        // the text. The height is the arc's diameter plus padding above and below.
        int width = (int) (2 * radius + 3 * padding + textPaint.measureText(text));
        int height = (int) ((radius + padding) * 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = padding + radius;
        float cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The wall clock sets the start angle, at one full turn per TURN_MILLIS; 250 ms into a
        // second gives 90 degrees. The 270-degree sweep leaves a quarter-circle gap that turns
        // with it.
        float angle = System.currentTimeMillis() % TURN_MILLIS * 360f / TURN_MILLIS;
        canvas.drawArc(oval, angle, 270, false, arcPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Subtracting the average of ascent and descent places the text's vertical middle on cy,
        // level with the arc's centre.
        canvas.drawText(text, 2 * (padding + radius), cy - (fm.ascent + fm.descent) / 2, textPaint);
        // The frame loop continues only while this view is VISIBLE, so setting another visibility
        // ends it after the current frame.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
