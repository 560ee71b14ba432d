/*
 * Dialog with mobile, QQ and email input fields and an optional summary line. The getters read the
 * fields' live text, so they only work once the dialog has been shown and its content inflated.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;

public class ContactConfirmDialog extends BaseDialog {
    private EditText mobileEdit, qqEdit, emailEdit;
    private TextView summaryView;
    private String summary;

    public ContactConfirmDialog(Context context) {
        super(context);
    }

    public String getMobile() {
        return mobileEdit.getText().toString();
    }

    public String getQq() {
        return qqEdit.getText().toString();
    }

    public String getEmail() {
        return emailEdit.getText().toString();
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_contact_comfirm_layout, null);
        mobileEdit = (EditText) view.findViewById(R.id.dialog_contact_mobile_edittext);
        qqEdit = (EditText) view.findViewById(R.id.dialog_contact_QQ_edittext);
        emailEdit = (EditText) view.findViewById(R.id.dialog_contact_email_edittext);
        summaryView = (TextView) view.findViewById(R.id.dialog_contact_summary_textview);
        // Only null hides the summary; an empty string leaves a visible but blank line.
        summaryView.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        summaryView.setText(summary);
        return view;
    }
}
