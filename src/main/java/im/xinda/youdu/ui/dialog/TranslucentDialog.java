/*
 * Base for untitled dialogs in the Translucent1 theme. onCreate inflates dialog_translucent and
 * adds the subclass's createContentView() into its content layout.
 */
package im.xinda.youdu.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import im.xinda.youdu.cqzhyd.R;

public abstract class TranslucentDialog extends Dialog {
    private RelativeLayout contentLayout;
    private Context context;

    public TranslucentDialog(Context context) {
        super(context, R.style.Translucent1);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_translucent);
        contentLayout = (RelativeLayout) findViewById(R.id.dialog_content);
        contentLayout.addView(createContentView());
        // Runs at creation, so outside touches never cancel, whatever was set before the first
        // show.
        setCanceledOnTouchOutside(false);
    }

    protected abstract View createContentView();
}
