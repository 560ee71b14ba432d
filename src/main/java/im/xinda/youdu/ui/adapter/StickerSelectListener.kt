package im.xinda.youdu.ui.adapter

interface StickerSelectListener {
    /**
     * The value passed may be null.
     */
    fun onSelectionChanged(value: String?)
}
