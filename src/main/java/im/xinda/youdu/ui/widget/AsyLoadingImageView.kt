/*
 * A FrameLayout that takes part in image loading as an ImageTarget. It has only constructors that
 * take an AttributeSet, the form used by layout inflation. clear hands this view to
 * ImageTargetUtils.clearTarget.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.ui.loader.ImageTargetUtils

class AsyLoadingImageView : FrameLayout, ImageTarget {

    constructor(context: Context, attr: AttributeSet?, defStyle: Int)
            : super(context, attr, defStyle)

    constructor(context: Context, attr: AttributeSet?) : this(context, attr, 0)

    /**
     * Bitmaps delivered here are dropped; the view draws nothing from them.
     */
    override fun setBitmap2(bitmap: Bitmap?, isThumbnail: Boolean) {
    }

    override fun setDrawable(drawable: Drawable?) {
        TODO("not implemented")
    }

    override fun setSelect(select: Boolean) {
        TODO("not implemented")
    }

    override fun setUri(uri: String?) {
        TODO("not implemented")
    }

    override fun getUri(): String {
        TODO("not implemented")
    }

    override fun clear() {
        ImageTargetUtils.clearTarget(this)
    }

}
