/*
 * Holds a span click's arguments until YouduApp supplies the current activity, then runs
 * SpanClickHandler on that activity and unregisters itself.
 */
package im.xinda.youdu.utils

import android.app.Activity

import im.xinda.youdu.ui.app.YouduApp

class SpanDispatchActivityCallback(private val spanStyle: Int, private val withTitle: Boolean, private val content: String, private val asAccount: Boolean, private val params: Array<out String>) : Callback<Activity> {

    override fun onResult(currentActivity: Activity) {
        SpanClickHandler.handleSpanStyle(currentActivity, spanStyle, withTitle, content, asAccount, *params)
        YouduApp.clearActivityCallBack(this)
    }
}
