/*
 * A ViewPager that reports touches to an OnLongTouchListener and detects a long press after 400
 * ms. On pages with index in noLongTouchRange (first inclusive, second exclusive) it acts as a
 * plain ViewPager. mode is 0 while pressed or idle, 1 once paging has scrolled, and 2 once a long
 * press fired. A scroll cancels a pending long press, a long press makes the pager consume later
 * moves, and an ACTION_UP still in mode 0 counts as a click.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.PointF
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class TouchViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private val touchStart = PointF()
    /**
     * The default (0, 0) is an empty range, so long-press tracking applies on every page.
     */
    var noLongTouchRange: Pair<Int, Int> = Pair(0, 0)
    var mode = 0
    private val longPressRunnable = Runnable {
        // The runnable checks mode when it runs, so a scroll or an up during the 400 ms stops it
        // from firing.
        if (mode == 0) {
            mode = 2
            fireTouch(touchStart, true, false)
        }
    }

    /**
     * Outside the range every event is intercepted, so onTouchEvent sees touches that children
     * would otherwise take.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isInNoLongTouchRange)
            return super.onInterceptTouchEvent(ev)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (isInNoLongTouchRange)
            return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart.set(event.x, event.y)
                val handler = handler
                // 按下400毫秒后视为长按
                handler?.postDelayed(longPressRunnable, 400L)
                fireTouch(touchStart, false, false)
                // mode is reset after posting the runnable, which is fine because the runnable
                // only reads mode when it runs.
                mode = 0
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val handler = handler
                handler?.removeCallbacks(longPressRunnable)
                fireTouch(PointF(event.x, event.y), false, true)

                // onClick fires only on ACTION_UP when neither a long press nor a scroll happened;
                // ACTION_CANCEL never clicks.
                if (event.action == MotionEvent.ACTION_UP && mode == 0) {
                    onLongTouchListener?.onClick(this, PointF(event.x, event.y))
                }
                mode = 0
            }
        }
        // After a long press, later events are consumed and reported with isLongTouch true, so the
        // pager does not page. The up event reset mode to 0, so it reaches super.
        return if (mode == 2) {
            fireTouch(PointF(event.x, event.y), true, false)
            true
        } else
            super.onTouchEvent(event)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        // The first nonzero scroll offset cancels the pending long press and reports an up at the
        // start point. mode 1 keeps this from repeating.
        if (positionOffsetPixels != 0) {
            if (mode != 1) {
                mode = 1
                val handler = handler
                handler?.removeCallbacks(longPressRunnable)
                fireTouch(touchStart, false, true)
            }
        }
    }

    /**
     * Reading this has side effects: inside the range it cancels any pending long press and resets
     * mode each time.
     */
    private val isInNoLongTouchRange: Boolean
        private get() {
            if (currentItem < noLongTouchRange.second && currentItem >= noLongTouchRange.first) {
                val handler = handler
                handler?.removeCallbacks(longPressRunnable)
                mode = 0
                return true
            }
            return false
        }

    private fun fireTouch(pointF: PointF, isLongTouch: Boolean, isUp: Boolean) {
        onLongTouchListener?.onTouch(this, pointF, isLongTouch, isUp)
    }

    /**
     * May be null, in which case gestures are tracked but nothing is reported.
     */
    var onLongTouchListener: OnLongTouchListener? = null

    interface OnLongTouchListener {
        fun onTouch(touchViewPager: TouchViewPager, pointF: PointF, isLongTouch: Boolean, isUp: Boolean)
        fun onClick(touchViewPager: TouchViewPager, pointF: PointF)
    }

    companion object
}
