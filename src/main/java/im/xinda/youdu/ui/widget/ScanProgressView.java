/*
 * Draws a busy indicator: a filled circle inside a ring, centred text, and, while running, an arc
 * that turns around the ring. Every setter stores its value in a field or a paint and calls
 * invalidate, so changes show on the next draw. startRunning records the start time and sets the
 * running flag. While that flag holds, onDraw works out the arc's angle from the elapsed time and
 * asks for another frame. The animation therefore lasts until stopRunning clears the flag.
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
 * A filled circle inside a ring, with a text in the middle. While running, an arc of runAngle
 * degrees turns around the ring.
 */
public class ScanProgressView extends View {
    /**
     * Time for one full turn: the arc moves 360 / 1500 = 0.24 degrees per millisecond.
     */
    private static final long TURN_MILLIS = 1500L;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint runPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int padding;
    /**
     * In pixels, and used as the stroke width of both the ring and the turning arc.
     */
    private int borderWidth = 10;
    private int runAngle = 45;
    private String text = "";
    private boolean running;
    /**
     * Reference time for the arc angle; reset on every startRunning, so each run starts at the
     * top.
     */
    private long startTime;

    public ScanProgressView(Context context) {
        this(context, null);
    }

    public ScanProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.LTGRAY);
        runPaint.setStyle(Paint.Style.STROKE);
        runPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
    }

    /**
     * Space between the view's edge and the ring, on every side.
     */
    public void setPadding(int padding) {
        this.padding = padding;
        invalidate();
    }

    /**
     * The colour inside the ring; the view itself keeps no background.
     */
    @Override
    public void setBackgroundColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        invalidate();
    }

    public void setRunAngle(int angle) {
        runAngle = angle;
        invalidate();
    }

    public void setRunColor(int color) {
        runPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    public void startRunning() {
        running = true;
        startTime = System.currentTimeMillis();
        invalidate();
    }

    public void stopRunning() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring fits the shorter side less the padding on both sides; a 200x160 view with
        // padding 10 gives 140.
        float size = Math.min(getWidth(), getHeight()) - 2 * padding;
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is centred on the path, so half of it is taken off; size 140 with border 10
        // gives radius 65, and the outer edge at 70 stays inside.
        float radius = size / 2 - borderWidth / 2f;
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // Set at draw time so a later setBorderWidth takes effect on the next frame.
        borderPaint.setStrokeWidth(borderWidth);
        canvas.drawCircle(cx, cy, radius, borderPaint);
        if (running) {
            runPaint.setStrokeWidth(borderWidth);
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // The elapsed time wraps every turn, and -90 moves angle 0 from three o'clock to the
            // top; 2000 ms elapsed gives 500 % 1500 -> 120 degrees -> 30.
            float start = (System.currentTimeMillis() - startTime) % TURN_MILLIS * 360f / TURN_MILLIS - 90;
            canvas.drawArc(oval, start, runAngle, false, runPaint);
            // Schedules the next frame only while running, so no frame is requested after
            // stopRunning.
            postInvalidateOnAnimation();
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent puts the text's vertical
        // middle on cy.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
