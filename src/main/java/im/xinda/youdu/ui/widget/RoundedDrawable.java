/*
 * Draws a bitmap through a BitmapShader inside a rounded rectangle or oval, with an optional
 * stroked border. The setters return this for chaining. Changes that move the image area, and
 * every bounds change, go through updateShaderMatrix. That method fits the bitmap into the bounds
 * less the border and stores the result as the shader's local matrix, so draw only fills shapes
 * with the prepared paints.
 */
package im.xinda.youdu.ui.widget;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

/**
 * Draws a bitmap placed by a scale type inside rounded corners or an oval, with an optional
 * border of borderWidth pixels around it.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap bitmap;
    /**
     * Its shader is the bitmap with CLAMP edges, so any shape drawn with this paint is filled with
     * the placed image.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final RectF bitmapRect = new RectF();
    private final RectF drawableRect = new RectF();
    /**
     * borderRect is the stroke path and drawableRect the image area; updateShaderMatrix derives
     * both from the bounds.
     */
    private final RectF borderRect = new RectF();

    private float cornerRadius;
    private boolean oval;
    private float borderWidth;
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    public RoundedDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        bitmapPaint.setFilterBitmap(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColors.getColorForState(getState(), Color.BLACK));
    }

    public static RoundedDrawable fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new RoundedDrawable(bitmap);
    }

    /**
     * Wraps a drawable, layer by layer for a LayerDrawable. A drawable that cannot be turned into a
     * bitmap is returned unchanged.
     */
    public static Drawable fromDrawable(Drawable drawable) {
        // An already rounded drawable is returned as it is, so wrapping twice does not nest.
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // Each layer is replaced in place and the same LayerDrawable is returned, so its
                // structure stays and only the leaves are wrapped.
                layers.setDrawable(i, fromDrawable(layers.getDrawable(i)));
            }
            return layers;
        }
        Bitmap bitmap = toBitmap(drawable);
        return bitmap == null ? drawable : new RoundedDrawable(bitmap);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and the 2x2 minimum keeps createBitmap
        // from getting a size below 1. A colour drawable becomes a small bitmap that the shader
        // then stretches.
        int width = Math.max(drawable.getIntrinsicWidth(), 2);
        int height = Math.max(drawable.getIntrinsicHeight(), 2);
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    public RoundedDrawable setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == null) {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        }
        // null is treated as FIT_CENTER, and the matrix is rebuilt only when the type really
        // changes.
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateShaderMatrix();
        }
        return this;
    }

    public RoundedDrawable setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        // The border width changes the inset image area, so the bitmap has to be placed again, not
        // just redrawn.
        updateShaderMatrix();
        return this;
    }

    public RoundedDrawable setBorderColors(ColorStateList colors) {
        // A null list becomes colour 0, which is transparent, so the border disappears while its
        // width still insets the image.
        borderColors = colors != null ? colors : ColorStateList.valueOf(0);
        borderPaint.setColor(borderColors.getColorForState(getState(), Color.BLACK));
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
        return this;
    }

    @Override
    public boolean isStateful() {
        return borderColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returning true only when the colour changes tells the framework a redraw is needed.
        int color = borderColors.getColorForState(state, 0);
        if (borderPaint.getColor() != color) {
            borderPaint.setColor(color);
            return true;
        }
        return false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShaderMatrix();
    }

    /**
     * Places the bitmap in the bounds less the border, as the scale type says.
     */
    private void updateShaderMatrix() {
        Rect bounds = getBounds();
        borderRect.set(bounds);
        // A stroke is centred on its path, so insetting borderRect by half the width keeps the
        // border's outer edge on the bounds. drawableRect is inset by the full width, so the image
        // ends at the stroke's inner edge. Bounds of 100x100 with a 4 px border give borderRect
        // 2..98 and drawableRect 4..96.
        borderRect.inset(borderWidth / 2, borderWidth / 2);
        drawableRect.set(bounds);
        drawableRect.inset(borderWidth, borderWidth);

        float dw = drawableRect.width();
        float dh = drawableRect.height();
        float bw = bitmapRect.width();
        float bh = bitmapRect.height();
        shaderMatrix.reset();
        switch (scaleType) {
            case CENTER:
                // CENTER keeps the bitmap's pixel size and only centres it, cropping it or leaving
                // margins. Offsets are rounded to whole pixels.
                shaderMatrix.setTranslate((int) ((dw - bw) / 2 + 0.5f), (int) ((dh - bh) / 2 + 0.5f));
                break;
            case CENTER_CROP: {
                // The larger ratio makes the bitmap cover the whole area. A 200x100 bitmap in
                // 100x100 gives scale max(0.5, 1) = 1 and an x offset of (100-200)/2 = -50, which
                // crops 50 px from each side.
                float scale = Math.max(dw / bw, dh / bh);
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate((int) ((dw - bw * scale) / 2 + 0.5f), (int) ((dh - bh * scale) / 2 + 0.5f));
                break;
            }
            case CENTER_INSIDE: {
                // Capping the scale at 1 shrinks large bitmaps to fit but never enlarges small
                // ones.
                float scale = Math.min(1f, Math.min(dw / bw, dh / bh));
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate((int) ((dw - bw * scale) / 2 + 0.5f), (int) ((dh - bh * scale) / 2 + 0.5f));
                break;
            }
            case FIT_START:
                shaderMatrix.setRectToRect(bitmapRect, new RectF(0, 0, dw, dh), Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                shaderMatrix.setRectToRect(bitmapRect, new RectF(0, 0, dw, dh), Matrix.ScaleToFit.END);
                break;
            case FIT_XY:
                shaderMatrix.setRectToRect(bitmapRect, new RectF(0, 0, dw, dh), Matrix.ScaleToFit.FILL);
                break;
            default:
                // Any other type, FIT_CENTER and MATRIX included, is fitted and centred with its
                // aspect ratio kept.
                shaderMatrix.setRectToRect(bitmapRect, new RectF(0, 0, dw, dh), Matrix.ScaleToFit.CENTER);
                break;
        }
        // The placement above was worked out from the inset area's own origin. This shift moves it
        // to drawableRect's corner inside the bounds.
        shaderMatrix.postTranslate(drawableRect.left, drawableRect.top);
        bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (oval) {
            canvas.drawOval(drawableRect, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawOval(borderRect, borderPaint);
            }
        } else {
            // The image corner is reduced by the full border and the stroke path's corner by half
            // of it, so both curves share one outer radius. A radius of 10 with a 4 px border
            // gives 6 and 8, and neither goes below 0.
            float inner = Math.max(cornerRadius - borderWidth, 0);
            canvas.drawRoundRect(drawableRect, inner, inner, bitmapPaint);
            if (borderWidth > 0) {
                float outer = Math.max(cornerRadius - borderWidth / 2, 0);
                canvas.drawRoundRect(borderRect, outer, outer, borderPaint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the parts outside the rounded shape stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
