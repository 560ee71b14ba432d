/*
 * Drives a pull-to-refresh header through the PtrUIHandler callbacks. onUIRefreshPrepare looks up
 * four header views and resets them. onUIPositionChange either moves the loading view's margins or
 * swaps the fixed preview for the bezier preview and feeds it a delay that depends on the pull.
 * onUIRefreshBegin shows the loading view, showResult shows the outcome and ends the refresh 700
 * ms later, and onUIReset hides every view and drops the references. The view fields are shared
 * state, valid only between prepare and reset.
 */
package im.xinda.youdu.ui.adapter.base

import android.view.View
import android.widget.RelativeLayout
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.widget.LoadPreView
import im.xinda.youdu.ui.widget.LoadSuccessView
import im.xinda.youdu.ui.widget.LoadingView
import im.xinda.youdu.utils.AppUtils
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrUIHandler
import `in`.srain.cube.views.ptr.indicator.PtrIndicator

class RefreshHeaderHandler : PtrUIHandler {

    private var fixPreView: LoadPreView? = null
    private var bezierPreView: LoadPreView? = null
    private var loadingView: LoadingView? = null
    private var successView: LoadSuccessView? = null
    /**
     * This holds the last delay sent to the bezier preview. It is reset to -1 on prepare, so the
     * first positive value is always applied.
     */
    private var lastDelay: Float = -1f

    /**
     * 显示刷新结果, 700ms 之后结束刷新
     */
    fun showResult(frame: PtrFrameLayout, success: Boolean) {
        loadingView?.visibility = View.GONE
        successView?.setResult(success)
        successView?.visibility = View.VISIBLE
        // refreshComplete is posted to the frame's queue instead of being called now, so the
        // result view stays visible in the meantime.
        frame.postDelayed(ResultDelayRunnable(frame), 700)
    }

    private class ResultDelayRunnable(val frame: PtrFrameLayout) : Runnable {

        override fun run() {
            frame.refreshComplete()
        }
    }

    private fun updateLoadingMargin(v: Int) {
        // This needs loadingView to be set by onUIRefreshPrepare and laid out in a RelativeLayout;
        // otherwise it throws.
        val lp = this.loadingView!!.layoutParams as RelativeLayout.LayoutParams
        // Checking topMargin alone is enough because this method always sets all four margins to
        // the same value.
        if (lp.topMargin == v) return

        lp.setMargins(v, v, v, v)
        this.loadingView!!.layoutParams = lp
    }

    override fun onUIRefreshComplete(frame: PtrFrameLayout) {
    }

    override fun onUIPositionChange(frame: PtrFrameLayout, isUnderTouch: Boolean, status: Byte, ptrIndicator: PtrIndicator) {
        this.loadingView?.let {
            if (it.visibility == View.VISIBLE) {
                val value = AppUtils.dp2px(YouduApp.getContext(), 38f)
                // The margin follows the pull, capped at the header height, minus 38dp. With a 200
                // px header, a 60% pull and 38dp = 76 px, v = 0.6*200 - 76 = 44.
                val v = Math.min(1f, ptrIndicator.currentPercent) * ptrIndicator.headerHeight - value
                updateLoadingMargin(v.toInt())
                return
            }
        }

        // HEADER显示到多少距离时开始加载
        var d0 = ptrIndicator.currentPercent

        val pv: LoadPreView? = bezierPreView
        val fv = fixPreView

        // The views are null before onUIRefreshPrepare and after onUIReset.
        if (pv == null || fv == null) {
            return
        }

        if (fv.visibility == View.VISIBLE || pv.visibility == View.VISIBLE) {
            val offset = AppUtils.dp2px(YouduApp.getContext(), 32f)
            // With 32dp = 64 px, v = 0 at 0.692 of the header and about 64*0.458 ≈ 29.3 at 1.0.
            // The 1.5 cap is reached near 1.70.
            var v: Float = offset * Math.min(1.5f, (d0 - .692f) * 1.488f)

            // The work is skipped when the delay has not changed since the last call.
            if (v == lastDelay) return

            if (v > 0) {
                if (fv.visibility == View.VISIBLE) {
                    fv.visibility = View.GONE
                    pv.visibility = View.VISIBLE
                }

                lastDelay = v
                // The listener that calls onUIRefreshBegin is attached only when v equals
                // maxBezierLength.
                if (lastDelay == pv.maxBezierLength) {
                    pv.setLoadListener(object : LoadPreView.LoadListener {
                        override fun onLoad() {
                            onUIRefreshBegin(frame)
                        }
                    })
                }
                pv.setDelay(v)
            } else {
                // When the pull drops below the threshold, the fixed preview comes back in place
                // of the bezier one.
                if (pv.visibility == View.VISIBLE) {
                    fv.visibility = View.VISIBLE
                    pv.visibility = View.GONE
                }
            }
        }
    }

    override fun onUIRefreshBegin(frame: PtrFrameLayout) {
        successView?.let {
            // A visible result view means showResult has already run, so the loading view is not
            // shown again.
            if (it.visibility == View.VISIBLE) return
        }
        bezierPreView?.visibility = View.GONE
        loadingView?.visibility = View.VISIBLE
    }

    override fun onUIReset(frame: PtrFrameLayout) {
        fixPreView?.visibility = View.VISIBLE
        bezierPreView?.visibility = View.GONE
        successView?.visibility = View.GONE
        loadingView?.visibility = View.GONE

        // References are dropped so that later position changes return early until
        // onUIRefreshPrepare looks the views up again.
        fixPreView = null
        bezierPreView = null
        successView = null
        loadingView = null
    }

    override fun onUIRefreshPrepare(frame: PtrFrameLayout) {
        // fixPreView is found in the frame and the other three views in its parent, which must be
        // a RelativeLayout. A missing id makes the !! calls below throw.
        fixPreView = frame.findViewById<LoadPreView>(R.id.header_fix_preview)
        bezierPreView = (frame.parent as RelativeLayout).findViewById<LoadPreView>(R.id.header_preview)
        loadingView = (frame.parent as RelativeLayout).findViewById<LoadingView>(R.id.header_loadingview)
        successView = (frame.parent as RelativeLayout).findViewById<LoadSuccessView>(R.id.header_successview)

        fixPreView!!.visibility = View.VISIBLE
        // INVISIBLE, unlike GONE, keeps the bezier preview's space in the layout.
        bezierPreView!!.visibility = View.INVISIBLE
        successView!!.visibility = View.GONE
        loadingView!!.visibility = View.GONE

        bezierPreView!!.setDelay(0f)
        // The loading view starts at a 14dp margin before any position change moves it.
        updateLoadingMargin(AppUtils.dp2px(YouduApp.getContext(), 14f))
        lastDelay = -1f
    }
}
