/*
 * Dialog whose content is a single text view. setText stores the text and, once the view exists,
 * also updates it, so it works before and after showing.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.utils.AppUtils;

public class TextDialog extends BaseDialog {
    private TextView textView;
    private String text;

    public TextDialog(Context context) {
        super(context);
    }

    public TextDialog setText(String text) {
        this.text = text;
        if (textView != null)
            textView.setText(text);
        return this;
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_text_layout, null);
        textView = (TextView) view.findViewById(R.id.textdialog_content);
        textView.setText(text);
        // The base hides titleView before calling createContentView, so this check sees the final
        // state. The text gets 20dp of side padding only under a visible title.
        if (titleView.getVisibility() == View.VISIBLE) {
            int padding = AppUtils.dp2px(context, 20.0F);
            textView.setPadding(padding,0,padding,0);
        }
        return view;
    }
}
