/*
 * A RelativeLayout that fills itself with backgroundColor and, on a touch-down while idle, grows a
 * circle or a scaled bitmap around the touch point or the view centre. onTouchEvent picks the
 * centre and calls startRipple, which takes the end radius from computeExtraRadius and a per-step
 * increment from radiusPerStep. startRipple then runs a worker thread that sets rippleRadius
 * through radiusAtStep each step and posts invalidate through handler. onDraw reads animating,
 * touchX, touchY and rippleRadius, the state it shares with that thread. The listener gets
 * onRippleStart at once and onRippleMiddle when growth ends.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class RippleRL extends RelativeLayout {

    public static final int DEFAULT_RIPPLE_COLOR = Color.argb(125, 255, 255, 255);
    public static final int TRANSPARENT_COLOR = Color.argb(0, 0, 0, 0);

    private Paint ripplePaint;
    private float rippleRadius;

    private float touchX;
    private float touchY;

    /**
     * Radius drawn around the centre before any growth; it is computed only in the constructor,
     * where getWidth and getHeight are still 0 because layout has not run.
     */
    private int baseRadius;

    /**
     * 动画时间
     */
    private int animationTime = 884;

    /**
     * Milliseconds per animation step; times become step counts by integer division, e.g. 884 ms
     * gives 22 steps and the 240 ms default hold gives 6.
     */
    private int stepSize = 40;

    /**
     * 默认延时
     */
    private int defaultExtraTime = stepSize * 6;

    /**
     * Set true when a ripple starts and false when its worker thread ends; onTouchEvent ignores
     * touch-downs while it is true, so a second thread is not started during a ripple.
     */
    private boolean animating = false;

    private Handler handler = new Handler();

    private int mode;
    private int startMode;
    private int endDistance;

    /**
     * 扩散模式 0 填充, 1 边框
     */
    private int paintStyle;
    private int paintColor;
    private boolean haveAnimation = true;

    /**
     * 动画结束后延时
     */
    private int extraTime = defaultExtraTime;

    /**
     * 水波纹中动画
     */
    private RippleListener listener;

    private Context context;

    /**
     * 图片
     */
    private Bitmap bitmap;

    /**
     * 记录点击位置
     */
    private PointF touchPoint = new PointF();

    /**
     * 背景色
     */
    Paint backgroundPaint = new Paint();
    private int backgroundColor;

    private int toSteps(int timeInMiliseconds) {
        return timeInMiliseconds / stepSize;
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float maxOf(float x1, float x2, float x3, float x4) {
        return Math.max(x1, Math.max(x2, Math.max(x3, x4)));
    }

    /**
     * Returns how far the circle grows beyond baseRadius: -1 uses the farthest corner, -2 the
     * farthest edge, -3 the nearest edge, and any other value is a length passed to
     * AppUtils.toPixels. For a 100x60 view touched at (20, 10) with baseRadius 0, -1 gives the
     * corner distance 94.34 rounded up to 95, -2 gives 80 and -3 gives 10.
     */
    private int computeExtraRadius(float x, float y) {
        float extra = 0;
        float baseRadius = this.baseRadius;

        switch (endDistance) {
            case -3:
            case -2:
                float closeLeft = Math.abs(x);
                float closeTop = Math.abs(y);
                float closeRight = Math.abs((getWidth() - x));
                float closeBottom = Math.abs(getHeight() - y);

                if (endDistance == -2) {
                    extra = maxOf(closeLeft, closeBottom, closeTop, closeRight);
                } else {
                    // Negating the maximum of the negated distances yields their minimum, the
                    // nearest edge.
                    extra = -1 * maxOf(-1 * closeLeft, -1 * closeBottom,
                            -1 * closeTop, -1 * closeRight);
                }
                break;
            case -1:
                float dstTL = distance(x, y, 0, 0);
                float dstBL = distance(x, y, 0, getHeight());
                float dstTR = distance(x, y, getWidth(), 0);
                float dstBR = distance(x, y, getWidth(), getHeight());

                extra = maxOf(dstTL, dstBL, dstBR, dstTR);
                break;
            default:
                extra = AppUtils.toPixels(context, endDistance);
        }

        // An end inside baseRadius gives no growth rather than a shrinking ripple.
        if (extra > baseRadius) {
            return (int) Math.ceil(extra) - this.baseRadius;
        } else {
            return 0;
        }
    }

    /**
     * 水波纹
     *
     * @param pointX
     * @param pointY
     */
    private void startRipple(float pointX, float pointY) {

        int endRadius = computeExtraRadius(pointX, pointY);
        //水波纹结束半径

        animating = true;
        float rippleIncrement = radiusPerStep(endRadius);

        //水波纹在动画时间内应该增加至结束半径
        final int frameCount = toSteps(animationTime);
        // With default values this is 22 growth steps plus 6 hold steps, so totalFrames is 28.
        final int totalFrames = frameCount + toSteps(extraTime);
        //动画结束水波纹保持时间

        new Thread(() -> {
            // Runs off the UI thread, so every redraw and listener call is posted through handler.
            // The loop runs totalFrames + 1 times. Through the hold frames the radius stays at
            // its value for step frameCount.
            for (int i = 0; i <= totalFrames; i++) {
                rippleRadius = radiusAtStep(Math.min(i + 1, frameCount), rippleIncrement);

                //水波纹更新
                handler.post(() -> invalidate());

                // Step frameCount is the first step at the end radius, so onRippleMiddle marks the
                // end of growth, not its halfway point.
                if (i + 1 == frameCount) {
                    if (listener != null) {
                        handler.post(() -> listener.onRippleMiddle());
                    }
                }

                // Once the view is not VISIBLE the loop stops after this step; animating is still
                // reset below, but no redraw is posted unless the view is visible.
                if (getVisibility() != View.VISIBLE)
                    break;

                try {
                    // With the default stepSize this sleeps 33 ms, so the 29 iterations take
                    // roughly 0.96 s before the ripple disappears.
                    Thread.sleep(stepSize - 7);
                } catch (Exception e) {
                    // ignore
                }
            }

            animating = false;
            if (getVisibility() == View.VISIBLE) {
                handler.post(() -> invalidate());
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        backgroundPaint.setColor(backgroundColor);
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), backgroundPaint);
        if (animating) {
            if (bitmap == null) {
                canvas.drawCircle(touchX, touchY, (rippleRadius + baseRadius), ripplePaint);
            } else {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The bitmap is stretched into a square whose half side is the current total
                // radius, centred on the ripple centre.
                Rect dst = new Rect((int) (touchX - rippleRadius - baseRadius),
                        (int) (touchY - rippleRadius - baseRadius),
                        (int) (touchX + baseRadius + rippleRadius),
                        (int) (touchY + baseRadius + rippleRadius));

                canvas.drawBitmap(bitmap, src, dst, ripplePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchPoint.x = event.getX();
        touchPoint.y = event.getY();

        if (!haveAnimation) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN && !animating) {
            switch (startMode) {
                case 0:
                    touchX = event.getX();
                    touchY = event.getY();
                    break;
                case 1:
                    touchX = getWidth() / 2.f;
                    touchY = getHeight() / 2.f;
                    break;
                default:
                    break;
            }

            startRipple(touchX, touchY);

            if (listener != null) {
                listener.onRippleStart();
            }
        }
        // Returning false means the view does not claim the gesture, so normally only the
        // ACTION_DOWN of each gesture reaches this method.
        return false;
    }

    /**
     * 扩散距离每一帧
     *
     * @param endRadius
     * @return rippleincrement
     */
    private float radiusPerStep(int endRadius) {
        // Growth must reach endRadius at step frameCount. Mode 0 adds the same amount each step;
        // mode 1 adds the increment times 1, 2, 3 and so on, and since that sum up to n is
        // n(n+1)/2 the increment is 2E/(n(n+1)). With E 95 and n 22 this is about 0.3755, and 253
        // times it gives 95.
        int frameCount = toSteps(animationTime);//动画帧数
        float rippleIncrement;

        switch (mode) {
            case 0:
                rippleIncrement = endRadius * 1.f / frameCount;
                break;

            case 1:
                rippleIncrement = 2.f * endRadius / (1 + frameCount) / frameCount;
                break;

            default:
                // Any other mode gets this increment, but radiusAtStep returns 0 for it, so only
                // baseRadius is drawn.
                rippleIncrement = 20.f;
                break;
        }
        return rippleIncrement;
    }

    /*
        计算step时，应该的radius
    */
    private float radiusAtStep(int step, float rippleincrement) {
        float radius;

        switch (mode) {
            case 0:
                radius = (rippleincrement * step);

                break;
            case 1:
                // (1 + step) * step is always even, so the integer division by 2 loses nothing
                // before the float multiply.
                radius = ((1 + step) * step / 2 * (rippleincrement));

                break;

            default:
                radius = 0.f;
                break;
        }


        return radius;
    }

    public interface RippleListener {
        void onRippleStart();

        void onRippleMiddle();
    }

    /**
     * 扩张模式，0 线性，1 加速
     *
     * @param linearMode
     */
    public void setMode(boolean linearMode) {
        // true selects mode 1, the accelerating growth, and false selects mode 0, constant growth.
        this.mode = linearMode ? 1 : 0;
    }

    /**
     * 动画开始模式, 0 touch point, 1 center
     *
     * @param touchPoint
     */
    public void setStartMode(boolean touchPoint) {
        // true centres the ripple on the touch point, false on the view centre.
        this.startMode = touchPoint ? 0 : 1;
    }

    /**
     * 动画结束模式 > 0 , border distance,
     * <p>
     * -1 , furthest distance
     * -2, farthest border
     * -3, nearest border
     *
     * @param distance
     */
    public void setEndDistance(int distance) {
        this.endDistance = distance;
    }

    /**
     * 动画扩张模式，0 , 填充， 1 镂空
     *
     * @param fillMode
     */
    public void setPaintStyle(boolean fillMode) {
        // Changes only the paint; the paintStyle field is read just in the constructor.
        if (fillMode) {
            ripplePaint.setStyle(Paint.Style.FILL);
        } else {
            ripplePaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * 动画颜色
     *
     * @param color
     */
    public void setPaintColor(int color) {
        this.paintColor = color;
        ripplePaint.setColor(paintColor);
    }

    /**
     * 设置动画时间，毫秒
     */
    public void setAnimationTime(int animationTime) {
        this.animationTime = animationTime;
    }

    /**
     * 设置动画后保持时间，毫秒
     */
    public void setExtraTime(int extraTime) {
        this.extraTime = extraTime;
    }

    public int getExtraTime() {
        return extraTime;
    }

    /**
     * 设置动画后填充图片
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBackgourndColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public RippleRL(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.setWillNotDraw(false);

        // Unset attributes give accelerating growth from the touch point out to the farthest
        // corner, a semi-transparent white ripple, the 884 ms and 240 ms times and a transparent
        // background.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RippleRL);
        mode = ta.getInt(R.styleable.RippleRL_rrl_mode, 1);
        startMode = ta.getInt(R.styleable.RippleRL_rrl_start_mode, 0);
        endDistance = ta.getInt(R.styleable.RippleRL_rrl_end_distance, -1);
        paintStyle = ta.getInt(R.styleable.RippleRL_rrl_bitmap_style, 0);
        paintColor = ta.getInt(R.styleable.RippleRL_rrl_ripple_color, DEFAULT_RIPPLE_COLOR);
        animationTime = ta.getInt(R.styleable.RippleRL_rrl_animation_time, animationTime);
        extraTime = ta.getInt(R.styleable.RippleRL_rrl_extra_time, defaultExtraTime);
        backgroundColor = ta.getInt(R.styleable.RippleRL_rrl_backgroud_color, TRANSPARENT_COLOR);

        // A resource id of -1 means no bitmap, so the ripple is drawn as a circle.
        int bitmap_id = ta.getResourceId(R.styleable.RippleRL_rrl_ripple_bitmap, -1);
        ta.recycle();

        if (bitmap_id != -1) {
            bitmap = ResourceUtils.getBitmap2(bitmap_id);
        }

        ripplePaint = new Paint();
        ripplePaint.setStrokeWidth(20);
        ripplePaint.setColor(paintColor);

        baseRadius = Math.min(getWidth(), getHeight()) * 2 / 5;

        if (paintStyle == 0) {
            ripplePaint.setStyle(Paint.Style.FILL);
        } else {
            ripplePaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Reads no attributes.
     */
    public RippleRL(Context context, AttributeSet attrs, int defStyle) {
        // Fields keep their zero defaults here, so mode, startMode and endDistance are 0 and the
        // ripple color is 0 until the setters are called.
        super(context, attrs, defStyle);

        this.context = context;
        this.setWillNotDraw(false);

        ripplePaint = new Paint();
        ripplePaint.setStrokeWidth(20);
        ripplePaint.setColor(paintColor);
    }

    /**
     * Overloads View.setOnTouchListener rather than replacing it; it only stores the ripple
     * callbacks.
     */
    public void setOnTouchListener(RippleListener listener) {
        this.listener = listener;
    }

    public void setHaveAnimation(boolean haveAnimation) {
        this.haveAnimation = haveAnimation;
    }
}
