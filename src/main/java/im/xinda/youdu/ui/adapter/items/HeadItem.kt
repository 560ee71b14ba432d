package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.ui.adapter.base.Item

/**
 * The profile head of a user: clickable opens the profile, editable lets the signature be edited.
 */
class HeadItem(val gid: Long, clickable: Boolean = true, editable: Boolean = true) : Item("", clickable) {
    private var editable = editable

    fun isEditable(): Boolean = editable

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }
}
