/*
 * Styles a TextView in its constructor as a clickable "view more" row with blue text, a white
 * selector background and fixed padding; it keeps no state of its own.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;

/**
 * The "view more" row under a group of search results.
 */
public class SearchFooterView extends TextView {

    public SearchFooterView(Context context) {
        this(context, null);
    }

    public SearchFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 15 dp converted to pixels; vertical padding is two thirds by integer division, e.g. 45
        // px becomes 30 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        setPadding(padding, padding * 2 / 3, padding, padding * 2 / 3);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(ContextCompat.getColor(context, R.color.logo_blue));
        setBackgroundResource(R.drawable.selector_white);
        setText(R.string.view_more);
        setClickable(true);
    }
}
