/*
 * Builds short view animations (fades, scale-and-fades, a slide, a zoom between a rectangle and a
 * fitted image) and sends each one through start. start sets the duration, can make the view
 * VISIBLE beforehand and GONE at the end, and wraps the caller's listener. Each public animation
 * method only picks the animation and the two show/hide flags. A null view makes start do nothing.
 * animateMatrix works apart from the others: it drives an ImageView's image matrix with a
 * ValueAnimator.
 */
package im.xinda.youdu.ui.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * Short view animations. Animations that show a view make it VISIBLE first; animations that hide
 * a view leave it GONE at their end, before the listener's onAnimationEnd runs.
 */
public final class ViewAnimator {

    private ViewAnimator() {
    }

    public static void fadeIn(View view, long duration) {
        fadeIn(view, duration, null);
    }

    public static void fadeIn(View view, long duration, Animation.AnimationListener listener) {
        // show is true, so a GONE view becomes VISIBLE before its alpha climbs from 0 and is seen
        // from the first frame.
        start(view, alpha(0f, 1f), duration, true, false, listener);
    }

    public static void fadeOut(View view, long duration) {
        // hideAtEnd leaves the view GONE once alpha reaches 0, so it stops taking layout space
        // instead of just being transparent.
        start(view, alpha(1f, 0f), duration, true, true, null);
    }

    public static void fadeInIcon(View view, long duration) {
        // The scale starts at half size and pivots on the view's centre, so the icon grows in
        // place while it fades in.
        start(view, scaleAndAlpha(0.5f, 1f, 0f, 1f), duration, true, false, null);
    }

    public static void fadeOutIcon(View view, long duration) {
        start(view, scaleAndAlpha(1f, 0.5f, 1f, 0f), duration, true, true, null);
    }

    public static void animateIn(View view, long duration) {
        Animation animation = alpha(0f, 1f);
        // The decelerating curve makes the fade quick at first and slow at the end.
        animation.setInterpolator(new DecelerateInterpolator());
        start(view, animation, duration, true, false, null);
    }

    public static void animateOut(View view, long duration) {
        animateOut(view, duration, null);
    }

    public static void animateOut(View view, long duration, Animation.AnimationListener listener) {
        Animation animation = alpha(1f, 0f);
        // The accelerating curve starts slowly and finishes fast, and the view turns GONE at the
        // end.
        animation.setInterpolator(new AccelerateInterpolator());
        start(view, animation, duration, true, true, listener);
    }

    /**
     * Slides the view up from below its own bottom edge; visibility is left to the caller.
     */
    public static void slideIn(View view, long duration, Animation.AnimationListener listener) {
        // Starting Y at RELATIVE_TO_SELF 1 offsets the view by its own full height, so it rises
        // exactly one height to its layout position; X never moves.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setInterpolator(new DecelerateInterpolator());
        // show is false, so the view must already be visible for the slide to be seen.
        start(view, animation, duration, false, false, listener);
    }

    public static void animateShow(View view, long duration) {
        start(view, scaleAndAlpha(0.8f, 1f, 0f, 1f), duration, true, false, null);
    }

    public static void animateDismiss(View view, long duration, Animation.AnimationListener listener) {
        Animation animation = scaleAndAlpha(1f, 0.8f, 1f, 0f);
        // fillAfter keeps the last frame (80% size, alpha 0) after the end. Since hideAtEnd is
        // false, the view still takes its place in layout until the caller changes it.
        animation.setFillAfter(true);
        start(view, animation, duration, false, false, listener);
    }

    /**
     * Zooms a view that fills parentRect between startRect (screen coordinates, like parentRect)
     * and the rectangle an image of imageWidth x imageHeight takes when fitted into the view. With
     * no image size the whole view is used. reverse runs from the fitted image back to startRect.
     */
    public static void animateZoom(View view, Rect startRect, Rect parentRect, int imageWidth, int imageHeight,
                                   long duration, boolean reverse, Animation.AnimationListener listener) {
        // Without two rectangles of positive size there is nothing to zoom from. reverse falls
        // back to animateDismiss and forward to fadeIn, both with the same listener.
        if (startRect == null || parentRect == null || parentRect.width() <= 0 || parentRect.height() <= 0
                || startRect.width() <= 0 || startRect.height() <= 0) {
            if (reverse) {
                animateDismiss(view, duration, listener);
            } else {
                fadeIn(view, duration, listener);
            }
            return;
        }
        float width = parentRect.width();
        float height = parentRect.height();
        float fitWidth = width;
        float fitHeight = height;
        // Fits the image into the parent with its aspect ratio kept. A 1080x1920 parent and a
        // 1000x500 image give scale min(1.08, 3.84) = 1.08 and a fitted area of 1080x540.
        if (imageWidth > 0 && imageHeight > 0) {
            float scale = Math.min(width / imageWidth, height / imageHeight);
            fitWidth = imageWidth * scale;
            fitHeight = imageHeight * scale;
        }
        // These are the offsets of the centred fitted area inside the parent. In the example,
        // fitLeft is 0 and fitTop is (1920-540)/2 = 690.
        float fitLeft = (width - fitWidth) / 2;
        float fitTop = (height - fitHeight) / 2;
        // These scales shrink the fitted area onto startRect, and the two axes differ when the
        // aspect ratios differ. A 100x50 startRect gives 100/1080 and 50/540, both about 0.0926.
        float scaleX = startRect.width() / fitWidth;
        float scaleY = startRect.height() / fitHeight;
        // dx and dy make fitLeft*scaleX + dx equal startRect.left - parentRect.left, so the scaled
        // fitted corner lands on startRect. With startRect at (200, 300) and the parent at (0, 0),
        // dx = 200 and dy = 300 - 690*0.0926, about 236.
        float dx = startRect.left - parentRect.left - fitLeft * scaleX;
        float dy = startRect.top - parentRect.top - fitTop * scaleY;

        AnimationSet set = new AnimationSet(true);
        if (reverse) {
            // Both scales pivot at (0, 0), the view's top-left corner, which the dx and dy
            // arithmetic above relies on.
            set.addAnimation(new ScaleAnimation(1f, scaleX, 1f, scaleY, 0f, 0f));
            set.addAnimation(new TranslateAnimation(0f, dx, 0f, dy));
            // fillAfter holds the view shrunk over startRect after the reverse zoom, instead of
            // letting it snap back to full size.
            set.setFillAfter(true);
        } else {
            set.addAnimation(new ScaleAnimation(scaleX, 1f, scaleY, 1f, 0f, 0f));
            set.addAnimation(new TranslateAnimation(dx, 0f, dy, 0f));
        }
        set.setInterpolator(new DecelerateInterpolator());
        // Only the forward zoom makes the view VISIBLE, and neither direction hides it at the end.
        start(view, set, duration, !reverse, false, listener);
    }

    /**
     * Moves the image matrix of view from one matrix to another, value by value.
     */
    public static void animateMatrix(Context context, final ImageView view, Matrix from, Matrix to) {
        // Both matrices are read once into nine-value arrays, so every frame interpolates between
        // the same two endpoints.
        final float[] start = new float[9];
        final float[] end = new float[9];
        from.getValues(start);
        to.getValues(end);
        final float[] current = new float[9];
        final Matrix matrix = new Matrix();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            for (int i = 0; i < 9; i++) {
                // Each entry moves linearly by the animated fraction f. A scale entry going from 1
                // to 2 is 1.5 at f = 0.5.
                current[i] = start[i] + (end[i] - start[i]) * f;
            }
            matrix.setValues(current);
            view.setImageMatrix(matrix);
        });
        animator.start();
    }

    private static Animation alpha(float from, float to) {
        return new AlphaAnimation(from, to);
    }

    /**
     * The scale pivots at the centre (RELATIVE_TO_SELF 0.5). AnimationSet(true) makes scale and
     * alpha share one interpolator.
     */
    private static Animation scaleAndAlpha(float fromScale, float toScale, float fromAlpha, float toAlpha) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(fromScale, toScale, fromScale, toScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
        return set;
    }

    private static void start(final View view, Animation animation, long duration, boolean show, final boolean hideAtEnd,
                              final Animation.AnimationListener listener) {
        if (view == null) {
            return;
        }
        // Drops any animation still attached to the view, so the new one does not stack on top of
        // it.
        view.clearAnimation();
        if (show) {
            view.setVisibility(View.VISIBLE);
        }
        animation.setDuration(duration);
        // The wrapper sets GONE before it forwards onAnimationEnd, so the caller's listener
        // already sees the view hidden. A null listener only skips the forwarding.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                if (listener != null) {
                    listener.onAnimationStart(a);
                }
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (hideAtEnd) {
                    view.setVisibility(View.GONE);
                }
                if (listener != null) {
                    listener.onAnimationEnd(a);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                if (listener != null) {
                    listener.onAnimationRepeat(a);
                }
            }
        });
        view.startAnimation(animation);
    }
}
