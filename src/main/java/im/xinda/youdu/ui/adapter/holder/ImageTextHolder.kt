/*
 * Holds an image-and-text row made of a head portrait, a text view and a highlight label.
 * setHighlighted shows or hides the label and resizes the text's maximum width to match. Through
 * ItemCountable it reports a fixed 10dp converted to pixels, computed once from the application
 * context.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.adapter.base.ItemCountable
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.utils.AppUtils

class ImageTextHolder(view: View) : RecyclerView.ViewHolder(view), ItemCountable {
    companion object Factory {
        val itemHeight = AppUtils.dp2px(YouduApp.getContext(), 10f)
        fun create(context: Context, parent: ViewGroup) : ImageTextHolder
        {
            val itemView = LayoutInflater.from(context).inflate(R.layout.image_text_item, parent, false)
            return ImageTextHolder(itemView)
        }
    }
    /**
     * This returns the shared pixel value from the companion object, not a count.
     */
    override val itemCount: Int get() {
        return itemHeight
    }

    val container = view.findViewById(R.id.image_text_ll) as LinearLayout
    val headView = view.findViewById(R.id.image_text_headview) as HeadPortraitView
    val textView = view.findViewById(R.id.image_text_textview) as TextView
    private val highlightView = view.findViewById(R.id.highlight_textview) as TextView

    fun setHighlighted(highlight : Boolean) {
        highlightView.visibility = if (highlight) View.VISIBLE else View.GONE

        // narrower text when the highlight label is shown, scaled by screen width
        var width = AppUtils.getScreenWidth(YouduApp.getContext())
        // Integer division makes the width step in whole multiples of 360. A value of 720 gives
        // 145 + (2 - 1) * 55 = 200, 1080 gives 255, and anything below 360 gives 145 - 55 = 90.
        // Without highlight, the raw screen width value is used instead.
        if (highlight) width = 145 + (width / 360 - 1) * 55
        // The chosen number is treated as dp and converted to pixels before it becomes maxWidth.
        textView.maxWidth = AppUtils.dp2px(YouduApp.getContext(), width.toFloat())
    }
}
