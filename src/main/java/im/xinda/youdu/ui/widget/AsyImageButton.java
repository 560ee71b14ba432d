/*
 * A GIF-capable image button that an image loader fills through the ImageTarget methods. It
 * remembers the requested uri and shows loaded bitmaps with the scale type it read at
 * construction. Placeholder drawables are centered inside the button, and clear hands the whole
 * target to ImageTargetUtils.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.loader.ImageTargetUtils;

import java.io.File;

import pl.droidsonroids.gif.GifImageButton;

public class AsyImageButton extends GifImageButton implements ImageTarget {

    private String uri;
    private ImageView.ScaleType defaultScaleType;

    public AsyImageButton(final Context context) {
        super(context);
        // Read after super has applied any XML attributes, so setBitmap2 can restore it after
        // setDrawable has switched to CENTER_INSIDE.
        defaultScaleType = getScaleType();
    }

    public AsyImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        defaultScaleType = getScaleType();
    }

    @Override public void onDraw(Canvas canvas) {
        // Any exception from drawing is swallowed so a bad image cannot crash the view; the rest
        // of that frame's drawing is skipped.
        try {
            super.onDraw(canvas);
        } catch (Exception ignored) {
        }
    }

    @Override public void setUri(String uri) {
        this.uri = uri;
    }

    @Override public String getUri() {
        return uri;
    }

    @Override public void setSelect(boolean select) {

    }

    public void setImagePath(String path) {
        setImageURI(Uri.fromFile(new File(path)));
    }

    @Override public void setBitmap2(Bitmap bitmap, boolean animate) {
        setScaleType(defaultScaleType);
        setImageBitmap(bitmap);
    }

    @Override public void setDrawable(Drawable drawable) {
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageDrawable(drawable);
    }

    @Override public void clear() {
        ImageTargetUtils.clearTarget(this);
    }
}
