/*
 * Shows an app icon with rounded corners. It accepts bitmaps, or drawables that are
 * BitmapDrawable, through the image-loader target methods. Each draw sets the corner radius to a
 * tenth of the width, and a badge bitmap is drawn at the top-right while the new-app flag is set.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.loader.ImageTargetUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class AppHeadImageView extends RoundedImageView implements ImageTarget {
    private String uri;
    public AppHeadImageView(Context context) {
        super(context);
    }

    public AppHeadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppHeadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setBitmap2(Bitmap bitmap, boolean animate) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setSelect(boolean selected) {

    }

    @Override
    public void clear() {
        ImageTargetUtils.clearTarget(this);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        // The cast requires a BitmapDrawable; any other drawable type throws ClassCastException.
        setBitmap2(((BitmapDrawable) drawable).getBitmap(), false);
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return uri;
    }

    /**
     * Static, so it is built once, rounded using the width of the first icon to draw, and shared
     * by all instances.
     */
    private static Bitmap badgeBitmap;
    private Paint paint = new Paint();
    private boolean isNewApp;

    @Override
    protected void onDraw(Canvas canvas) {
        // Set before super.onDraw so this frame already uses it; a 120 px wide view gets a 12 px
        // radius.
        setCornerRadius(getWidth() / 10);
        super.onDraw(canvas);
        if (badgeBitmap == null) {
            badgeBitmap = ImageUtils.roundCornersMasked(ResourceUtils.getBitmap2(R.drawable.a16000_024), getWidth() / 10, 4);
        }
        if (isNewApp) {
            // x is the width minus the badge width and y is 0, placing the badge flush in the
            // top-right corner.
            canvas.drawBitmap(badgeBitmap, getWidth() - badgeBitmap.getWidth(), 0, paint);
        }
    }

    /**
     * Does not invalidate the view, so the change appears on the next redraw.
     */
    public void setIsNewApp(boolean isNewApp) {
        this.isNewApp = isNewApp;
    }
}
