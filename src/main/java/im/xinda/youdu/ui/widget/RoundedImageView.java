/*
 * Image view that wraps each image it gets in a RoundedDrawable, and the background too when
 * round_background is set. The drawable then draws the corners, oval shape, border and scale type.
 * The view keeps the settings and the wrapped drawables, and setters that change a setting call
 * updateDrawableAttrs. That method pushes the settings into the image and background and descends
 * into LayerDrawable layers. The base view is given FIT_XY (MATRIX aside), so the drawable
 * receives the whole area and places the bitmap itself.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import im.xinda.youdu.cqzhyd.R;

/**
 * Image view whose image (and, with round_background, background) is drawn by a RoundedDrawable
 * with the view's corner radius, border and oval settings.
 */
public class RoundedImageView extends ImageView {

    /**
     * Indexed by the integer that the android:scaleType attribute carries.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX, ScaleType.FIT_XY, ScaleType.FIT_START, ScaleType.FIT_CENTER,
            ScaleType.FIT_END, ScaleType.CENTER, ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE
    };

    private int cornerRadius;
    private int borderWidth;
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private boolean oval;
    private boolean roundBackground;
    private ScaleType scaleType;
    private Drawable imageDrawable;
    private Drawable backgroundDrawable;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        int index = a.getInt(R.styleable.RoundedImageView_android_scaleType, -1);
        // A missing attribute reads as -1; it and any value out of range fall back to FIT_CENTER.
        setScaleType(index >= 0 && index < SCALE_TYPES.length ? SCALE_TYPES[index] : ScaleType.FIT_CENTER);
        // Negative dimensions are clamped to 0.
        cornerRadius = Math.max(a.getDimensionPixelSize(R.styleable.RoundedImageView_corner_radius, 0), 0);
        borderWidth = Math.max(a.getDimensionPixelSize(R.styleable.RoundedImageView_border_width, 0), 0);
        ColorStateList colors = a.getColorStateList(R.styleable.RoundedImageView_border_color);
        if (colors != null) {
            borderColors = colors;
        }
        oval = a.getBoolean(R.styleable.RoundedImageView_is_oval, false);
        roundBackground = a.getBoolean(R.styleable.RoundedImageView_round_background, false);
        if (roundBackground) {
            setBackgroundDrawable(backgroundDrawable);
        }
        a.recycle();
        updateDrawableAttrs();
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Scaled types are applied by the RoundedDrawable, so the base view stretches it (FIT_XY).
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType == null || this.scaleType == scaleType) {
            return;
        }
        this.scaleType = scaleType;
        // MATRIX is passed through, because then the base view's image matrix positions the
        // drawable.
        super.setScaleType(scaleType == ScaleType.MATRIX ? ScaleType.MATRIX : ScaleType.FIT_XY);
        updateDrawableAttrs();
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        imageDrawable = RoundedDrawable.fromDrawable(drawable);
        apply(imageDrawable, false);
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        imageDrawable = RoundedDrawable.fromBitmap(bm);
        apply(imageDrawable, false);
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Resource 0 clears the image. Otherwise the drawable is loaded with the current theme and
        // wrapped through setImageDrawable.
        setImageDrawable(resId == 0 ? null : getContext().getResources().getDrawable(resId, getContext().getTheme()));
    }

    @Override
    public void setImageURI(Uri uri) {
        // The base view loads the URI, and the drawable it ends up with is then wrapped like any
        // other.
        super.setImageURI(uri);
        setImageDrawable(getDrawable());
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable background) {
        // Without round_background the background stays unwrapped, but apply still updates it if
        // it already is a RoundedDrawable or LayerDrawable.
        backgroundDrawable = roundBackground ? RoundedDrawable.fromDrawable(background) : background;
        apply(backgroundDrawable, true);
        super.setBackgroundDrawable(backgroundDrawable);
    }

    public void setCornerRadius(int radius) {
        if (cornerRadius != radius) {
            cornerRadius = radius;
            updateDrawableAttrs();
        }
    }

    public void setBorderWidth(int width) {
        if (borderWidth != width) {
            borderWidth = width;
            updateDrawableAttrs();
            invalidate();
        }
    }

    public void setBorderColor(int color) {
        ColorStateList colors = ColorStateList.valueOf(color);
        // ColorStateList equality decides whether anything changed, and a redraw is asked for only
        // when a border is visible.
        if (!borderColors.equals(colors)) {
            borderColors = colors;
            updateDrawableAttrs();
            if (borderWidth > 0) {
                invalidate();
            }
        }
    }

    private void updateDrawableAttrs() {
        apply(imageDrawable, false);
        apply(backgroundDrawable, true);
    }

    private void apply(Drawable drawable, boolean background) {
        // Backgrounds get no corner radius or border unless round_background is set, while scale
        // type, border colours and oval always follow the view. Drawables of other types are left
        // untouched.
        if (drawable instanceof RoundedDrawable) {
            ((RoundedDrawable) drawable).setScaleType(scaleType)
                    .setCornerRadius(background && !roundBackground ? 0 : cornerRadius)
                    .setBorderWidth(background && !roundBackground ? 0 : borderWidth)
                    .setBorderColors(borderColors)
                    .setOval(oval);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                apply(layers.getDrawable(i), background);
            }
        }
    }
}
