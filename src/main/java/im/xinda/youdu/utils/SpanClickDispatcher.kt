package im.xinda.youdu.utils

import android.content.Context

import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.app.YouduApp

// if the given activity is finishing, the span action runs on the current activity instead
internal object SpanClickDispatcher {
    /**
     * context must be a BaseActivity; the cast throws otherwise. A finishing activity cannot host
     * the dialog, so the action moves to the current one.
     */
    fun dispatch(context: Context, spanStyle: Int, withTitle: Boolean, content: String, asAccount: Boolean, vararg parms: String) {
        if ((context as BaseActivity).isFinishing)
            YouduApp.currentActivityWithCallback(SpanDispatchActivityCallback(spanStyle, withTitle, content, asAccount, parms))
        else SpanClickHandler.handleSpanStyle(context, spanStyle, withTitle, content, asAccount, *parms)
    }
}
