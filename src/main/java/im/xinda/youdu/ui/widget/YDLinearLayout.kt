/*
 * Draws an optional solid background and a tiled text watermark behind the children of a linear
 * layout. Text given to setWaterMarkText is first shortened to a length and width limit. onDraw
 * then renders it through a bitmap cached in ImageUtils.placeholderBitmap and tiles that bitmap
 * across the canvas. Child views are drawn afterward, above the watermark.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout
import im.xinda.youdu.map.ImageUtils
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.UiStyleHelper

class YDLinearLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {
    private var text: String? = null
    private var color: Int = 0
    private val paint = Paint()

    /**
     * Translucent tint (alpha 80 of 255) used when building the watermark bitmap.
     */
    private var waterMarkColor = Color.argb(80, 202, 214, 232)

    companion object {
        private const val MAX_WATERMARK_COUNT = 36
    }

    fun setWaterMarkText(text: String?) {
        setText(text, 0)
    }

    /**
     * A color of 0 means onDraw skips the background fill, and setWaterMarkText always passes 0.
     */
    private fun setText(text: String?, color: Int) {
        this.color = color
        var text = text
        if (text != null) {
            if (text.length > MAX_WATERMARK_COUNT) {
                text = text.substring(0, MAX_WATERMARK_COUNT)
            }
            // After the 36-character cut, trailing characters are dropped one at a time until the
            // width measured by AppUtils.getTextWidth is no more than that same limit of 36.
            while (AppUtils.getTextWidth(text) > MAX_WATERMARK_COUNT) {
                text = text!!.substring(0, text.length - 1)
            }
            this.text = text
        } else {
            this.text = null
        }
        // A layout without a background skips onDraw unless drawing is enabled.
        setWillNotDraw(false)
        invalidate()
    }

    public override fun onDraw(canvas: Canvas) {
        if (color != 0) {
            paint.color = color
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)
        }
        if (text != null) {
            // The bitmap is built only while the shared field is null, so later draws and other
            // instances reuse it without rebuilding it for new text or a new width.
            if (ImageUtils.placeholderBitmap == null) {
                ImageUtils.placeholderBitmap = UiStyleHelper.createWaterMarkBitmap(
                        canvas.width,
                        text!!,
                        AppUtils.sp2px(context, 13f).toFloat(),
                        waterMarkColor
                )
            }
            UiStyleHelper.drawWaterMarkTiles(canvas, paint, 0, ImageUtils.placeholderBitmap)
        }
        // Called after the watermark, so dividers, and children drawn later in dispatchDraw,
        // appear on top of it.
        super.onDraw(canvas)
    }
}
