/*
 * A square tile that inflates layout_app_item and shows an app's icon, title, new-added tip,
 * unread badge and an add, remove or selected marker. The three-argument constructor, which the
 * other two chain into, must inflate the layout before the findViewById calls fill the lateinit
 * fields; any use of those fields before that throws. onMeasure forces the view square from its
 * measured width. The ImageTarget methods hand image-loading results to the inner
 * AppHeadImageView, while clear passes this tile itself to ImageTargetUtils.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.ui.loader.ImageTargetUtils
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.ResourceUtils

class AppItemView : FrameLayout, ImageTarget {
    constructor(context: Context) : this(context, null) {
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * inflate attaches the layout as children of this view, so the lookups below find the views in
     * this tile.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_app_item, this)
        mainLl = findViewById<View>(R.id.app_item_main_cl) as RelativeLayout
        shadowBG = findViewById<View>(R.id.app_item_main_background)
        icon = findViewById<View>(R.id.app_item_icon_imageview) as AppHeadImageView
        text = findViewById<View>(R.id.app_item_title_textview) as TextView
        newAddedTip = findViewById<View>(R.id.new_added_tip_textview) as TextView
        unreadBadge = findViewById<View>(R.id.app_item_unread_imageview) as TextView
        opImage = findViewById<View>(R.id.app_item_op_imageview) as ImageView
        newAppIv = findViewById<View>(R.id.newAppIV) as ImageView
    }

    lateinit var mainLl: RelativeLayout
    lateinit var shadowBG: View
    lateinit var icon: AppHeadImageView
    lateinit var text: TextView
    lateinit var newAddedTip: TextView

    private lateinit var unreadBadge: TextView
    private lateinit var opImage: ImageView
    lateinit var newAppIv: ImageView

    enum class Type {
        None,
        Add,
        Remove,
        Selected
    }

    /**
     * With minimum size 0, an UNSPECIFIED width yields 0. Otherwise the width comes from the spec,
     * e.g. AT_MOST 300 gives 300, and children are then measured EXACTLY 300 by 300 whatever the
     * height spec said.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec),
                View.getDefaultSize(0, heightMeasureSpec))

        // 宽高都取测量宽度，保持正方形
        val childHeightSize = measuredWidth
        val measureSpec = MeasureSpec.makeMeasureSpec(
                childHeightSize, MeasureSpec.EXACTLY)
        super.onMeasure(measureSpec, measureSpec)
    }

    fun setTitle(title: String?) {
        text.text = title
    }

    /**
     * Gives the inner RelativeLayout the same pixel value for width and height, so the inner area
     * stays square.
     */
    fun setWidthAndHeight(widthAndHeight: Int) {
        val layoutParams = mainLl.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = widthAndHeight
        layoutParams.width = widthAndHeight
    }

    fun setItemBackground(resBack: Int) {
        mainLl.background = ResourceUtils.getDrawable(resBack)
    }

    /**
     * The badge shows only for counts above zero, and counts over 99 are capped to "···": 7 shows
     * "7", 150 shows "···". The margins are 5dp top and 15dp end.
     */
    fun setUnreadSize(size: Int) {
        val unreadSize = size
        unreadBadge.visibility = if (unreadSize > 0) VISIBLE else GONE
        unreadBadge.text = if (unreadSize > 99) "···" else "$size"
        val margin = AppUtils.dp2px(context, 5f)
        val badgeLp = unreadBadge.layoutParams as RelativeLayout.LayoutParams
        badgeLp.setMargins(0, margin, margin * 3, 0)
    }

    /**
     * Uses the same 5dp and 15dp margins as the unread badge. None hides the image, and each other
     * type shows its own drawable.
     */
    fun setOpImageView(type: Type) {
        val margin = AppUtils.dp2px(context, 5f)
        val imgLp = opImage.layoutParams as RelativeLayout.LayoutParams
        imgLp.setMargins(0, margin, margin * 3, 0)
        opImage.visibility = if (type === Type.None) GONE else VISIBLE
        when (type) {
            Type.Add -> {
                opImage.setImageResource(R.drawable.a16000_062)
            }
            Type.Remove -> {
                opImage.setImageResource(R.drawable.a16000_004)
            }
            Type.Selected -> {
                opImage.setImageResource(R.drawable.a16000_006)
            }
            else -> {
            }
        }
    }

    /**
     * The ImageTarget setters and getUri all forward to the icon view, so the loader's results end
     * up on the icon.
     */
    override fun setBitmap2(bitmap: Bitmap?, isThumbnail: Boolean) {
        icon.setBitmap2(bitmap, isThumbnail)
    }

    override fun setDrawable(drawable: Drawable?) {
        icon.setDrawable(drawable)
    }

    override fun setSelect(select: Boolean) {
        icon.setSelect(select)
    }

    override fun setUri(uri: String?) {
        icon.setUri(uri)
    }

    override fun getUri(): String? {
        return icon.getUri()
    }

    /**
     * The tile itself, not the icon, is handed to ImageTargetUtils, so clearing works on the
     * target the loader was given.
     */
    override fun clear() {
        ImageTargetUtils.clearTarget(this)
    }
}
