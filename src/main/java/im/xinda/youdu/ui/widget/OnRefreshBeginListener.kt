/*
 * Callback contract that is invoked when a pull-to-refresh gesture starts a refresh.
 */
package im.xinda.youdu.ui.widget

interface OnRefreshBeginListener {
    fun onRefreshBegin()
}
