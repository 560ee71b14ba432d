/*
 * Single-method callback carrying a selection change value, which may be null.
 */
package im.xinda.youdu.ui.adapter

fun interface StickerSelectListener {
    fun onSelectionChanged(value: String?)
}
