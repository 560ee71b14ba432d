package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import im.xinda.youdu.AppResources;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Image view that wraps non-GIF content in a RoundedDrawable carrying the corner radius, border
 * and oval settings. A GifDrawable is passed through unchanged and turns on gifMode. While gifMode
 * is on, scale type, bitmap, resource and background calls go straight to the base class.
 */
public class AsyRoundedImageView extends AsyImageView {

    /**
     * The order must match the integer values of the scale type attribute: 0 is MATRIX and 7 is
     * CENTER_INSIDE. Reordering changes what layouts mean, and a value of 8 or more throws.
     */
    private static final ImageView.ScaleType[] _scaleTypeMapping = new ImageView.ScaleType[] {
            ImageView.ScaleType.MATRIX, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_START,
            ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END, ImageView.ScaleType.CENTER,
            ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE,

    };

    private Drawable backgroundDrawable;
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private int cornerRadius = 0;
    private int borderWidth = 0;

    private ImageView.ScaleType scaleType;
    private int drawableResId;
    private Drawable imageDrawable;

    private boolean oval = false;

    private boolean mutateBackground = false;

    private boolean gifMode = false;

    public AsyRoundedImageView(final Context context) {
        super(context);
    }

    public AsyRoundedImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsyRoundedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                AppResources.StyleableRes.RoundedImageView, defStyle, 0);

        // Styleable indices used here: 0 scale type, 1 border colour, 2 border width, 3 corner
        // radius, 4 oval, 5 mutate background.
        final int index = a.getInt(0, -1);
        if (index >= 0) {
            setScaleType(_scaleTypeMapping[index]);
        } else {
            // default scaletype to FIT_CENTER
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // -1 marks a missing attribute and is clamped to 0 below.
        cornerRadius = a.getDimensionPixelSize(3, -1);
        borderWidth = a
                .getDimensionPixelSize(2,
                        -1);

        // don't allow negative values
        if (cornerRadius < 0) {
            cornerRadius = 0;
        }

        if (borderWidth < 0) {
            borderWidth = 0;
        }

        borderColors = a
                .getColorStateList(1);
        if (borderColors == null) {
            borderColors = ColorStateList.valueOf(Color.BLACK);
        }

        mutateBackground =
                a.getBoolean(5, false);
        oval = a.getBoolean(4, false);

        // Re-applies the attributes just read to any drawable already held.
        updateImageDrawable();
        updateBackgroundDrawable();

        a.recycle();
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraw on state changes so a state-dependent border colour is picked up. In gifMode the
        // base view handles redrawing.
        if (!gifMode) {
            invalidate();
        }
    }

    /**
     * Return the current scale type in use by this ImageView.
     */
    @Override public ImageView.ScaleType getScaleType() {
        // Returns the requested scale type, which can differ from what the base ImageView uses
        // (FIT_XY for most types).
        return scaleType;
    }

    /**
     * Controls how the image should be resized or moved to match the size of
     * the ImageView. Any scaling or panning will happen within the ImageView's
     * padding.
     *
     * @param scaleType The desired scaling mode.
     * @see ImageView.ScaleType
     */
    @Override public void setScaleType(ImageView.ScaleType scaleType) {
        // In gifMode this.scaleType is left unchanged, so getScaleType keeps reporting the last
        // non-GIF value.
        if (gifMode) {
            super.setScaleType(scaleType);
            return;
        }
        if (scaleType == null) {
            throw new NullPointerException();
        }

        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;

            // For every scaled type the base view stretches the drawable to its bounds, and
            // RoundedDrawable applies the real scale type itself in applyRoundedAttrs. Only MATRIX
            // and any other type reach the base class as given.
            switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
                    break;
            }

            updateImageDrawable();
            updateBackgroundDrawable();
            invalidate();
        }
    }

    /**
     * Set this {@link Drawable} as the source for this ImageView and applies
     * the rounded attributes to it. GIF drawables are set unchanged.
     *
     * @param drawable the drawable to set as the source for this ImageView
     */
    @Override public void setImageDrawable(Drawable drawable) {
        // GIFs are not wrapped. drawableResId is reset so a later setImageResource with the
        // previous id is not skipped as a repeat.
        if (!(drawable instanceof GifDrawable)) {
            gifMode = false;
            drawableResId = 0;
            imageDrawable = RoundedDrawable.fromDrawable(drawable);
            updateImageDrawable();
            super.setImageDrawable(imageDrawable);
        } else {
            gifMode = true;
            super.setImageDrawable(drawable);
        }
    }

    /**
     * Set the bitmap to be used as the source for this ImageView.
     *
     * @param bm bitmap to set as the source
     */
    @Override public void setImageBitmap(Bitmap bm) {
        // gifMode is not cleared here. Only setImageDrawable with a non-GIF drawable leaves
        // gifMode.
        if (!gifMode) {
            drawableResId = 0;
            imageDrawable = RoundedDrawable.fromBitmap(bm);
            updateImageDrawable();
            super.setImageDrawable(imageDrawable);
        } else {
            super.setImageBitmap(bm);
        }
    }

    /**
     * Set this ImageView so that it takes a resource id representing a drawable
     * and sets it as the source for this ImageView.
     *
     * @param resId the drawable resource id
     */
    @Override public void setImageResource(int resId) {
        // Setting the same id twice is a no-op. Other setters reset drawableResId to 0, so the
        // same id works again after a bitmap or drawable.
        if (drawableResId != resId) {
            if (gifMode) {
                // In gifMode the id is not recorded.
                super.setImageResource(resId);
            } else {
                drawableResId = resId;
                imageDrawable = createResourceDrawable();
                updateImageDrawable();
                super.setImageDrawable(imageDrawable);
            }
        }
    }

    /**
     * Set the content of this ImageView to the specified Uri.
     *
     * @param uri the Uri of an image
     */
    @Override public void setImageURI(Uri uri) {
        // Whatever the base class loaded is routed back through setImageDrawable, which rounds it
        // or keeps gifMode for a GifDrawable.
        super.setImageURI(uri);
        setImageDrawable(getDrawable());
    }

    /**
     * Returns null only when Resources is unavailable. An id that fails to load is logged and
     * drawableResId is reset to 0, so the same id is attempted again next time.
     */
    private Drawable createResourceDrawable() {
        final Resources rsrc = getResources();
        if (rsrc == null) {
            return null;
        }

        Drawable d = null;

        if (drawableResId != 0) {
            try {
                final Drawable drawable = rsrc.getDrawable(drawableResId);
                d = drawable;
            } catch (Exception e) {
                Log.w("RoundedImageView", "Unable to find resource: " + drawableResId, e);
                drawableResId = 0;
            }
        }

        return RoundedDrawable.fromDrawable(d);
    }

    public void updateImageDrawable() {
        applyRoundedAttrs(imageDrawable, false);
    }

    private void updateBackgroundDrawable() {
        applyRoundedAttrs(backgroundDrawable, true);
    }

    /**
     * Only RoundedDrawable instances are changed, and each layer of a LayerDrawable is handled
     * recursively. Other drawables are left unchanged. A background gets radius 0 and border 0
     * unless mutateBackground is set.
     */
    public void applyRoundedAttrs(Drawable drawable, boolean isBackground) {
        if (drawable == null) {
            return;
        }

        if (drawable instanceof RoundedDrawable) {
            ((RoundedDrawable) drawable).setScaleType(scaleType)
                    .setCornerRadius(isBackground && !mutateBackground ? 0.0F : cornerRadius)
                    .setBorderWidth(isBackground && !mutateBackground ? 0 : borderWidth)
                    .setBorderColors(borderColors).setOval(oval);
        } else if (drawable instanceof LayerDrawable) {
            // loop through layers to and set drawable attrs
            LayerDrawable ld = ((LayerDrawable) drawable);
            for (int i = 0, layers = ld.getNumberOfLayers(); i < layers; i++) {
                applyRoundedAttrs(ld.getDrawable(i), isBackground);
            }
        }
    }

    /**
     * Set a drawable as the background of this RoundedImageView
     *
     * @param background The drawable to set as the background
     */
    @Deprecated @Override public void setBackgroundDrawable(Drawable background) {
        // In gifMode the background is not wrapped and backgroundDrawable is not updated.
        if (gifMode) {
            super.setBackgroundDrawable(background);
        } else {
            backgroundDrawable = RoundedDrawable.fromDrawable(background);
            updateBackgroundDrawable();
            super.setBackgroundDrawable(backgroundDrawable);
        }
    }

    /**
     * Return the current corner radius.
     *
     * @return the radius of the corners (in pixels).
     */
    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Set the corner radius for all corners in pixels.
     *
     * @param radius the radius to be set.
     */
    public void setCornerRadius(int radius) {
        if (cornerRadius == radius) {
            return;
        }

        cornerRadius = radius;
        updateImageDrawable();
        updateBackgroundDrawable();
    }

    /**
     * Return the current border width in pixels.
     *
     * @return the width of the border (in pixels).
     */
    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Set the width of the borders of all corners in pixels.
     *
     * @param width the width to be set.
     */
    public void setBorderWidth(int width) {
        if (borderWidth == width) {
            return;
        }

        borderWidth = width;
        updateImageDrawable();
        updateBackgroundDrawable();
        invalidate();
    }

    /**
     * Return the default color used to draw the border.
     *
     * @return default color of the border ColorStateList.
     */
    public int getBorderColor() {
        return borderColors.getDefaultColor();
    }

    /**
     * Set the border color for all of the corners.
     *
     * @param color the color to be set for the border.
     */
    public void setBorderColor(int color) {
        setBorderColors(ColorStateList.valueOf(color));
    }

    /**
     * Return the full ColorStateList used to draw the border.
     *
     * @return ColorStateList used to draw the border.
     */
    public ColorStateList getBorderColors() {
        return borderColors;
    }

    /**
     * Sets the ColorStateList used for the border.
     *
     * @param colors ColorStateList used for the border.
     */
    public void setBorderColors(ColorStateList colors) {
        // borderColors is never null: it has a field initialiser and null is replaced with black.
        // That keeps this equals call from failing.
        if (borderColors.equals(colors)) {
            return;
        }

        borderColors = (colors != null)
                ? colors : ColorStateList.valueOf(Color.BLACK);
        updateImageDrawable();
        updateBackgroundDrawable();

        // A colour change is only visible when there is a border.
        if (borderWidth > 0) {
            invalidate();
        }
    }
}
