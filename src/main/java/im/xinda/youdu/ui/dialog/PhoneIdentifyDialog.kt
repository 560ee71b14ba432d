/*
 * A non-cancelable prompt with a settings link and a close icon. The dialog itself is the click
 * listener for both views. onClick tells them apart by view id, reports a fixed tag string to
 * clickListener and then dismisses, so the listener runs while the dialog is still showing.
 */
package im.xinda.youdu.ui.dialog

import android.content.Context
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R

class PhoneIdentifyDialog : BaseDialog, OnClickListener {
    private var settingView: TextView? = null
    private var closeView: ImageView? = null

    constructor(context: Context) : super(context) {
        // The back key and outside touches can't close it, so only the two views can.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onClick(v: View) {
        // Clicks from any view other than these two are ignored.
        when (v.getId()) {
            R.id.dialog_phone_identify_setting_textview -> {
                if (clickListener != null) {
                    clickListener!!.onClick("PhoneIdentifySetting")
                }

                dismiss()
            }

            R.id.dialog_phone_identify_close_imageview -> {
                if (clickListener != null) {
                    clickListener!!.onClick("PhoneIdentifyCancel")
                }

                dismiss()
            }

            else -> {
            }
        }
    }

    override fun createContentView(): View {
        val view = View.inflate(context, R.layout.dialog_phone_identify, null)
        settingView = view.findViewById(R.id.dialog_phone_identify_setting_textview) as TextView?
        closeView = view.findViewById(R.id.dialog_phone_identify_close_imageview) as ImageView?
        settingView!!.setOnClickListener(this)
        closeView!!.setOnClickListener(this)

        return view
    }

    /**
     * Both text setters return this without storing anything.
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
