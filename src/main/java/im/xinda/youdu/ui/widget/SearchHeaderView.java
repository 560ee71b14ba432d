/*
 * Builds a search result group header in code: a horizontal row with a 16 dp icon and, 6 dp to its
 * right, a small grey title, both centred vertically on the app background colour. The two child
 * views are created once in the constructor. setTitle and setIcon only forward to them.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;

/**
 * The header of a group of search results: an icon and the group's title.
 */
public class SearchHeaderView extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;

    public SearchHeaderView(Context context) {
        this(context, null);
    }

    public SearchHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_background));
        int padding = dp(15);
        setPadding(padding, dp(6), padding, dp(6));

        iconView = new ImageView(context);
        // The icon box is fixed at 16x16 dp whatever the drawable's own size.
        addView(iconView, new LayoutParams(dp(16), dp(16)));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_gary));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(6);
        addView(titleView, params);
    }

    /**
     * Converts dp to pixels for the current display and truncates; 15 dp at density 2.75 is 41.25,
     * giving 41.
     */
    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setTitle(String title) {
        // null clears the title, as TextView.setText allows.
        titleView.setText(title);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }
}
