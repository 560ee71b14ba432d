/*
 * Lets the user drag the floating identify window by touch and then slides it back to a screen
 * edge. A touch down records the raw finger point and the window's x/y in the shared layoutParams
 * of the owning IdentifyFloatWindow. Moves past a small threshold update those params through its
 * WindowManager. On up or cancel the window snaps to the nearer side, and animateWindowTo steps
 * there by re-posting itself on the main executor. While that animation runs, every touch is
 * ignored.
 */
package im.xinda.youdu.ui.service

import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.utils.AppUtils

/**
 * Set on both the window's main view and its list, so a drag that starts on either one moves the
 * whole window.
 */
class DragTouchListener(private val owner: IdentifyFloatWindow) : View.OnTouchListener {
    /**
     * True once a move has passed the threshold since the last down, which is what lets up or
     * cancel start the snap.
     */
    private var moved: Boolean = false
    private var animating: Boolean = false
    private val touchDown = PointF()
    private val windowOrigin = Point()

    /**
     * Always returns false, so the event is not consumed and click listeners on the same views
     * still run.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (animating) {
            return false
        }

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                touchDown.set(event.rawX, event.rawY)
                windowOrigin.set(owner.layoutParams.x, owner.layoutParams.y)
                moved = false
            }

            MotionEvent.ACTION_UP -> if (moved) {
                val screenWidth = AppUtils.getScreenWidth(YouduApp.getContext())
                val width = owner.floatMainView!!.getMeasuredWidth()
                val margin = AppUtils.dp2px(YouduApp.getContext(), 0f)

                var windowLeft = owner.layoutParams.x
                val mid = windowLeft + width / 2
                windowLeft = if (mid >= screenWidth / 2) screenWidth - margin - width else margin

                animateWindowTo(windowLeft)
            }

            // The squared distance from the down point is compared with the squared limit, so no
            // square root is needed; with a limit of 100 the finger must move more than 10 px. The
            // check stays relative to the down point, so a finger that returns within 10 px leaves
            // the window where it is.
            MotionEvent.ACTION_MOVE -> if ((event.rawX - touchDown.x) * (event.rawX - touchDown.x)
                    + (event.rawY - touchDown.y) * (event.rawY - touchDown.y) > TOUCH_MOVE_LIMIT_DISTANCE) {
                moved = true

                // The window follows the finger: its new position is the origin saved at down plus
                // the finger's total offset.
                owner.layoutParams.x = windowOrigin.x + (event.rawX - touchDown.x).toInt()
                owner.layoutParams.y = windowOrigin.y + (event.rawY - touchDown.y).toInt()
                if (owner.windowManager == null) {
                    return false
                }
                owner.windowManager!!.updateViewLayout(owner.floatMainView, owner.layoutParams)
            }

            // Works like the up case but keeps an 8dp margin from the edge, while up uses 0dp.
            MotionEvent.ACTION_CANCEL -> if (moved) {
                val screenWidth = AppUtils.getScreenWidth(YouduApp.getContext())
                val width = owner.floatMainView!!.getMeasuredWidth()
                val margin = AppUtils.dp2px(YouduApp.getContext(), 8f)

                var windowLeft = owner.layoutParams.x
                val mid = windowLeft + width / 2
                // Chooses an edge by the window's centre. For example, with screenWidth 1080,
                // width 1068 and x 30, mid is 564, which is at least 540, so x becomes 1080 - 8dp
                // - 1068.
                windowLeft = if (mid >= screenWidth / 2) screenWidth - margin - width else margin

                animateWindowTo(windowLeft)
            }
        }

        return false
    }

    /**
     * Moves x one step toward dstX and then posts itself again. It stops once x equals dstX or
     * when the window has been removed and windowManager is null; each of those cases clears
     * animating.
     */
    private fun animateWindowTo(dstX: Int) {
        if (owner.windowManager == null) {
            animating = false
            return
        }

        if (dstX == owner.layoutParams.x) {
            animating = false
            return
        }

        // Saves the window's current y through the file model each step, before x changes.
        AppRuntime.instance.modelManager.fileModel.setIntSetting(owner.layoutParams.y)

        animating = true

        // Each step covers a fifth of the remaining distance, kept between 2dp and 10dp. The lower
        // bound is capped at the remaining distance, so a step never passes dstX. For example, if
        // 10dp is 30 px and 300 px remain, 60 is cut to 30.
        val deltaX = dstX - owner.layoutParams.x
        var animateDelta = deltaX / 5

        val maxAnimDelta = AppUtils.dp2px(YouduApp.getContext(), 10f)
        val minAnimDelta = Math.min(Math.abs(dstX - owner.layoutParams.x),
                AppUtils.dp2px(YouduApp.getContext(), 2f))

        if (Math.abs(animateDelta) > maxAnimDelta) {
            animateDelta = if (dstX - owner.layoutParams.x < 0) maxAnimDelta * -1 else maxAnimDelta
        }

        if (Math.abs(animateDelta) < minAnimDelta) {
            animateDelta = if (dstX - owner.layoutParams.x < 0) minAnimDelta * -1 else minAnimDelta
        }

        // A zero step jumps straight to dstX, so the loop still ends.
        owner.layoutParams.x = if (animateDelta == 0) dstX else animateDelta + owner.layoutParams.x
        owner.windowManager!!.updateViewLayout(owner.floatMainView, owner.layoutParams)

        // Step again on the main thread until the window reaches dstX
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                animateWindowTo(dstX)
            }
        })
    }

    companion object {
        /**
         * 触摸点移动超过该距离才认为是发生了移动
         */
        private val TOUCH_MOVE_LIMIT_DISTANCE = 10 * 10
    }
}
