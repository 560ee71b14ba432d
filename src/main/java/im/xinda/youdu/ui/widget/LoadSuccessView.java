/*
 * Draws a small result badge: a stroked circle with a check mark on the left and a one-line
 * message to its right, all in one color for success and another for failure. setResult chooses
 * the color for both paints and which of the two strings onDraw shows. Sizes are dp values
 * converted with the system display metrics. onMeasure sizes a wrapped view from the circle, the
 * padding and the width of the success string.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.utils.ResourceUtils;

public class LoadSuccessView extends View {
    /**
     * Resolved once when the class loads, unlike successText, which is read for each instance.
     */
    private final static String failText = ResourceUtils.getString(R.string.refresh_failed);
    /**
     * Field initializers run after the View constructor, so getContext() already returns the
     * constructing context here.
     */
    private final int successColor = ContextCompat.getColor(getContext(), R.color.logo_blue);
    private final int failColor = Color.rgb(243, 88, 77);
    private Paint circlePaint, textPaint;
    private float circleRadius;
    private int padding;
    private boolean success;
    private String successText = ResourceUtils.getString(R.string.refresh_succ);
    private DisplayMetrics displayMetrics;

    public LoadSuccessView(Context context) {
        this(context, null);
    }

    public LoadSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public void setResult(boolean succ) {
        success = succ;
        circlePaint.setColor(success ? successColor : failColor);
        textPaint.setColor(success ? successColor : failColor);
    }

    private void initPaints() {
        // Uses the system display metrics rather than the context's. dpToPx truncates, so 7.5 dp
        // at density 1.5 gives an 11 px radius.
        displayMetrics = Resources.getSystem().getDisplayMetrics();
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(successColor);
        circlePaint.setStrokeWidth(dpToPx(1));
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(successColor);
        textPaint.setTextSize(dpToPx(14));

        circleRadius = dpToPx(7.5f);
        padding = dpToPx(4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthNeeded = 0;
        if (widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.UNSPECIFIED) {
            // Wrapped width is the circle diameter plus the left padding, the gap before the text
            // and the right padding; at density 2 that is 30 + 3 * 8 px plus the text. The success
            // string is measured even when the failure string will be drawn.
            widthNeeded = (int) (2 * circleRadius + 3 * padding + textPaint.measureText(successText));
        } else {
            widthNeeded = widthSpecSize;
        }
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightNeeded = 0;
        if (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            // The cast applies before the multiplication: at density 2, (int)(15 + 8) * 2 gives 46
            // px.
            heightNeeded = (int) (circleRadius + padding) * 2;
        } else {
            heightNeeded = heightSpecSize;
        }
        setMeasuredDimension(widthNeeded, heightNeeded);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawText(canvas);
        drawCheck(canvas);
        drawCircle(canvas);
    }

    private void drawCircle(Canvas canvas) {
        canvas.save();
        // The circle centre sits one padding plus one radius from the top-left corner.
        canvas.translate(padding + circleRadius, padding + circleRadius);
        canvas.drawCircle(0, 0, circleRadius, circlePaint);
        canvas.restore();
    }

    private void drawCheck(Canvas canvas) {
        canvas.save();
        canvas.translate(padding + circleRadius, padding + circleRadius);
        Path checkPath = new Path();
        // The points are fractions of the radius relative to the circle centre, so the mark scales
        // with the circle; it is drawn in both result states.
        checkPath.moveTo(-circleRadius * 0.65f, 0);
        checkPath.lineTo(-circleRadius * 0.15f, circleRadius * 0.45f);
        checkPath.lineTo(circleRadius * 0.75f, -circleRadius * 0.45f);
        canvas.drawPath(checkPath, circlePaint);
        canvas.restore();
    }

    private void drawText(Canvas canvas) {
        canvas.save();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Text starts at 2 * (padding + radius), leaving a gap of one padding after the circle,
        // which spans from padding to padding + 2 * radius.
        RectF rect = new RectF((padding + circleRadius) * 2, 0, getWidth(), getHeight());
        // fontMetrics.top is negative and bottom positive, so (height - top - bottom) / 2 centres
        // the glyph box vertically in the view.
        int baseline = (int) ((rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2);
        canvas.translate((padding + circleRadius) * 2, baseline);
        canvas.drawText(success ? successText : failText, 0, 0, textPaint);
        canvas.restore();
    }

    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
}
