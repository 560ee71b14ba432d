/*
 * Stand-in for image-zoom-crop's PhotoView (io.togoto.imagezoomcrop is not served).
 * An ImageView that shows its picture at a set scale, centred on the crop frame that the bounds
 * listener reports, and cuts that frame out as a bitmap. No gestures: the scale is set by code.
 */
package io.togoto.imagezoomcrop.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /** Reports the crop frame, in this view's coordinates. */
    public interface ImageBoundsListener {
        Rect getImageBounds();
    }

    private ImageBoundsListener boundsListener;
    private float scale = 1f;
    private float mediumScale;
    private float maximumScale;
    private final Matrix drawMatrix = new Matrix();

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);
    }

    public void setImageBoundsListener(ImageBoundsListener listener) {
        this.boundsListener = listener;
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    /** The scale is kept at or below the maximum scale once one is set. */
    public void setScale(float scale) {
        this.scale = maximumScale > 0 ? Math.min(scale, maximumScale) : scale;
        applyMatrix();
    }

    /**
     * The smallest scale at which the drawable covers the whole crop frame: a 400 x 300 picture
     * and a 600 x 600 frame give 2.0. Before layout the view's own size stands for the frame;
     * with no size yet, or no drawable, it is 1.
     */
    public float getScaleToCover(Drawable drawable) {
        Rect frame = getFrame();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || frame.isEmpty()) {
            return 1f;
        }
        return Math.max((float) frame.width() / drawable.getIntrinsicWidth(),
                (float) frame.height() / drawable.getIntrinsicHeight());
    }

    /** The part of the picture inside the crop frame, as shown. */
    public Bitmap getCroppedImage() {
        Rect frame = getFrame();
        if (frame.isEmpty()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-frame.left, -frame.top);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            canvas.concat(drawMatrix);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyMatrix();
    }

    private Rect getFrame() {
        Rect frame = boundsListener != null ? boundsListener.getImageBounds() : null;
        if (frame == null || frame.isEmpty()) {
            frame = new Rect(0, 0, getWidth(), getHeight());
        }
        return frame;
    }

    /** Scales the drawable and centres it on the crop frame. */
    private void applyMatrix() {
        if (drawMatrix == null) {
            return; // ImageView's constructor sets a src drawable before this class's fields exist
        }
        Drawable drawable = getDrawable();
        drawMatrix.reset();
        if (drawable != null) {
            Rect frame = getFrame();
            drawMatrix.postScale(scale, scale);
            drawMatrix.postTranslate(frame.exactCenterX() - drawable.getIntrinsicWidth() * scale / 2f,
                    frame.exactCenterY() - drawable.getIntrinsicHeight() * scale / 2f);
        }
        setImageMatrix(drawMatrix);
    }
}
