/*
 * Paints a solid mask in tipColor over the whole view except the rectangle passed to setRect,
 * which stays uncovered, and consumes every touch so nothing beneath it receives input.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RectTipView extends View {
    Paint paint = new Paint();
    private Rect tipRect;
    private int tipColor;

    public RectTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RectTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置tipRect
     *
     * @param tipRect
     */
    public void setRect(Rect tipRect) {
        this.tipRect = tipRect;
        invalidate();
    }

    /**
     * Does not call invalidate, so a new color shows only at the next redraw, such as the one
     * setRect triggers.
     */
    public void setTipColor(int tipColor) {
        this.tipColor = tipColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(tipColor);
        // tipRect must be set before the first draw. The four bands tile the view around the hole:
        // full width above and below it, side strips only across its rows.
        Rect top = new Rect(0, 0, this.getWidth(), tipRect.top);
        Rect left = new Rect(0, tipRect.top, tipRect.left, tipRect.bottom);
        Rect right = new Rect(tipRect.right, tipRect.top, this.getWidth(), tipRect.bottom);
        Rect bottom = new Rect(0, tipRect.bottom, this.getWidth(), this.getHeight());
        canvas.drawRect(top, paint);
        canvas.drawRect(left, paint);
        canvas.drawRect(right, paint);
        canvas.drawRect(bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
