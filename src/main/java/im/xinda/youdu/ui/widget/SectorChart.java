/*
 * Draws a ring chart from (colour, value) pairs. setData copies the pairs. setMainColor picks the
 * colour whose combined share is printed as a percent in the middle. animateChart runs progress
 * from 0 to 1 over 800 ms. onDraw first sums the values, counting negatives as zero. It then walks
 * the pairs in list order and limits the total drawn sweep to 360 times progress, so the ring
 * grows clockwise from the top.
 */
package im.xinda.youdu.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring chart: one sector per (colour, value) pair, clockwise from the top, each as large as its
 * share of the total. The share of the sector in the main colour is written in the middle.
 */
public class SectorChart extends View {
    private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * first is the colour, second the value; filled by copying in setData, so later changes to the
     * caller's list do not show.
     */
    private final List<Pair<Integer, Long>> data = new ArrayList<>();
    private int mainColor;
    /**
     * 0..1, how much of the ring is drawn; animateChart runs it from 0 to 1.
     */
    private float progress = 1f;

    public SectorChart(Context context) {
        this(context, null);
    }

    public SectorChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        sectorPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<Pair<Integer, Long>> values) {
        data.clear();
        // null empties the chart.
        if (values != null) {
            data.addAll(values);
        }
        invalidate();
    }

    public void setMainColor(int color) {
        mainColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    public void animateChart() {
        // A new animator per call; each update sets progress and redraws, ending at 1.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        long total = 0;
        for (Pair<Integer, Long> p : data) {
            // Negative values count as 0, so they take no room and do not lower the total.
            total += Math.max(p.second, 0L);
        }
        // Empty data or an all-zero total draws nothing, not even the percent text.
        if (size <= 0 || total <= 0) {
            return;
        }
        // Stroke is a sixth of the side; side 120 gives stroke 20 and radius 50, so the outer edge
        // at 60 stays inside.
        float stroke = size / 6;
        float radius = size / 2 - stroke / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        sectorPaint.setStrokeWidth(stroke);

        float start = -90;
        float limit = 360 * progress;
        float drawn = 0;
        long mainValue = 0;
        for (Pair<Integer, Long> p : data) {
            long value = Math.max(p.second, 0L);
            // Several pairs with the main colour add up into one percent.
            if (p.first == mainColor) {
                mainValue += value;
            }
            // Clips the sector to the sweep still allowed; values 30 and 10 at progress 0.5 give
            // limit 180, the first sector draws 180 of 270, the second gets 180 - 270 < 0 and is
            // skipped.
            float sweep = Math.min(value * 360f / total, limit - drawn);
            if (sweep > 0) {
                sectorPaint.setColor(p.first);
                canvas.drawArc(oval, start, sweep, false, sectorPaint);
            }
            // Start and drawn move by the full share even when the sector was clipped, so the
            // sectors stay in place as progress grows.
            start += value * 360f / total;
            drawn += value * 360f / total;
        }

        // A main colour of 0 hides the percent.
        if (mainColor != 0) {
            // Rounds up; 1 of 3 is 33.3, shown as 34%, so any non-zero share shows at least 1%.
            int percent = (int) Math.ceil(mainValue * 100.0 / total);
            textPaint.setTextSize(size / 6);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(percent + "%", cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }
}
