/*
 * An image view that, when marked collected, draws a tag bitmap stretched over the whole view on
 * top of its image.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.utils.ResourceUtils;

public class FileCoverView extends AppCompatImageView {

    private boolean collected;

    Paint paint=new Paint();

    public boolean isCollected() {
        return collected;
    }

    /**
     * Does not request a redraw; the tag appears or disappears on the next draw.
     */
    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public FileCoverView(Context context) {
        super(context);
    }

    public FileCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shared by every instance and loaded from resources only on first use.
     */
    private static Bitmap commonTagBitmap;

    private Bitmap getCommonBitmap() {
        if (commonTagBitmap == null) {
            commonTagBitmap = ResourceUtils.getBitmap2(R.drawable.head_common_tag);
        }
        return commonTagBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            super.onDraw(canvas);
            // The tag is scaled from its full bitmap size to the view's full size, ignoring
            // padding and aspect ratio.
            RectF dstRect = new RectF(0f, 0f, this.getWidth(), this.getHeight());
            if (isCollected()) {
                Bitmap commonBitmap = getCommonBitmap();
                canvas.drawBitmap(commonBitmap, new Rect(0, 0, commonBitmap.getWidth(), commonBitmap.getHeight()), dstRect, paint);
            }
        } catch (Exception e) {
        }
    }
}
