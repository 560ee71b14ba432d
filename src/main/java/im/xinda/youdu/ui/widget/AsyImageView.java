/*
 * An image view that an image loader fills through the ImageTarget methods, optionally fading
 * bitmaps in, and that can show a local file as an animated GIF. setImagePath keeps the current
 * GifDrawable and its path as shared state. It reuses the decoded drawable when the same path is
 * set again and falls back to a plain URI load when decoding fails. The replaced drawable is
 * recycled only once the new content is in place.
 */
package im.xinda.youdu.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.loader.ImageTargetUtils;
import im.xinda.youdu.ui.utils.ViewAnimator;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AsyImageView extends GifImageView implements ImageTarget {

    private String uri;

    private GifDrawable gifDrawable;
    private String imagePath;

    public AsyImageView(final Context context) {
        super(context);
    }

    public AsyImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public AsyImageView(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            //ignorable
        }
    }

    @Override public void setBitmap2(Bitmap bitmap, boolean animate) {
        // animate picks the fade-in path through setBitmap; otherwise the bitmap is shown at once.
        if (animate) {
            setBitmap(bitmap);
        } else {
            setImageBitmap(bitmap);
        }
    }

    public GifDrawable getGifDrawable() {
        return gifDrawable;
    }

    public void setImagePath(String path) {
        Uri uri = Uri.fromFile(new File(path));
        GifDrawable previous = gifDrawable;
        // gifDrawable and imagePath are only ever assigned together, so a non-null drawable means
        // imagePath is set and equals cannot hit null; a new path or no drawable forces a fresh
        // decode.
        if ((gifDrawable == null) || !imagePath.equals(path)) {
            try {
                gifDrawable = new GifDrawable(getContext().getContentResolver(), uri);
                imagePath = path;
            } catch (IOException e) {
                // A file that cannot be decoded as a GIF ends up here, and the URI branch below
                // shows it instead.
                gifDrawable = null;
            }
        }
        if (gifDrawable != null) {
            setImageDrawable(gifDrawable);
        } else {
            setImageURI(uri);
        }
        // The old drawable is recycled only after the new content is set, so the view never shows
        // a recycled GIF; a reused drawable is not recycled.
        if ((previous != null) && (previous != gifDrawable)) {
            previous.recycle();
        }
    }

    /**
     * Called when the view should render the picture.
     *
     * @param bitmap the bitmap to render in this view
     */
    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
        ViewAnimator.animateIn(this, 150L);
    }

    @Override public void clear() {
        ImageTargetUtils.clearTarget(this);
    }

    @Override public void setUri(String uri) {
        this.uri = uri;
    }

    @Override public String getUri() {
        return uri;
    }

    /**
     * Set the {@link Drawable} to be rendered in this view.
     *
     * @param drawable the {@link Drawable} to be rendered in this view.
     */
    @Override public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override public void setSelect(boolean select) {

    }
}
