/*
 * Shows a bitmap that the user can drag, pinch-zoom and rotate through a transform matrix, then
 * snaps it back into a valid position. On the first draw after a bitmap is set, layoutImage builds
 * a centered fit matrix for each of the four right-angle orientations and sets the scale limits.
 * onTouchEvent turns gestures into changes to currentMatrix, and updateFromMatrix reads rotation,
 * scale and center back out of it. clampToBounds and snapToRightAngle use those values to pick a
 * targetMatrix, which is animated to on release. Taps, double taps, long presses and vertical drag
 * progress are reported through ActionListener.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.loader.ImageTargetUtils;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.TouchBinder;

public class AdjustSelfImageView extends AppCompatImageView implements ImageTarget {
    /**
     * currentMatrix is the live transform; startMatrix is captured when a gesture starts, so each
     * move re-applies the whole offset from the start instead of adding small deltas.
     */
    Matrix currentMatrix, startMatrix;
    /**
     * The centered fit layouts for 0°, 90°, 180° and 270°, rebuilt by layoutImage for the current
     * view size.
     */
    Matrix fitMatrix;
    Matrix rotate90Matrix, rotate180Matrix, rotate270Matrix;
    /**
     * Where the next snap animation ends; it is used only in a pass that sets snapping.
     */
    Matrix targetMatrix;
    int touchMode; // 0:none, 1:dragging, 2:scaling.
    PointF startTouch;
    /**
     * Finger span and angle taken when the second pointer goes down; pinch scale and rotation are
     * measured against them.
     */
    float startDistance, startAngle;
    /**
     * Set during one touch event so that the end of onTouchEvent animates to targetMatrix instead
     * of setting the matrix at once; it is cleared there.
     */
    boolean snapping;
    /**
     * Scale that fits the bitmap inside the view at 0°/180° (H) and at 90°/270° (V).
     */
    float baseScaleH;
    float baseScaleV;
    /**
     * Extra factor that makes the fitted image fill the other view dimension (A for 0°/180°, B for
     * 90°/270°); a double tap zooms by it.
     */
    float fitScaleA;
    float fitScaleB;
    /**
     * minScale is the smaller of five sixths of baseScaleH and the pixels per dp; maxScale is
     * three times that.
     */
    float minScale;
    float maxScale;
    private Context context;
    /**
     * Both are derived from a matrix by updateFromMatrix; rotation is in degrees in [0, 360).
     */
    private float scale;
    private float rotation;
    /**
     * An odd count marks a first tap and an even count a second tap; lastClickTime is when the
     * first tap was released.
     */
    private int clickCount;
    private long lastClickTime;
    /**
     * While locked, onTouchEvent consumes events without moving the image; resetState locks the
     * view and setImageBitmap unlocks it.
     */
    private boolean sizeInitialized, locked;
    /**
     * Rotation starts only once the pinch angle passes 20°; startRotation holds the angle at that
     * moment so the image does not jump.
     */
    private boolean rotating;
    float startRotation;
    private boolean dragged;
    /**
     * Center of the image in view coordinates and the pivot used when clampToBounds rescales.
     */
    private PointF center;
    private int bitmapWidth;
    private int bitmapHeight;
    private boolean fitHorizontal, fitVertical;
    private ActionListener listener;
    private long downTime;
    private String uri;
    private int position;
    private Handler handler = new Handler();
    private boolean touchEnabled = true;
    /**
     * True once a long press has been handled or a drag has begun, so neither the delayed runnable
     * nor ACTION_UP reports it again.
     */
    private boolean longPressFired = false;

    private int screenWidth;
    private int screenHeight;
    private float density;

    /**
     * Set by a second tap so that the pending single-click callback skips onClick.
     */
    private boolean clickPending;

    /**
     * Drag progress from 0 to 70, taken from the vertical drag distance; reset on release.
     */
    private int dragProgress = 0;

    public void setTouchEnable(boolean enable) {
        touchEnabled = enable;
    }

    /**
     * Posted 600 ms after ACTION_DOWN. It acts only if the finger is still in single-touch mode
     * and nothing has been reported yet, then vibrates and reports through onDoubleTap.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (touchMode == 1 && !longPressFired) {
                longPressFired = true;
                if (listener != null) {
                    AppUtils.vibrate(100L);
                    listener.onDoubleTap();
                }
            }
        }
    };

    public AdjustSelfImageView(Context context) {
        this(context, null);
    }

    public void setLock(boolean lock) {
        this.locked = lock;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public interface ActionListener {
        void onClick();
        void onDoubleTap();
        void onDragProgress(int drapProgress);
    }

    public AdjustSelfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Provisional center: half the screen width and half the height below the status bar,
        // until layoutImage or updateFromMatrix replaces it.
        center = new PointF(AppUtils.getScreenWidth(context) / 2, (AppUtils.getScreenHeight(context) - AppUtils.getStatusBarHeight(context)) / 2);

        setScaleType(ScaleType.MATRIX);
        currentMatrix = new Matrix();
        startMatrix = new Matrix();
        fitMatrix = new Matrix();
        rotate90Matrix = new Matrix();
        rotate180Matrix = new Matrix();
        rotate270Matrix = new Matrix();
        targetMatrix = new Matrix();

        touchMode = 0;
        startTouch = new PointF();
        startDistance = 1f;
        startAngle = 0f;
        topLeft = new PointF();
        topRight = new PointF();
        bottomLeft = new PointF();
        bottomRight = new PointF();
        resetState();

        screenWidth = AppUtils.getScreenWidth(context);
        screenHeight = AppUtils.getScreenHeight(context);
        // dp2px of 1 gives pixels per dp; it converts drag distance to dp and caps minScale.
        density = AppUtils.dp2px(context, 1f);
    }

    /**
     * Returns the gesture state to defaults and locks the view; the corner points are replaced by
     * new objects.
     */
    private void resetState() {
        scale = 1f;
        rotation = 0f;
        startDistance = 1f;
        startAngle = 0f;
        dragged = false;
        locked = true;
        fitVertical = true;
        fitHorizontal = true;
        clickCount = 0;
        snapping = false;
        topLeft = new PointF();
        topRight = new PointF();
        bottomLeft = new PointF();
        bottomRight = new PointF();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        // Consumes events while locked, so neither the default handling nor the parent acts on
        // them.
        if (locked) {
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Takes the matrix from the view itself, so a drag starts from whatever is on
                // screen, including the end of a snap animation.
                startMatrix.set(getImageMatrix());
                startTouch.set(event.getX(), event.getY());
                touchMode = 1;
                dragged = false;
                longPressFired = false;
                downTime = System.currentTimeMillis();

                // Cancelled by UP, CANCEL or a second pointer, or by the dragged check at the end
                // of this method.
                handler.postDelayed(longPressRunnable, 600);
                break;

            // Marks the gesture as dragged and falls through to UP, so a cancel takes the
            // release-and-clamp path and never counts as a tap.
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                dragged = true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                if (!dragged) {
                    clickCount++;
                    if (clickCount % 2 == 1) {
                        // A first tap held longer than 600 ms counts as a long press if the
                        // runnable has not already reported one.
                        if (System.currentTimeMillis() - downTime > 600) {//长按
                            clickCount = 0;
                            if (!longPressFired && touchMode == 1) {
                                longPressFired = true;
                                if (listener != null) {
                                    AppUtils.vibrate(100L);
                                    listener.onDoubleTap();
                                }
                            }
                        } else {
                            // Otherwise onClick is scheduled for 300 ms later. For example,
                            // releases at 0 ms and 200 ms make the second tap set clickPending, so
                            // the callback skips onClick and a double-tap snap runs instead.
                            clickPending = false;
                            lastClickTime = System.currentTimeMillis();
                            handler.postDelayed(() -> {
                                if (!clickPending) {
                                    clickCount = 0;
                                    if (listener != null) {
                                        listener.onClick();
                                    }
                                }
                            }, 300);
                        }
                    } else if (clickCount % 2 == 0) {
                        // A second tap counts only within 300 ms of the first. Zeroing
                        // lastClickTime stops a slow tap from pairing with a later one.
                        if (System.currentTimeMillis() - lastClickTime < 300) {
                            clickPending = true;
                            snapping = true;
                            snapToRightAngle(event);
                        }
                        lastClickTime = 0;
                    }
                } else {
                    // On release, progress above 30 reports 71, a value moves never produce
                    // because they cap at 70; otherwise it reports 0.
                    if (listener != null) {
                        if (dragProgress > 30) {
                            listener.onDragProgress(70 + 1);
                        } else {
                            listener.onDragProgress(0);
                        }
                        dragProgress = 0;
                    }
                    // After a drag or pinch, the image animates only when clamping actually
                    // changes the matrix.
                    Matrix targetMatrix_ = clampToBounds(currentMatrix);
                    if (!sameMatrix(targetMatrix_, currentMatrix)) {
                        clickPending = false;
                        snapping = true;
                        targetMatrix.set(targetMatrix_);
                    }
                }

                // Every release ends the gesture, so the next DOWN starts a fresh one.
                touchMode = 0;
                dragged = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                handler.removeCallbacks(longPressRunnable);
                startDistance = spanDistance(event);
                // Pinch mode needs the fingers more than 10 px apart, because the span is later
                // used as a divisor.
                if (startDistance > 10f) {
                    startMatrix.set(currentMatrix);
                    startAngle = rotationAngle(event);
                    touchMode = 2;
                    rotating = false;
                }
                dragged = false;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture; the remaining finger does nothing until
                // the next ACTION_DOWN.
                touchMode = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1 && event.getPointerCount() >= 1) {
                    // The parent may intercept when vertical movement stays under an eighth of the
                    // screen height and the image does not reach past the edge on the side it is
                    // being dragged toward. Otherwise the image keeps the swipe for panning.
                    if (Math.abs(event.getY() - startTouch.y) < screenHeight / 8 && !isOutOfBounds(event.getX() < startTouch.x)) {
                        requestParentDisallowIntercept(false);
                    } else {
                        requestParentDisallowIntercept(true);
                    }
                    // A drag starts only after the finger moves more than 10 px (squared distance
                    // above 100).
                    if ((event.getX() - startTouch.x) * (event.getX() - startTouch.x) + (event.getY() - startTouch.y) * (event.getY() - startTouch.y) > 100) {
                        dragged = true;
                        currentMatrix.set(startMatrix);
                        currentMatrix.postTranslate(event.getX() - startTouch.x, event.getY() - startTouch.y);

                        // Drag progress and shrinking apply only at the base fit scale of a
                        // right-angle orientation, within a tiny tolerance.
                        if (listener != null
                                && (isHorizontal() && (scale < baseScaleH + 0.000001)
                                || isVertical() && (scale < baseScaleV + 0.000001))
                                ) {
                            // Progress is half the vertical distance in dp, minus 20, clamped to
                            // 0..70. For example, 60 dp gives 10 and 200 dp gives 70.
                            int dragProgressNew = Math.min(70, Math.max(0, (int) (Math.abs(event.getY() - startTouch.y) / density / 2) - 20));
                            if (dragProgress != dragProgressNew) {
                                dragProgress = dragProgressNew;
                                listener.onDragProgress(dragProgress);
                            }

                            // The image shrinks about its own center as progress grows; progress
                            // 70 gives a factor of 0.65.
                            float scale4Drag = 1 - dragProgress * 1f / 200;
                            RectF bounds = mapBounds(currentMatrix);
                            currentMatrix.postScale(scale4Drag, scale4Drag, bounds.centerX(), bounds.centerY());
                        }
                    }
                } else if (touchMode == 2 && event.getPointerCount() >= 2) {
                    float newDistance = spanDistance(event);
                    float newAngle = rotationAngle(event) - startAngle;
                    if (newDistance > 10f) {
                        requestParentDisallowIntercept(true);
                        currentMatrix.set(startMatrix);
                        updateFromMatrix(currentMatrix);
                        // Scale is relative to the starting span; fingers moving from 200 px to
                        // 300 px apart give 1.5.
                        float scale = newDistance / startDistance;
                        PointF center = midpoint(event);
                        currentMatrix.postScale(scale, scale, center.x, center.y);
                        // A 20° dead zone comes first. If the angle crosses at 21° and reaches
                        // 30°, the image turns 9°.
                        if (!rotating && Math.abs(newAngle) > 20f) {
                            rotating = true;
                            startRotation = newAngle;
                        }
                        if (rotating) {
                            currentMatrix.postRotate(newAngle - startRotation, center.x, center.y);
                        }
                        dragged = true;
                    } else {
                        requestParentDisallowIntercept(false);
                    }
                }
                break;
        }

        // Any drag cancels the pending long press and blocks a later one in the same gesture.
        if (dragged && !longPressFired) {
            handler.removeCallbacks(longPressRunnable);
            longPressFired = true;
        }

        if (snapping) {
            snapping = false;
            // currentMatrix takes the target at once, so the next gesture and updateFromMatrix see
            // the end state of the animation.
            ViewAnimator.animateMatrix(context, this, currentMatrix, targetMatrix);
            currentMatrix.set(targetMatrix);
        } else {
            setImageMatrix(currentMatrix);
        }
        // Keeps rotation, scale and center in step with currentMatrix after every event.
        updateFromMatrix(currentMatrix);
        return true;
    }

    public void requestParentDisallowIntercept(boolean disallow) {
        getParent().requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * Double-tap handling. If the image sits exactly at one of the four fit layouts, it zooms by
     * that orientation's fill factor around the tap point and clamps. If it does not, it returns
     * to the fit layout nearest the current rotation.
     */
    private void snapToRightAngle(MotionEvent event) {
        updateFromMatrix(currentMatrix);
        float pivotX1 = event.getX();
        float pivotY1 = event.getY();
        int matchingIndex = -1;
        if (sameMatrix(currentMatrix, fitMatrix)) {
            matchingIndex = 0;
            targetMatrix.set(fitMatrix);
            targetMatrix.postScale(fitScaleA, fitScaleA, pivotX1, pivotY1);
        } else if (sameMatrix(currentMatrix, rotate90Matrix)) {
            matchingIndex = 1;
            targetMatrix.set(rotate90Matrix);
            targetMatrix.postScale(fitScaleB, fitScaleB, pivotX1, pivotY1);
        } else if (sameMatrix(currentMatrix, rotate180Matrix)) {
            matchingIndex = 2;
            targetMatrix.set(rotate180Matrix);
            targetMatrix.postScale(fitScaleA, fitScaleA, pivotX1, pivotY1);
        } else if (sameMatrix(currentMatrix, rotate270Matrix)) {
            matchingIndex = 3;
            targetMatrix.set(rotate270Matrix);
            targetMatrix.postScale(fitScaleB, fitScaleB, pivotX1, pivotY1);
        }
        if (matchingIndex != -1) {
            Matrix clamped = clampToBounds(targetMatrix);
            targetMatrix.set(clamped);
        } else {
            targetMatrix.set(matrixForRotation());
        }
    }

    /**
     * Compares all nine values within 1e-6, so only matrices that are numerically identical match.
     */
    private boolean sameMatrix(Matrix a, Matrix b) {
        float[] va = new float[9];
        a.getValues(va);
        float[] vb = new float[9];
        b.getValues(vb);
        for (int i = 0; i < 9; i++) {
            if (Math.abs(va[i] - vb[i]) > 0.000001)
                return false;
        }
        return true;
    }

    /**
     * Applies only the affine rows of the matrix; the perspective values 6–8 are ignored.
     */
    private PointF mapPoint(Matrix matrix, PointF point) {
        float[] v = new float[9];
        matrix.getValues(v);
        PointF result = new PointF();
        result.x = v[0] * point.x + v[1] * point.y + v[2];
        result.y = v[3] * point.x + v[4] * point.y + v[5];
        return result;
    }

    private PointF topLeft, topRight, bottomLeft, bottomRight;

    private float min4(float a, float b, float c, float d) {
        return Math.min(a, Math.min(b, Math.min(c, d)));
    }

    private float max4(float a, float b, float c, float d) {
        return Math.max(a, Math.max(b, Math.max(c, d)));
    }

    /**
     * Axis-aligned bounding box of the four transformed bitmap corners; as a side effect it
     * replaces the corner fields.
     */
    private RectF mapBounds(Matrix matrix) {
        mapCorners(matrix);
        PointF pmin = new PointF();
        PointF pmax = new PointF();
        pmin.x = min4(topLeft.x, bottomLeft.x, topRight.x, bottomRight.x);
        pmin.y = min4(topLeft.y, bottomLeft.y, topRight.y, bottomRight.y);
        pmax.x = max4(topLeft.x, bottomLeft.x, topRight.x, bottomRight.x);
        pmax.y = max4(topLeft.y, bottomLeft.y, topRight.y, bottomRight.y);
        return new RectF(pmin.x, pmin.y, pmax.x, pmax.y);
    }


    private void mapCorners(Matrix matrix) {
        topLeft = mapPoint(matrix, new PointF(0, 0));
        topRight = mapPoint(matrix, new PointF(bitmapWidth, 0));
        bottomLeft = mapPoint(matrix, new PointF(0, bitmapHeight));
        bottomRight = mapPoint(matrix, new PointF(bitmapWidth, bitmapHeight));
    }

    private float spanDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle of the vector from pointer 1 to pointer 0. A near-vertical pair returns 90 or 270,
     * while other pairs use atan2's range of -180 to 180.
     */
    private float rotationAngle(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        if (Math.abs(dx) < 0.000001) {
            if (event.getY(0) > event.getY(1)) {
                return 90;
            }
            return 270;
        }
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private PointF midpoint(MotionEvent event) {
        float mx = (event.getX(0) + event.getX(1)) / 2f;
        float my = (event.getY(0) + event.getY(1)) / 2f;
        return new PointF(mx, my);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A null bitmap is passed to the view but leaves the sizes and gesture state unchanged.
        if (bitmap == null) {
            return;
        }

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // Clearing this makes the next onDraw run layoutImage, once the view size is known.
        sizeInitialized = false;

        resetState();

        setLock(false);
        TouchBinder.bindTouchCallback(this, null);
    }

    /**
     * The larger of maxScale and the fill zoom, so a double-tap target is never clamped down. For
     * example, baseScaleH 0.5 and fitScaleA 2.4 give 1.2, and a maxScale of 1.25 wins.
     */
    private float computeMaxScale(boolean horizontal) {
        if (horizontal) {
            return Math.max(maxScale, baseScaleH * fitScaleA);
        }
        return Math.max(maxScale, baseScaleV * fitScaleB);
    }

    private float computeMinScale(boolean horizontal) {
        if (horizontal) {
            return Math.min(baseScaleH, minScale);
        }
        return Math.min(baseScaleV, minScale);
    }

    public void applyFitMatrix() {
        currentMatrix.set(fitMatrix);
        setImageMatrix(fitMatrix);
    }

    public void animateToFit() {
        ViewAnimator.animateMatrix(context, this, currentMatrix, fitMatrix);
        currentMatrix.set(fitMatrix);
    }

    public void setAction(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * When horizontal is true, x is tested against the right edge (x ≤ width); otherwise it is
     * tested against the left edge (x ≥ 0).
     */
    private boolean isInsideEdge(float x, boolean horizontal) {
        if (horizontal) { // right edge
            if (x > getWidth()) {
                return false;
            } else {
                return true;
            }
        } else { // left edge
            if (x < 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Picks the fit layout for the nearest right angle: [0,45) and [315,360) map to 0°, 100° maps
     * to 90°, and so on. It returns the shared field, and the callers copy it with set.
     */
    public Matrix matrixForRotation() {
        if (rotation < 45) {
            return fitMatrix;
        }
        if (rotation < 135) {
            return rotate90Matrix;
        }
        if (rotation < 225) {
            return rotate180Matrix;
        }
        if (rotation < 315) {
            return rotate270Matrix;
        }
        return fitMatrix;
    }

    private boolean isRightAngle() {
        return isHorizontal() | isVertical();
    }

    private boolean isHorizontal() {
        // The 1e-6 tolerance means only exact right angles count, such as those reached by
        // snapping to a fit layout.
        return Math.abs(rotation - 0) < 0.000001 || Math.abs(rotation - 180) < 0.000001;
    }

    private boolean isVertical() {
        return Math.abs(rotation - 90) < 0.000001 || Math.abs(rotation - 270) < 0.000001;
    }

    /**
     * At a right angle, it pulls the scale back into its limits around center, then shifts each
     * axis. A gap on one side is closed by moving the image flush to that edge if it overhangs the
     * opposite edge by at least the gap; otherwise the image is centered on that axis. Any other
     * angle snaps to the nearest fit layout.
     */
    private Matrix clampToBounds(Matrix matrix) {
        Matrix result = new Matrix();
        if (isRightAngle()) {
            result.set(matrix);

            boolean isHorizontal = false;
            if (Math.abs(rotation - 0) < 0.000001 || Math.abs(rotation - 180) < 0.000001) {
                isHorizontal = true;
            }
            float minScale = computeMinScale(isHorizontal);
            float maxScale = computeMaxScale(isHorizontal);

            if (scale < minScale) {
                result.postScale(minScale / scale, minScale / scale, center.x, center.y);
            } else if (scale > maxScale) {
                result.postScale(maxScale / scale, maxScale / scale, center.x, center.y);
            }

            // This overwrites the view's scale, rotation and center with values from result;
            // onTouchEvent recomputes them from currentMatrix afterwards.
            updateFromMatrix(result);
            RectF mapBounds = mapBounds(result);
            float width = mapBounds.right - mapBounds.left;
            float height = mapBounds.bottom - mapBounds.top;
            int viewWidth = getWidth();
            // Before layout the view reports zero size, so the screen size stands in for it.
            if (viewWidth == 0 && context != null) {
                viewWidth = AppUtils.getScreenWidth(context);
            }
            int viewHeight = getHeight();
            if (viewHeight == 0 && context != null) {
                viewHeight = AppUtils.getScreenHeight(context) - AppUtils.getStatusBarHeight(context);
            }

            float tx = 0;
            float ty = 0;
            // Example: view width 1000, left 100 and width 600 give right 700. Since 700 - 1000 <
            // 100, tx = 300 - 200 = 100 and the new left is 200, which is centered.
            if (mapBounds.left > 0) {
                if (mapBounds.right - viewWidth >= mapBounds.left) {
                    tx = -mapBounds.left;
                } else {
                    tx = -(mapBounds.right - viewWidth) - (viewWidth - width) / 2;
                }
            } else {
                if (mapBounds.right < viewWidth) {
                    if (Math.abs(mapBounds.left) >= viewWidth - mapBounds.right) {
                        tx = viewWidth - mapBounds.right;
                    } else {
                        tx = Math.abs(mapBounds.left) + (viewWidth - width) / 2;
                    }
                }
            }

            if (mapBounds.top > 0) {
                if (mapBounds.bottom - viewHeight >= mapBounds.top) {
                    ty = -mapBounds.top;
                } else {
                    ty = -(mapBounds.bottom - viewHeight) - (viewHeight - height) / 2;
                }
            } else {
                if (mapBounds.bottom < viewHeight) {
                    if (Math.abs(mapBounds.top) >= viewHeight - mapBounds.bottom) {
                        ty = viewHeight - mapBounds.bottom;
                    } else {
                        ty = Math.abs(mapBounds.top) + (viewHeight - height) / 2;
                    }
                }
            }
            result.postTranslate(tx, ty);
        } else {
            return matrixForRotation();
        }
        return result;
    }

    /**
     * True when any corner's x lies past the right edge (horizontal) or the left edge; only x
     * coordinates are checked.
     */
    public boolean isOutOfBounds(boolean horizontal) {
        float v[] = new float[9];
        currentMatrix.getValues(v);
        float tx1 = v[0] * 0 + v[1] * 0 + v[2];
        float tx2 = v[0] * 0 + v[1] * bitmapHeight + v[2];
        float tx3 = v[0] * bitmapWidth + v[1] * 0 + v[2];
        float tx4 = v[0] * bitmapWidth + v[1] * bitmapHeight + v[2];
        boolean outOfBounds = isInsideEdge(tx1, horizontal) & isInsideEdge(tx2, horizontal) & isInsideEdge(tx3, horizontal) & isInsideEdge(tx4, horizontal);
        return !outOfBounds;
    }

    /**
     * Maps the bitmap's top edge from (0,0) to (w,0). Its angle gives rotation and its length
     * divided by w gives the uniform scale. For example, scale 0.5 rotated 90° maps it to (0,
     * 0.5w), giving rotation 90 and scale 0.5; center is the mapped bitmap midpoint.
     */
    public void updateFromMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        float x = v[0] * bitmapWidth + v[1] * 0 + v[2];
        float x0 = v[0] * 0 + v[1] * 0 + v[2];
        float dx = x - x0;
        float y = v[3] * bitmapWidth + v[4] * 0 + v[5];
        float y0 = v[3] * 0 + v[4] * 0 + v[5];
        float dy = y - y0;
        rotation = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (rotation < 0) {
            rotation += 360;
        }
        scale = (float) Math.sqrt(dx * dx + dy * dy) / bitmapWidth;

        float tx = v[0] * (bitmapWidth / 2.0f) + v[1] * (bitmapHeight / 2.0f) + v[2];
        float ty = v[3] * (bitmapWidth / 2.0f) + v[4] * (bitmapHeight / 2.0f) + v[5];
        center.x = tx;
        center.y = ty;
    }

    @Override
    public void setBitmap2(Bitmap bitmap, boolean animate) {
        setImageBitmap(bitmap);
        if (animate) {
            ViewAnimator.fadeIn(this, 300L);
        }
    }

    @Override
    public void setSelect(boolean selected) {
    }

    @Override
    public void clear() {
        ImageTargetUtils.clearTarget(AdjustSelfImageView.this);
    }


    @Override
    public void setDrawable(Drawable drawable) {
        // Marking the size as initialized stops onDraw from running layoutImage and switching back
        // to the matrix scale type. Single taps then reach onClick through the TouchBinder
        // callback.
        sizeInitialized = true;
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageDrawable(drawable);

        TouchBinder.bindTouchCallback(this, new TouchBinder.TouchCallback() {
            @Override
            public int getCapabilities() {
                return 0;
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
            }

            @Override
            public void onDoubleClick(View v) {
            }

            @Override
            public void onPressStateChanged(View v, final boolean pressed) {

            }
        });
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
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
     * Builds the four fit layouts from the view size. The 0°/180° pair fits the bitmap as it is,
     * and the 90°/270° pair fits it with width and height swapped.
     */
    private void layoutImage(int width, int height) {
        setScaleType(ScaleType.MATRIX);
        center = new PointF(width / 2f, height / 2f);
        float v[] = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        float scale1, scale2;
        float offsetBaseX = 0, offsetBaseY = 0;

        // Compares aspect ratios by cross-multiplying. For example, a 2000x1000 bitmap in a
        // 1000x1600 view fits the width with scale1 0.5, a displayed height of 500, and fitScaleA
        // 3.2.
        if (bitmapWidth * height >= bitmapHeight * width) {
            scale1 = 1f * width / bitmapWidth;
            offsetBaseY = bitmapHeight * scale1;
            scale2 = (float) height / offsetBaseY;
            offsetBaseX = width;
        } else {
            scale1 = 1f * height / bitmapHeight;
            offsetBaseX = bitmapWidth * scale1;
            scale2 = (float) width / offsetBaseX;
            offsetBaseY = height;
        }
        baseScaleH = scale1;
        fitScaleA = scale2;
        // With baseScaleH 0.5 and 3 px per dp, minScale is min(0.4167, 3) = 0.4167 and maxScale is
        // 1.25.
        minScale = Math.min(baseScaleH * 5 / 6, density);
        maxScale = minScale * 3;


        fitMatrix.setValues(v);
        fitMatrix.postScale(baseScaleH, baseScaleH, 0, 0);
        // Centers the scaled image; in the example above the shift is (0, 550).
        fitMatrix.postTranslate(
                (width - offsetBaseX) / 2, (height - offsetBaseY) / 2);
        currentMatrix.set(fitMatrix);
        updateFromMatrix(fitMatrix);


        rotate180Matrix.setValues(v);
        rotate180Matrix.postScale(baseScaleH, baseScaleH, 0, 0);
        // Rotating 180° about the origin puts the image in the negative quadrant. The shift of
        // (1000, 1050) in the example brings it back to x 0..1000, y 550..1050.
        rotate180Matrix.postRotate(180f, 0, 0);
        rotate180Matrix.postTranslate(
                (offsetBaseX + width) / 2, (offsetBaseY + height) / 2);

        if (height * bitmapHeight >= width * bitmapWidth) {
            scale1 = 1f * width / bitmapHeight;
            offsetBaseY = bitmapWidth * scale1;
            scale2 = (float) height / offsetBaseY;
            offsetBaseX = width;
        } else {
            scale1 = 1f * height / bitmapWidth;
            offsetBaseX = bitmapHeight * scale1;
            scale2 = (float) width / offsetBaseX;
            offsetBaseY = height;
        }
        baseScaleV = scale1;
        fitScaleB = scale2;

        rotate90Matrix.setValues(v);
        rotate90Matrix.postScale(baseScaleV, baseScaleV, 0, 0);
        // Rotating 90° maps (x, y) to (-y, x), so the image lies left of the origin until the
        // shift moves it right.
        rotate90Matrix.postRotate(90, 0, 0);
        rotate90Matrix.postTranslate(
                (width + offsetBaseX) / 2, (height - offsetBaseY) / 2);

        rotate270Matrix.setValues(v);
        rotate270Matrix.postScale(baseScaleV, baseScaleV, 0, 0);
        rotate270Matrix.postRotate(-90, 0, 0);
        rotate270Matrix.postTranslate(
                (width - offsetBaseX) / 2, (height + offsetBaseY) / 2);

        setImageMatrix(fitMatrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Layout waits for the first draw after a new bitmap, because only then are getWidth and
        // getHeight the real view size.
        if (!sizeInitialized) {
            sizeInitialized = true;
            layoutImage(getWidth(), getHeight());
        }
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
        }
    }
}
