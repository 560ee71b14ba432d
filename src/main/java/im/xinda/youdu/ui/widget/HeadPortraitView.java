/*
 * Displays an avatar as a rounded image that an image loader fills through the ImageTarget
 * methods, optionally with a tag bitmap drawn over it. onDraw sets the corner radius from the
 * current width before the base class draws. Then, when the view is marked common and both
 * rounding and the tag are enabled, it stretches the tag over the whole view. The tag bitmap is
 * loaded and rounded once and kept in a static field shared by every instance.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.loader.ImageTargetUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class HeadPortraitView extends RoundedImageView implements ImageTarget {
    public boolean roundCorner = true;
    public boolean commonTagDisabled = false;
    Paint bitmapPaint = new Paint();
    private String uri;
    private boolean common;
    private static Bitmap commonTagBitmap;

    public HeadPortraitView(Context context) {
        super(context, null);
    }

    public HeadPortraitView(Context context, AttributeSet attrs) {
        this(context, attrs, -103218);
    }

    public HeadPortraitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBorderColor(ContextCompat.getColor(context, R.color.app_background));
    }

    /**
     * Loads the tag on first use and rounds it with radius width/10 - 1, one less than the
     * avatar's ratio; e.g. a 100 px wide tag gets radius 9.
     */
    private Bitmap getCommonBitmap() {
        if (commonTagBitmap == null) {
            commonTagBitmap = ResourceUtils.getBitmap2(R.drawable.head_common_tag);
            commonTagBitmap = ImageUtils.roundCorners(commonTagBitmap, commonTagBitmap.getWidth() / 10 - 1);
        }
        return commonTagBitmap;
    }

    @Override
    public void setBitmap2(Bitmap bitmap, boolean bimapFromCache) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void setCommon(boolean common) {
        this.common = common;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return this.uri;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.roundCorner) {
            // The radius follows the width at draw time, so an 80 px wide view gets an 8 px radius
            // and resizing keeps the proportion.
            setCornerRadius(getWidth() / 10);
        }
        // Any exception from the base draw or the overlay is caught, and the canvas keeps whatever
        // was already drawn.
        try {
            super.onDraw(canvas);
            if (this.common && this.roundCorner && !commonTagDisabled) {
                Bitmap tag = getCommonBitmap();
                canvas.drawBitmap(tag, new Rect(0, 0, tag.getWidth(), tag.getHeight()), new RectF(0, 0, getWidth(), getHeight()), this.bitmapPaint);
            }
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void clear() {
        ImageTargetUtils.clearTarget(this);
    }

    @Override
    public void setSelect(boolean select) {
    }
}
