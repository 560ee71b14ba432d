/*
 * Builds a form in code as a vertical stack: a title, a container of input rows, and a tip. Title
 * and tip are hidden while empty. setFormItemInfoList builds one FormItem per info, in list order.
 * It routes each row's icon click to the shared listener with that row's index and adds the
 * current text watcher to the row. The items list keeps the rows in the same order, so getFormItem
 * and getFormText take that index. Listeners are looked up when an event happens, so they may be
 * set before or after the rows.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import im.xinda.youdu.cqzhyd.R;

/**
 * A form: a title, one input row per FormItemInfo (label, input with hint, optional icon), and a
 * clickable tip under the rows.
 */
public class YDFormView extends LinearLayout {

    /**
     * position is the row's index in the list passed to setFormItemInfoList.
     */
    public interface OnItemImageClickListener {
        void onItemImageClick(int position);
    }

    /**
     * What one row shows. maxLength 0 means no limit.
     */
    public static class FormItemInfo {
        private final String title;
        private final String hint;
        private final int inputType;
        private final int maxLength;
        /**
         * 0 means no icon; FormItem reads it when built, so it must be set before the info is
         * passed to setFormItemInfoList.
         */
        private int iconRes;

        public FormItemInfo(String title, String hint) {
            // Defaults to plain text with no length limit.
            this(title, hint, InputType.TYPE_CLASS_TEXT, 0);
        }

        public FormItemInfo(String title, String hint, int inputType) {
            this(title, hint, inputType, 0);
        }

        public FormItemInfo(String title, String hint, int inputType, int maxLength) {
            this.title = title;
            this.hint = hint;
            this.inputType = inputType;
            this.maxLength = maxLength;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }
    }

    /**
     * One input row of the form.
     */
    public static class FormItem extends LinearLayout {
        private final TextView titleView;
        private final EditText editText;
        private final ImageView iconView;

        public FormItem(Context context, FormItemInfo info) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            int padding = dp(context, 15);
            setPadding(padding, 0, padding, 0);

            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.text_black));
            titleView.setText(info.title);
            // A fixed 90 dp label width lines the inputs up across rows.
            addView(titleView, new LayoutParams(dp(context, 90), LayoutParams.WRAP_CONTENT));

            editText = new EditText(context);
            editText.setBackground(null);
            editText.setSingleLine(true);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            editText.setPadding(0, dp(context, 12), 0, dp(context, 12));
            editText.setHint(info.hint);
            editText.setInputType(info.inputType);
            // Zero or negative adds no filter.
            if (info.maxLength > 0) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(info.maxLength)});
            }
            addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (info.iconRes != 0) {
                iconView.setImageResource(info.iconRes);
            } else {
                // A row without an icon hides the view, so it takes no room and gets no clicks.
                iconView.setVisibility(GONE);
            }
            addView(iconView, new LayoutParams(dp(context, 30), dp(context, 30)));
        }

        public EditText getEditText() {
            return editText;
        }

        public void setText(String text) {
            editText.setText(text);
            // Puts the cursor after the last character, e.g. at 3 for "abc".
            if (text != null) {
                editText.setSelection(editText.length());
            }
        }

        public String getText() {
            // An empty row gives an empty string.
            return editText.getText().toString();
        }
    }

    private final TextView titleView;
    private final LinearLayout itemsLayout;
    private final TextView tipView;
    /**
     * Same order as the rows in itemsLayout, so an index means the same row in both.
     */
    private final List<FormItem> items = new ArrayList<>();
    /**
     * Kept so new rows get it and setTextWatcher can take it off old ones.
     */
    private TextWatcher textWatcher;
    private OnItemImageClickListener imageClickListener;

    public YDFormView(Context context) {
        this(context, null);
    }

    public YDFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = dp(context, 15);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_gary));
        titleView.setPadding(padding, padding, padding, dp(context, 6));
        titleView.setVisibility(GONE);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        // This background is the divider colour, seen only through the 1 px gaps between the white
        // rows.
        itemsLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.spilt_line));
        addView(itemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tipView = new TextView(context);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tipView.setTextColor(ContextCompat.getColor(context, R.color.logo_blue));
        tipView.setPadding(padding, dp(context, 10), padding, dp(context, 10));
        tipView.setVisibility(GONE);
        addView(tipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    public void setTip(String tip) {
        tipView.setText(tip);
        tipView.setVisibility(tip == null || tip.isEmpty() ? GONE : VISIBLE);
    }

    public void setTipListener(View.OnClickListener listener) {
        tipView.setOnClickListener(listener);
        // Turns clicks off again when the listener is null.
        tipView.setClickable(listener != null);
    }

    /**
     * Applies to the rows present and to rows made later.
     */
    public void setTextWatcher(TextWatcher watcher) {
        // The old watcher comes off each row before the new one goes on, so passing the same
        // watcher twice does not add it twice.
        for (FormItem item : items) {
            if (textWatcher != null) {
                item.getEditText().removeTextChangedListener(textWatcher);
            }
            if (watcher != null) {
                item.getEditText().addTextChangedListener(watcher);
            }
        }
        textWatcher = watcher;
    }

    public void setOnItemImageClickListener(OnItemImageClickListener listener) {
        imageClickListener = listener;
    }

    /**
     * Replaces all rows; the text typed in the old rows is dropped.
     */
    public void setFormItemInfoList(List<FormItemInfo> infoList) {
        // Old rows and their entries go together; a null list leaves the form with no rows.
        itemsLayout.removeAllViews();
        items.clear();
        if (infoList == null) {
            return;
        }
        for (int i = 0; i < infoList.size(); i++) {
            FormItem item = new FormItem(getContext(), infoList.get(i));
            // A final copy of the index so each row's lambda reports its own position.
            final int position = i;
            // The outer class may reach the nested class's private iconView directly.
            item.iconView.setOnClickListener(v -> {
                // The listener is looked up at click time, so one set later still receives clicks.
                if (imageClickListener != null) {
                    imageClickListener.onItemImageClick(position);
                }
            });
            if (textWatcher != null) {
                item.getEditText().addTextChangedListener(textWatcher);
            }
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // A 1 px gap shows the divider colour between rows.
            params.topMargin = i == 0 ? 0 : 1;
            itemsLayout.addView(item, params);
            items.add(item);
        }
    }

    public FormItem getFormItem(int index) {
        // A bad index throws IndexOutOfBoundsException from the list.
        return items.get(index);
    }

    public String getFormText(int index) {
        // Reads the row's current text; same index rule as getFormItem.
        return items.get(index).getText();
    }
}
