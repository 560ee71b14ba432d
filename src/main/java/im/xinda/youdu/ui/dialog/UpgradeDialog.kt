/*
 * A non-cancelable upgrade prompt whose fluent setters store icon, title, content and button text
 * for createContentView to apply. That method inflates the layout and wires the button and the
 * close icon to clickListener before dismissing. It then sizes the content area from the text's
 * measured height. buttonView and rootView are lateinit, so reading either before
 * createContentView runs throws.
 */
package im.xinda.youdu.ui.dialog

import android.content.Context
import android.support.annotation.DrawableRes
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.ResourceUtils

class UpgradeDialog : BaseDialog {
    private var iconView: ImageView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    lateinit var buttonView: TextView
    private var closeView: ImageView? = null
    private var mainLayout: RelativeLayout? = null
    private var bottomLine: View? = null

    /**
     * This is -1 until setIconRes is called, and it is passed to ResourceUtils.getDrawable as it
     * stands.
     */
    private var iconRes: Int = -1
    private var titleText: String? = null
    private var contentText: String? = null
    private var buttonText: String? = null

    lateinit var rootView: View

    constructor(context: Context) : super(context) {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun createContentView(): View {
        rootView = View.inflate(context, R.layout.dialog_upgrade, null)
        titleView = rootView.findViewById(R.id.dialog_upgrade_title) as TextView
        contentView = rootView.findViewById(R.id.dialog_upgrade_content) as TextView
        closeView = rootView.findViewById(R.id.dialog_upgrade_close) as ImageView
        iconView = rootView.findViewById(R.id.dialog_upgrade_icon) as ImageView
        buttonView = rootView.findViewById(R.id.dialog_upgrade_button) as TextView

        mainLayout = rootView.findViewById(R.id.dialog_upgrade_main_rl) as RelativeLayout
        bottomLine = rootView.findViewById(R.id.dialog_upgrade_bottom_line)
        buttonView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                if (clickListener != null) {
                    // The listener sees the button text, or an empty string when none was set; the
                    // close icon reports "close".
                    clickListener!!.onClick(buttonText ?: "")
                }
                dismiss()
            }
        })

        closeView!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                if (clickListener != null) {
                    clickListener!!.onClick("close")
                }
                dismiss()
            }
        })

        buttonView.setText(buttonText)
        contentView!!.setText(contentText)
        // Measures the content at an exact 224dp width with an unspecified height, so
        // measuredHeight is the full height the wrapped text needs.
        var w = View.MeasureSpec.makeMeasureSpec(AppUtils.dp2px(context, 224f), View.MeasureSpec.EXACTLY)
        var h = View.MeasureSpec.makeMeasureSpec(0, 0)
        contentView!!.measure(w, h)

        // The content area follows the text height, kept between 100dp and 220dp
        var params = mainLayout!!.getLayoutParams() as RelativeLayout.LayoutParams
        // For example, text measuring 60dp gives 100dp, 150dp stays 150dp, and 300dp is cut to
        // 220dp.
        val defaultHeight = AppUtils.dp2px(context, 100f)
        params.height = Math.max(defaultHeight,
                Math.min(contentView!!.measuredHeight, AppUtils.dp2px(context, 220f)))

        // Text shorter than 220dp gives the bottom line a 9dp top margin. Taller text instead gets
        // 10dp top and 8dp bottom padding. params is reused for the bottom line only after the
        // main layout's height has been set.
        if (contentView!!.measuredHeight < AppUtils.dp2px(context, 220f)) {
            params = bottomLine!!.getLayoutParams() as RelativeLayout.LayoutParams
            params.setMargins(0, AppUtils.dp2px(context, 9f), 0, 0)
        } else {
            contentView!!.setPadding(0, AppUtils.dp2px(context, 10f), 0,
                    AppUtils.dp2px(context, 8f))
        }

        iconView!!.setImageDrawable(ResourceUtils.getDrawable(iconRes))
        titleView!!.setText(titleText)

        return rootView
    }

    /**
     * Each setter only stores its value, so calls made after createContentView has run don't
     * change the views.
     */
    fun setIconRes(@DrawableRes iconRes: Int): UpgradeDialog {
        this.iconRes = iconRes
        return this
    }

    override fun setTitle(title: String?): UpgradeDialog {
        this.titleText = title
        return this
    }

    fun setContentText(content: String?): UpgradeDialog {
        this.contentText = content
        return this
    }

    fun setButtonText(text: String?): UpgradeDialog {
        this.buttonText = text
        return this
    }

    /**
     * Ignored here; the button label comes from setButtonText.
     */
    override fun setPositiveText(positiveText: String?): BaseDialog {
        return this
    }

    override fun setNegativeText(negativeText: String?): BaseDialog {
        return this
    }

    companion object {
    }
}
