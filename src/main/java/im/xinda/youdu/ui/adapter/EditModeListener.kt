package im.xinda.youdu.ui.adapter

/**
 * Receives the new edit state each time it changes.
 */
interface EditModeListener {
    fun onEditModeChanged(editState: Boolean)
}
