/*
 * Wraps a styled Dialog that shows a loading indicator with an optional tip line. show can be
 * called again while visible to change the tip, and dismiss does nothing unless the dialog is
 * showing.
 */
package im.xinda.youdu.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.StringUtils;

public class LoadingDialog {

    private Dialog dialog;

    private TextView tipView ;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context, R.style.progressDialog);
        dialog.setContentView(R.layout.loading_indicator_dialog);
        tipView = (TextView)dialog.findViewById(R.id.loading_indicator_tip_text_view) ;
    }

    public void show(String tip) {
        // An empty tip hides the text view instead of leaving a blank line; the text is updated
        // even when the dialog is already visible.
        tipView.setVisibility(StringUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
        tipView.setText(tip);
        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
    }

    public void setNonCancelable(){
        // Blocks both back-key and outside-touch cancel; a later setCancelable(true) restores only
        // the back key.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public boolean isShowing(){
        return dialog.isShowing() ;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setCancelable(boolean cancelable){
        dialog.setCancelable(cancelable);
    }
}
