/*
 * Paints an optional solid fill and a watermark of repeated text beneath the rows. setWaterMark
 * keeps at most 36 characters of text, and drops the cached tile bitmap when the text changes.
 * onSizeChanged drops the tile when the width changes. onDraw rebuilds a missing tile at the
 * current width and draws it before the list itself.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import im.xinda.youdu.utils.UiStyleHelper

/**
 * RecyclerView that paints an optional solid fill and a tiled text watermark under its rows.
 */
class YDRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
    private var text: String? = null
    private var color: Int = 0
    private val paint = Paint()
    private var tile: Bitmap? = null
    private val waterMarkColor = Color.argb(80, 202, 214, 232)

    /**
     * A null text removes the watermark; a color of 0 means no fill.
     */
    fun setWaterMark(text: String?, color: Int) {
        var t = text
        if (t != null && t.length > MAX_WATERMARK_COUNT) {
            t = t.substring(0, MAX_WATERMARK_COUNT)
        }
        // A tile holds one text, so it is kept when only the colour changes.
        if (t != this.text) {
            tile = null
        }
        this.text = t
        this.color = color
        // With neither watermark nor fill, the view goes back to skipping onDraw.
        setWillNotDraw(t == null && color == 0)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The tile is built for the full width, so only a width change makes it stale; a height
        // change reuses it.
        if (w != oldw) {
            tile = null
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (color != 0) {
            paint.color = color
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
        val t = text
        // A width of 0 before the first layout would give no usable tile, so drawing waits for
        // layout.
        if (t != null && width > 0) {
            if (tile == null) {
                tile = UiStyleHelper.createWaterMarkBitmap(width, t,
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics), waterMarkColor)
            }
            UiStyleHelper.drawWaterMarkTiles(canvas, paint, 0, tile!!)
        }
        // The base drawing comes last so that it lands above the fill and the watermark.
        super.onDraw(canvas)
    }

    companion object {
        private const val MAX_WATERMARK_COUNT = 36
    }
}
