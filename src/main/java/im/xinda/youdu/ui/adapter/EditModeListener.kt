/*
 * Single-method callback reporting that an edit mode was switched on or off.
 */
package im.xinda.youdu.ui.adapter

fun interface EditModeListener {
    fun onEditModeChanged(editState: Boolean)
}
