/*
 * A ViewPager that pulls like a rubber band at the first and last page. A drag outward past the
 * edge moves the whole pager by half the finger movement, and the pager slides back when the
 * finger lifts or the gesture is cancelled. The view does not track page changes itself, so the
 * caller must keep setCurrentIndex and setPagerCount in step. onInterceptTouchEvent records the
 * down position, onTouchEvent turns moves into offsets, and the release restores the saved bounds.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;

public class DispatchViewPager extends ViewPager {
    /**
     * The pager's resting position, captured when a pull starts and emptied after the slide back;
     * empty means no pull is in progress.
     */
    private Rect edgeBounds = new Rect();
    private int pagerCount = 3;
    private int currentIndex = 0;
    /**
     * False while a pull is in progress; onTouchEvent then consumes moves without passing them to
     * ViewPager, so pages do not scroll.
     */
    public boolean scrollEnabled = true;
    /**
     * Set on ACTION_DOWN and updated on each edge-page move, so each dx is measured from the
     * previous event.
     */
    private float lastTouchX = 0f;
    private boolean intercept = false;

    public DispatchViewPager(Context context) {
        super(context,null);
    }

    public DispatchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOffscreenPageLimit(1);
    }
    public void setPagerCount(int pagerCount){
        this.pagerCount = pagerCount;
    }
    public void setCurrentIndex(int currentIndex){
        this.currentIndex = currentIndex;
        this.intercept = false;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isDispatch = super.dispatchTouchEvent(ev);
        return isDispatch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() ==  MotionEvent.ACTION_DOWN)
            lastTouchX = ev.getX();
        boolean intercept = super.onInterceptTouchEvent(ev);
        return intercept ;
    }

    public void setIntercept(boolean isIntercept){
        this.intercept = isIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // With pagerCount 1, index 0 is both the first and the last page, so both branches
                // run and the pull works in either direction.
                if (currentIndex==0||currentIndex==pagerCount-1)
                {
                    final float x = event.getX();
                    final float dx = x - lastTouchX;
                    lastTouchX = x;
                    if (currentIndex==0)
                    {
                        if (dx>0)
                        {
                            // A move must exceed 10 px to start or extend a pull; dx 24 shifts the
                            // pager right by 12.
                            if (dx>10)
                            {
                                startDrag(dx);
                            }else//未到阈值
                            {
                                if (!scrollEnabled)
                                {
                                    int toLeft=(int)(dx*0.5f);
                                    // Smaller moves during a pull still shift the pager by half,
                                    // but never left of its resting left edge.
                                    if (getLeft()+toLeft>=edgeBounds.left)
                                        layout(getLeft()+toLeft,getTop(),getRight()+toLeft,getBottom());
                                }
                            }
                        }
                    }
                    if (currentIndex==pagerCount-1)
                    {
                        if (dx<0)
                        {
                            if (dx<-10)
                            {
                                startDrag(dx);
                            }else
                            {
                                if (!scrollEnabled)
                                {
                                    int toRight=(int)(dx*0.5f);
                                    if (getRight()+toRight<=edgeBounds.right)
                                        layout(getLeft()+toRight,getTop(),getRight()+toRight,getBottom());
                                }
                            }

                        }
                    }
                }else
                {
                    scrollEnabled=true; //中间页复位
                }
                if (!scrollEnabled) {//不可拖拽
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                onTouchRelease();
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchRelease();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void startDrag(float dx) {
        // Bounds are captured once per pull, so later calls keep the original resting position.
        if (edgeBounds.isEmpty()) {
            edgeBounds.set(getLeft(), getTop(), getRight(), getBottom());
        }
        scrollEnabled = false;
        // Half the delta, truncated toward zero: dx -15 gives -7.
        int move=(int)(dx*0.5f);
        layout(getLeft()+move, getTop(), getRight()+move, getBottom());
    }

    /**
     * ACTION_UP and ACTION_CANCEL both restore the position.
     */
    private void onTouchRelease() {
        if (!edgeBounds.isEmpty()) {
            resetLayout();
        }
    }

    private void resetLayout() {
        // The animation runs from the current offset to zero while layout jumps straight to rest,
        // so the pager appears to slide back over 200 ms; a pager 30 px right of rest animates
        // from 30 to 0.
        TranslateAnimation ta = new TranslateAnimation(getLeft() - edgeBounds.left, 0f, 0f, 0f);
        ta.setDuration(200);
        startAnimation(ta);
        layout(edgeBounds.left, edgeBounds.top, edgeBounds.right, edgeBounds.bottom);
        // Emptying the bounds lets the next pull capture fresh ones and tells onTouchRelease that
        // no pull is active.
        edgeBounds.setEmpty();
        scrollEnabled = true;
    }

}
