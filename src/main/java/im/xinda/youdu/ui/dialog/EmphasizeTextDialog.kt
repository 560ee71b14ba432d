/*
 * Builds a single-button notice dialog with an optional title and a close icon. The fluent setters
 * only store text. createContentView later inflates the layout and copies the stored values into
 * the views, so values set after it runs don't reach the screen. Both the button and the close
 * icon dismiss first and then report to clickListener.
 */
package im.xinda.youdu.ui.dialog

import android.content.Context
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.utils.StringUtils

class EmphasizeTextDialog : BaseDialog {
    private var buttonView: TextView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var closeView: ImageView? = null

    private var titleText: String? = null
    private var contentText: String? = null
    private var buttonText: String = ""

    constructor(context: Context) : super(context) {}

    override fun createContentView(): View {
        val view = View.inflate(context, R.layout.dialog_emphasize_text, null)
        buttonView = view.findViewById(R.id.button) as TextView
        titleView = view.findViewById(R.id.title_textview) as TextView
        contentView = view.findViewById(R.id.content_textview) as TextView
        closeView = view.findViewById(R.id.close_imageview) as ImageView

        // The title view is set to GONE when the title is null or empty, so it takes no space.
        titleView!!.setVisibility(if (StringUtils.isEmpty(titleText)) View.GONE else View.VISIBLE)
        titleView!!.setText(titleText)
        contentView!!.setText(contentText)
        buttonView!!.setText(buttonText)
        buttonView!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                dismiss()
                if (clickListener != null) {
                    // The listener gets the button's text. The close icon below reports an empty
                    // string, which is also what the button reports if setPositiveText was never
                    // called.
                    clickListener!!.onClick(buttonText)
                }
            }
        })
        closeView!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                dismiss()
                if (clickListener != null) {
                    clickListener!!.onClick("")
                }
            }
        })

        return view
    }

    override fun setTitle(title: String?): EmphasizeTextDialog {
        this.titleText = title
        return this
    }

    fun setContentText(content: String?): EmphasizeTextDialog {
        this.contentText = content
        return this
    }

    override fun setPositiveText(buttonName: String): BaseDialog {
        this.buttonText = buttonName
        return this
    }

    /**
     * Ignored, because this dialog has no second button.
     */
    override fun setNegativeText(text: String?): BaseDialog {
        return this
    }

}
