/*
 * Base for the material-style dialogs. Callers set the title, button texts, colour and listener
 * through chained setters before the first show. onCreate then builds the window from
 * dialog_material and inserts the subclass's createContentView() into the content frame. A button
 * is hidden when its text is null or empty, and the whole bar is hidden when both are. A click
 * reports the button's text to ButtonClickListener and dismisses; a cancel reports an empty
 * string, so listeners tell the outcomes apart by that text.
 */
package im.xinda.youdu.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;

public abstract class BaseDialog extends Dialog {
    protected TextView titleView;
    protected FrameLayout contentFrame;
    protected LinearLayout buttonBar;
    protected String title;
    protected Button negativeButton, positiveButton;
    protected String positiveText, negativeText;
    protected int positiveColor;
    protected Context context;
    protected ButtonClickListener clickListener;
    protected boolean positiveTextColored;

    public BaseDialog(Context context) {
        super(context, R.style.Translucent);
        this.context = context;
        // This default applies to the positive label only when positiveTextColored is true.
        positiveColor = ContextCompat.getColor(context, R.color.logo_blue);
        // By default an outside touch cancels, which reaches the cancel listener below with "".
        setCanceledOnTouchOutside(true);
    }

    public BaseDialog setPositiveColor(int color) {
        positiveColor = color;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_material);

        titleView = (TextView) findViewById(R.id.dialog_title);
        // Title and button texts are read only here, so setters called after the first show do not
        // change the built views.
        if (title != null && title.length() > 0)
            titleView.setText(title);
        else
            titleView.setVisibility(View.GONE);
        contentFrame = (FrameLayout) findViewById(R.id.dialog_material_content);
        // titleView is found before this call, so subclasses may read or restyle it in
        // createContentView.
        contentFrame.addView(createContentView());

        buttonBar = (LinearLayout) findViewById(R.id.dialog_material_bottom_ll);
        positiveButton = (Button) findViewById(R.id.dialog_one);
        if (positiveText != null && positiveText.length() > 0) {
            positiveButton.setText(positiveText);
            if (positiveTextColored)
                positiveButton.setTextColor(positiveColor);
            // clickListener is read at click time, so a listener replaced after onCreate is still
            // used.
            positiveButton.setOnClickListener(view -> {
                if (clickListener != null)
                    clickListener.onClick(positiveText);
                dismiss();
            });
        } else
            positiveButton.setVisibility(View.GONE);
        negativeButton = (Button) findViewById(R.id.dialog_two);
        if (negativeText != null && negativeText.length() > 0) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(view -> {
                if (clickListener != null)
                    clickListener.onClick(negativeText);
                dismiss();
            });
        } else
            negativeButton.setVisibility(View.GONE);
        if (positiveButton.getVisibility() == View.GONE && negativeButton.getVisibility() == View.GONE) {
            buttonBar.setVisibility(View.GONE);
        }
        // Back or an outside touch passes "" instead of a button label.
        setOnCancelListener(dialogInterface -> {
            if (clickListener != null)
                clickListener.onClick("");
        });
    }

    protected abstract View createContentView();

    /**
     * Both checks look at the stored texts, not at view visibility; ListDialog uses them to choose
     * row backgrounds.
     */
    protected boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    protected boolean hasButtons() {
        return (positiveText != null && positiveText.length() > 0)
                || (negativeText != null && negativeText.length() > 0);
    }

    public BaseDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public BaseDialog setPositiveText(String text) {
        positiveText = text;
        return this;
    }

    public BaseDialog setNegativeText(String text) {
        negativeText = text;
        return this;
    }

    /**
     * Works only after onCreate has created positiveButton. It changes the label but not
     * positiveText, so clicks still report the original text.
     */
    protected BaseDialog updatePositiveText(String text) {
        positiveButton.setText(text);
        return this;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public BaseDialog setPositiveTextColored(boolean colored) {
        positiveTextColored = colored;
        return this;
    }

    public BaseDialog setOutsideCancelable(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public BaseDialog setClickListener(ButtonClickListener listener) {
        clickListener = listener;
        return this;
    }
}
