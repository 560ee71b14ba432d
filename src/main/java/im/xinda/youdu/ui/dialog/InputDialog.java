/*
 * Single-field input dialog with confirm and cancel buttons labelled from string resources. The
 * constructor installs the click listener, which hides the keyboard and maps the reported label to
 * InputCallback: the confirm label calls onConfirm with the field's text, and anything else calls
 * onCancel. Both show methods make the dialog non-cancelable and raise the keyboard after a short
 * delay.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class InputDialog extends BaseDialog {

    public static final String confirmText = ResourceUtils.getString(R.string.determine);

    public static final String cancelText = ResourceUtils.getString(R.string.cancel);

    private Context context2;
    private EditText editText;
    private InputCallback callback;
    private Handler handler = new Handler();
    private String hint;

    public InputDialog(Context context) {
        super(context);
        context2 = context;
        setPositiveText(confirmText)
                .setNegativeText(cancelText)
                .setClickListener(text -> {
                    // The keyboard is hidden even when no callback is set.
                    AppUtils.hideSoftInput(context2, editText);
                    if (callback == null)
                        return;
                    // The match is by label text, so any other text, "" included, leads to
                    // onCancel.
                    if (text.equals(confirmText))
                        callback.onConfirm(editText.getText().toString());
                    else
                        callback.onCancel();
                });
    }

    @Override
    public BaseDialog setTitle(String title) {
        return withTitle(title);
    }

    public InputDialog withTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public InputDialog setCallback(InputCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void show() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        super.show();
        // super.show() has already run onCreate, so editText exists. The 300 ms delay lets the
        // window appear before the keyboard is requested.
        handler.postDelayed(()-> AppUtils.showSoftInput2(context2, editText), 300);
    }

    public void showWithText(String text){
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        super.show();
        // The text can only be set after super.show(), because editText is created during the
        // first show.
        editText.setText(text);
        handler.postDelayed(() -> {
            AppUtils.showSoftInput2(context2, editText);
            // Puts the caret after the prefilled text.
            editText.setSelection(editText.length());
        }, 300);
    }

    public void hideKeyboard() {
        AppUtils.hideSoftInput(context2, editText);
    }

    public InputDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context2).inflate(R.layout.dialog_confirm, null);
        editText = (EditText) view.findViewById(R.id.confirm_edittext);
        // The hint is read only when the view is built, so setHint must come before the first
        // show.
        editText.setHint(hint);
        return view;
    }

    public interface InputCallback {
        void onConfirm(String text);

        void onCancel();
    }
}
