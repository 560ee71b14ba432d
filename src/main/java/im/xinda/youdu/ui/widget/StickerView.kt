/*
 * A centered LinearLayout that inflates expression_custom and wraps one AsyImageButton, used as an
 * image-loading target. The ImageTarget setters and getUri forward to that button, while clear
 * passes this view to ImageTargetUtils. The highlighted flag, set by setHighlighted, gates
 * setButtonBackgroundDrawable. While it is false, backgrounds passed there are ignored.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.ui.loader.ImageTargetUtils
import im.xinda.youdu.utils.ResourceUtils

class StickerView : LinearLayout, ImageTarget {
    lateinit var img: AsyImageButton
    var fileId: String? = null
    /**
     * Starts true, so backgrounds passed to setButtonBackgroundDrawable apply until
     * setHighlighted(false) is called.
     */
    private var highlighted = true
    private var hostContext: Context? = null

    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        gravity = Gravity.CENTER
        LayoutInflater.from(context).inflate(R.layout.expression_custom, this)
        hostContext = context
        img = findViewById<View>(R.id.express_imageview) as AsyImageButton
    }

    fun setButtonBackgroundDrawable(backgroundDrawable: Drawable) {
        if (!highlighted) return
        img.background = backgroundDrawable
    }

    /**
     * The Boolean is passed through unchanged to the button.
     */
    override fun setBitmap2(bitmap: Bitmap?, changeDefaultBitmap: Boolean) {
        img.setBitmap2(bitmap, changeDefaultBitmap)
    }

    override fun setDrawable(drawable: Drawable?) {
        img.setDrawable(drawable)
    }

    override fun setSelect(b: Boolean) {
        img.setSelect(b)
    }

    override fun setUri(uri: String?) {
        img.setUri(uri)
    }

    override fun getUri(): String {
        return img.getUri()
    }

    /**
     * 设置表情是否为高亮状态，高亮时使用可选中的背景
     */
    fun setHighlighted(enabled: Boolean) {
        // The button is made non-clickable in both cases. The background switches between
        // selector_express and the none color, and later calls to setButtonBackgroundDrawable are
        // honoured only while enabled.
        highlighted = enabled
        img.isClickable = false
        img.background = ResourceUtils.getDrawable(if (enabled) R.drawable.selector_express else R.color.none)
    }

    override fun clear() {
        ImageTargetUtils.clearTarget(this)
    }
}
