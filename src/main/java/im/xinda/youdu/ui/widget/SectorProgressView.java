/*
 * Draws round progress: an outer circle stroked with width border, inside it an arc of width
 * barWidth sweeping clockwise from the top, and the percent as text in the middle. Setters store a
 * width or a colour and invalidate. setPercent clamps its input, so the sweep stays between 0 and
 * 360 degrees. Everything starts white.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress: a circle border, a ring that fills clockwise from the top as the percent grows,
 * and the percent in the middle.
 */
public class SectorProgressView extends View {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Border and bar widths are in pixels.
     */
    private int border = 2;
    private int barWidth = 4;
    private int percent;

    public SectorProgressView(Context context) {
        this(context, null);
    }

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setProgressBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setBorder(int width) {
        border = width;
        invalidate();
    }

    public void setProgressBarWidth(int width) {
        barWidth = width;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Clamped to 0..100.
     */
    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the border stroke is taken off so the circle stays inside the view.
        float radius = size / 2 - border / 2f;
        borderPaint.setStrokeWidth(border);
        canvas.drawCircle(cx, cy, radius, borderPaint);

        // The bar sits just inside the border; size 100, border 2, bar 4 gives 50 - 2 - 2 = 46, so
        // the bar's outer edge at 48 meets the border's inner edge.
        float barRadius = size / 2 - border - barWidth / 2f;
        barPaint.setStrokeWidth(barWidth);
        oval.set(cx - barRadius, cy - barRadius, cx + barRadius, cy + barRadius);
        // 3.6 degrees per percent; 25 gives 90 degrees, a quarter ring from the top.
        canvas.drawArc(oval, -90, percent * 3.6f, false, barPaint);

        // Text is a quarter of the side, so it scales with the view.
        textPaint.setTextSize(size / 4);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(percent + "%", cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
