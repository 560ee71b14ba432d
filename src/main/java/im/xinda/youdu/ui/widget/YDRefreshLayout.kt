/*
 * Wraps a PtrFrameLayout so callers can place any content view under a pull-to-refresh header and
 * end each refresh after a minimum visible time. When a pull starts, the PtrHandler records the
 * start time and notifies the listener. The caller later calls triggerRefresh, and
 * DelayedRefresher then posts the header's showResult no sooner than 300 ms after that start.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.adapter.base.RefreshHeaderHandler
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class YDRefreshLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    // 最后一次刷新的时间
    private var lastRefreshTime: Long = 0

    // 开始刷新回调
    private var onRefreshBeginListener: OnRefreshBeginListener? = null
    private var checkCanPullDownListener: CheckCanPullDownListener? = null
    private var delayedRefresher = DelayedRefresher()
    private lateinit var ptrFrame: PtrFrameLayout

    private var contentFrame: FrameLayout
    private lateinit var ptrUIHandler: RefreshHeaderHandler

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_ydrefresh, this)
        ptrFrame = findViewById<PtrFrameLayout>(R.id.yd_refresh_prt_frame)
        contentFrame = findViewById<FrameLayout>(R.id.yd_refresh_content_fl)
        ptrUIHandler = RefreshHeaderHandler()
        ptrFrame.addPtrUIHandler(ptrUIHandler)
        ptrFrame.setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // 设置了下拉检查回调时由回调决定能否下拉
                if (checkCanPullDownListener != null) {
                    return checkCanPullDownListener!!.checkCanPullDown()
                }
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // DelayedRefresher reads this start time to enforce the 300 ms minimum.
                lastRefreshTime = System.currentTimeMillis()
                if (onRefreshBeginListener != null) {
                    onRefreshBeginListener?.onRefreshBegin()
                } else {
                    // With no listener, nothing is expected to call triggerRefresh, so the refresh
                    // is ended here, still subject to the 300 ms minimum.
                    delayedRefresher.scheduleRefresh(true)
                }
            }
        })
        ptrFrame.disableWhenHorizontalMove(true)
    }

    fun setOnRefreshBeginListener(listener: OnRefreshBeginListener?) { onRefreshBeginListener = listener }

    fun setCheckCanPullDownListener(listener: CheckCanPullDownListener?) { checkCanPullDownListener = listener }

    /**
     * Replaces whatever content was set before, so only one view is hosted at a time.
     */
    fun setContentView(view: View) {
        contentFrame.removeAllViews()
        contentFrame.addView(view)
    }

    fun triggerRefresh(refresh: Boolean) {
        delayedRefresher.scheduleRefresh(refresh)
    }

    /**
     * 通过delayedRefresher来触发刷新结束的事件
     */
    private inner class DelayedRefresher {
        /**
         * Example: a pull that began at t=1000 and a call at t=1100 give a delay of 200. A call at
         * t=1500 gives a raw value of -200, which is clamped to 0. If no pull has happened yet,
         * lastRefreshTime is 0 and the delay is 0.
         */
        fun scheduleRefresh(refresh: Boolean) {
            val now = System.currentTimeMillis()
            // 保证刷新时间最短间隔为300ms
            val mDelayMillis = 300 - (now - lastRefreshTime)
            // 如果当前间隔不足300ms，还需要等待的间隔时间
            val delay = Math.max(mDelayMillis, 0L)
            postDelayed({ ptrUIHandler.showResult(ptrFrame, refresh) }, delay)
        }
    }
}
