/*
 * Draws a horizontal stacked bar whose segments take their colors and widths from the (color,
 * value) pairs given to setData. setData sums the values into total and resets percent to 0.
 * setPercent then sets how far the segments have grown from the left and redraws.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.List;

public class BarChart extends View {

    private Handler handler = new Handler();

    private Integer percent;
    private Long total;

    Paint paint = new Paint();

    private List<Pair<Integer, Long>> data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(List<Pair<Integer, Long>> data) {
        this.data = data;
        percent = 0;
        total = 0L;
        for (int i = 0; i < data.size(); i++) {
            total += data.get(i).second;
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            boolean finish = false;
            synchronized (percent) {
                if (percent != 100) {
                    percent += 4;
                }else {
                    finish = true;
                }
            }
            if (!finish) {
                invalidate();
                handler.postDelayed(this, 20);
            }
        }
    };

    public void setPercent(int p) {
        percent = p;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        int x = 0;
        for (int i = 0; i < data.size() - 1; i++) {
            paint.setColor(data.get(i).first);

            // Each segment except the last gets its share of total scaled by percent; e.g. value
            // 30 of total 200 at percent 50 on a 400 px width gives 400 * (0.15 * 50 / 100) = 30
            // px.
            float rate = data.get(i).second * 1.0f / total;
            // Shares of 1% or less are raised to 1% so small segments stay visible.
            if (rate * 100 <= 1) {
                rate = 1f/100;
            }
            int relativeW = (int) (w * (rate * percent/100f));
            canvas.drawRect(x, 0, x+relativeW, h, paint);
            x += relativeW;
        }
        // The last segment fills all width left after the others, so the bar always reaches the
        // right edge.
        paint.setColor(data.get(data.size()-1).first);
        canvas.drawRect(x, 0, w, h, paint);
    }
}
