/*
 * A rounded, flat-colored button whose fill, border and text colors come from one of three
 * palettes chosen by a style attribute, each with normal, pressed and disabled sets. onTouchEvent
 * tracks the pressed flag, and onDraw paints the matching shapes before the text. When not
 * pressed, onDraw draws the disabled colors under the normal colors at overlayAlpha, so 0 shows
 * fully disabled and 255 fully normal. Once the view has been drawn, setEnabled fades overlayAlpha
 * over about 640 ms on a background executor; before that it sets the value directly.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.utils.AppUtils;

public class ColorGradButton extends AppCompatButton {

    /**
     * Radius for the one-argument constructor; the attribute constructor replaces it with the
     * corner attribute converted from dp to pixels.
     */
    private int cornerRadius = 30;

    private int normalBgColor;
    private int pressBgColor;
    private int disableBgColor;

    private int normalBorderColor;
    private int pressBorderColor;
    private int disableBorderColor;

    private int normalTextColor;
    private int pressTextColor;
    private int disableTextColor;

    private Paint paint = new Paint();

    /**
     * Built lazily in onDraw from the current size and dropped by onLayout on size changes; while
     * it is null, setEnabled treats the view as not yet drawn.
     */
    private RectF outerRect;
    /**
     * Inset by 1 px on each side so the 2 px border stroke, centered on this edge, stays within
     * the view.
     */
    private RectF innerRect;

    private boolean pressed;
    /**
     * setEnabled fades only when this differs from the requested state, then stores the requested
     * state here; lockButton sets it to true.
     */
    private boolean locked;

    private Handler handler = new Handler();

    /**
     * Shared by the two fade tasks: fade-out stops when it turns true and fade-in stops when it
     * turns false, so starting one fade ends a running fade of the other kind.
     */
    private boolean animating;
    /**
     * Opacity from 0 to 255 of the normal colors drawn over the disabled ones.
     */
    private int overlayAlpha;

    public ColorGradButton(Context context) {
        super(context);
    }

    public ColorGradButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ColorGradButton);

        // Index 0 is the corner size in dp and index 1 the palette style, both defaulting to 0.
        int corner = a.getInteger(0, 0);
        int style = a.getInteger(1, 0);

        a.recycle();
        applyStyle(style);
        // Transparent background so only the rounded shapes drawn in onDraw show.
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        cornerRadius = AppUtils.dp2px(context, corner);
    }

    private void applyStyle(int style) {
        // Styles 0, 1 and 2 each pick a palette; any other value leaves every color at 0, which is
        // fully transparent.
        switch (style) {
            case 0: {
                normalBgColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_normal_bg);
                pressBgColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_press_bg);
                disableBgColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_disable_bg);

                normalBorderColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_normal_border);
                pressBorderColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_press_border);
                disableBorderColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_disable_border);

                normalTextColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_normal_text);
                pressTextColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_press_text);
                disableTextColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_disable_text);
            } break;

            case 1: {
                normalBgColor = ContextCompat.getColor(getContext(), R.color.white_big_button_normal_bg);
                pressBgColor = ContextCompat.getColor(getContext(), R.color.white_big_button_press_bg);
                disableBgColor = ContextCompat.getColor(getContext(), R.color.white_big_button_disable_bg);

                normalBorderColor = ContextCompat.getColor(getContext(), R.color.white_big_button_normal_border);
                pressBorderColor = ContextCompat.getColor(getContext(), R.color.white_big_button_press_border);
                disableBorderColor = ContextCompat.getColor(getContext(), R.color.white_big_button_disable_border);

                normalTextColor = ContextCompat.getColor(getContext(), R.color.white_big_button_normal_text);
                pressTextColor = ContextCompat.getColor(getContext(), R.color.white_big_button_press_text);
                disableTextColor = ContextCompat.getColor(getContext(), R.color.white_big_button_disable_text);
            } break;

            case 2: {
                normalBgColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_normal_bg);
                pressBgColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_press_bg);
                disableBgColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_disable_bg);

                normalBorderColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_normal_border);
                pressBorderColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_press_border);
                disableBorderColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_disable_border);

                normalTextColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_normal_text);
                pressTextColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_press_text);
                disableTextColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_disable_text);
            } break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw Background
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);

        if (outerRect == null) {
            outerRect = new RectF(0, 0, getWidth(), getHeight());
        }
        if (innerRect == null) {
            innerRect = new RectF(1, 1, getWidth()-1, getHeight()-1);
        }

        // Pressed colors also need the view to be enabled, so a disabled button shows no press.
        if (pressed && isEnabled()) {

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressBgColor);
            canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(pressBorderColor);
            canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);

            setTextColor(pressTextColor);
        }else {
            // The disabled layer is skipped only when the normal layer above it is fully opaque,
            // and the normal layer only when it is fully transparent.
            if (overlayAlpha != 255) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(disableBgColor);
                canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(disableBorderColor);
                canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);
            }
            if (overlayAlpha != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlpha(normalBgColor, overlayAlpha));
                canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(withAlpha(normalBorderColor, overlayAlpha));
                canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);
            }
            // The text color moves from the disabled color to the normal color in step with
            // overlayAlpha.
            setTextColor(blendColors(disableTextColor, normalTextColor, overlayAlpha));
        }

        // The label is drawn last so it sits on top of the shapes.
        super.onDraw(canvas);
    }

    public void lockButton() {
        if (isEnabled()) {
            locked = true;
            // Calls super directly, so no fade runs and overlayAlpha keeps its value.
            super.setEnabled(false);
        }
    }

    /**
     * Interpolates each ARGB channel linearly with ratio 0 to 255: ratio 0 gives color1 and 255
     * gives color2, while 128 between opaque black and opaque white gives each RGB channel 255 *
     * 128 / 255 = 128.
     */
    private int blendColors(int color1, int color2, int ratio) {
        // The unsigned shift makes an opaque alpha come out as 255 rather than negative.
        int a1 = (color1>>>24);
        int r1 = (color1&0x00FF0000)>>16;
        int g1 = (color1&0x0000FF00)>>8;
        int b1 = (color1&0x000000FF);

        int a2 = (color2>>>24);
        int r2 = (color2&0x00FF0000)>>16;
        int g2 = (color2&0x0000FF00)>>8;
        int b2 = (color2&0x000000FF);

        return Color.argb(
                a1 + (a2-a1) * ratio / 255,
                r1 + (r2-r1) * ratio / 255,
                g1 + (g2-g1) * ratio / 255,
                b1 + (b2-b1) * ratio / 255);
    }

    private int withAlpha(int color, int alpha) {
        int r = (color&0x00FF0000)>>16;
        int g = (color&0x0000FF00)>>8;
        int b = (color&0x000000FF);

        return Color.argb(alpha, r, g, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                pressed = true;
                invalidate();
            }break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                pressed = false;
                invalidate();
            }break;

            default:break;
        }

        // Returns the superclass result, so the button's normal click handling still runs.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A layout change drops both rects so the next onDraw rebuilds them at the new size.
        if (changed) {
            innerRect = null;
            outerRect = null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only when locked differs from enabled. A non-null outerRect means the view has
        // drawn, so the change fades; before that, overlayAlpha jumps straight to its end value.
        if (locked ^ enabled) {
            locked = enabled;
            if (outerRect != null) {
                if (enabled) {
                    startFadeIn();
                } else {
                    startFadeOut();
                }
            }else {
                if (enabled) {
                    overlayAlpha = 255;
                }else {
                    overlayAlpha = 0;
                }
            }
        }
        // The enabled state itself changes at once; only the colors fade.
        super.setEnabled(enabled);
    }

    Task fadeOutTask = new Task() {
        @Override
        public synchronized void run() {
            overlayAlpha = 256;
            animating = false;
            for (int i = 1; i <= 16; i++) {
                if (animating) {
                    break;
                }
                overlayAlpha -= 16;
                handler.post(() -> ColorGradButton.this.invalidate());
                try {
                    Thread.sleep(40);
                } catch (Exception e2) {
                }
            }
            animating = true;
        }
    };
    private void startFadeOut() {
        // Runs on the global executor so the 40 ms sleeps stay off the UI thread.
        TaskExecutors.getGlobalExecutor().execute(fadeOutTask);
    }

    Task fadeInTask = new Task() {
        @Override
        public void run() {
            // Starting at -1 makes 16 steps of 16 end exactly at 255, with the first step at 15;
            // setting animating to true stops a running fade-out.
            overlayAlpha = -1;
            animating = true;
            for (int i = 1; i <= 16; i++) {
                if (!animating) {
                    break;
                }
                overlayAlpha += 16;
                handler.post(() -> ColorGradButton.this.invalidate());
                try {
                    Thread.sleep(40);
                }catch (Exception e) {
                }
            }
            animating = false;
        }
    };
    private void startFadeIn() {
        TaskExecutors.getGlobalExecutor().execute(fadeInTask);
    }
}
