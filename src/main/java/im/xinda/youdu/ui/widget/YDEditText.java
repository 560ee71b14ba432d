/*
 * Builds a one-line input row in code: an EditText that takes all spare width and a 40 dp "×"
 * TextView that empties it. A watcher added in the constructor shows the "×" when there is text
 * and hides it otherwise. Because that watcher reacts to every change, the clear click and setText
 * update the button too. The public methods only forward to the inner EditText.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;

/**
 * A single input line with a clear button that shows while there is text.
 */
public class YDEditText extends LinearLayout {
    private final EditText editText;
    private final TextView clearView;

    public YDEditText(Context context) {
        this(context, null);
    }

    public YDEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        int padding = dp(15);
        setPadding(padding, 0, dp(5), 0);

        editText = new EditText(context);
        // A null background removes the EditText's own background so the row's white shows
        // through.
        editText.setBackground(null);
        editText.setSingleLine(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setPadding(0, dp(12), 0, dp(12));
        // Width 0 with weight 1 gives the input all the width left after the clear button.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        clearView = new TextView(context);
        clearView.setText("\u00d7");
        clearView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        clearView.setTextColor(ContextCompat.getColor(context, R.color.text_gary));
        clearView.setGravity(Gravity.CENTER);
        clearView.setVisibility(GONE);
        // Emptying the text fires afterTextChanged with length 0, which hides the button.
        clearView.setOnClickListener(v -> editText.setText(""));
        addView(clearView, new LayoutParams(dp(40), dp(40)));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public EditText getEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setSelection(int index) {
        // Clamps to the text length: index 10 on 4 characters places the cursor at 4.
        editText.setSelection(Math.min(index, editText.length()));
    }

    public void addTextWatcher(TextWatcher watcher) {
        // Watchers added here run alongside the clear-button watcher.
        editText.addTextChangedListener(watcher);
    }

    public void setMaxLength(int maxLength) {
        // Replaces any filters already set on the input with this single length limit.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }
}
