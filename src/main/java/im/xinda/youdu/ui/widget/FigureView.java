/*
 * Draws the overlay of a barcode scanner view: a centred square framing window with the area
 * outside it filled with a mask colour. When overlayBitmap is set, that bitmap is drawn
 * translucently inside the window over a result-coloured surround. The window is recomputed from
 * the canvas size on each draw and returned by getCropWindowRect. setCameraPreview makes the view
 * redraw once the preview is sized, and a DrawListener fires on the next draw only.
 */
package im.xinda.youdu.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.journeyapps.barcodescanner.CameraPreview;

import im.xinda.youdu.cqzhyd.R;

public class FigureView extends View {

    public interface DrawListener {
        void onDrawn();
    }

    protected static final String TAG = "FigureView";

    protected final int maskColor;
    protected final int resultColor;
    protected final int pointColor;

    protected Bitmap overlayBitmap;

    protected int scanState;
    protected static final int[] alphaWave = {0, 64, 128, 192, 255, 192, 128, 64};
    protected CameraPreview cameraPreview;
    private RectF framingRect;

    private boolean paused;
    private DrawListener drawListener;

    protected final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FigureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.zxing_finder);
        // Each colour falls back to a resource colour when the attribute is not set.
        maskColor = attributes.getColor(3, ContextCompat.getColor(context, R.color.zxing_viewfinder_mask));
        resultColor = attributes.getColor(1, ContextCompat.getColor(context, R.color.zxing_result_view));
        pointColor = attributes.getColor(0, ContextCompat.getColor(context, R.color.zxing_possible_result_points));
        attributes.recycle();

        scanState = 0;
    }

    public void setCameraPreview(CameraPreview cameraPreview) {
        this.cameraPreview = cameraPreview;
        this.cameraPreview.addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
                invalidate();
            }

            @Override
            public void previewStarted() {

            }

            @Override
            public void cameraError(Exception e) {

            }

            @Override
            public void previewStopped() {

            }
        });
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The window is a square 87 percent of the width, centred both ways: a 1000 x 1600 canvas
        // gives size 870 and the rect 65,365 to 935,1235.
        int size = width * 87 / 100;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        framingRect = new RectF(left, top, left + size, top + size);

        if (drawListener != null) {
            drawListener.onDrawn();
            // Cleared after one call, so each setDrawListener yields a single callback.
            drawListener = null;
        }

        // darken everything outside the framing rect
        maskPaint.setColor(overlayBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, framingRect.top, maskPaint);
        // The side strips reach bottom + 1 so they meet the lower strip, which starts there.
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom + 1, maskPaint);
        canvas.drawRect(framingRect.right + 1, framingRect.top, width, framingRect.bottom + 1, maskPaint);
        canvas.drawRect(0, framingRect.bottom + 1, width, height, maskPaint);

        if (overlayBitmap != null) {
            // This alpha lasts until the next draw's setColor, which replaces it with the colour's
            // own alpha.
            maskPaint.setAlpha(160);
            canvas.drawBitmap(overlayBitmap, null, framingRect, maskPaint);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public RectF getCropWindowRect() {
        // Null until the first draw.
        return framingRect;
    }


    private Rect tempRect = new Rect();
    private int laserOffset = 0;
    private int laserStep = 43;

    public DrawListener getDrawListener() {
        return drawListener;
    }

    public void setDrawListener(DrawListener drawListener) {
        this.drawListener = drawListener;
    }
}
