package im.xinda.youdu.ui.adapter.model

import android.view.View

/**
 * A footer button: its text and what a click does.
 */
class ButtonItem(val text: String, val clickListener: View.OnClickListener? = null) {
    fun hasClickListener(): Boolean = clickListener != null
}
