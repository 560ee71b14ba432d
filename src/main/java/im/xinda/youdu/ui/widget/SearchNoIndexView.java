package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.activities.SearchIndexDownloadActivity;

/**
 * Shown in search results while the search index is missing; a click opens the index download (for a result).
 */
public class SearchNoIndexView extends TextView {

    public SearchNoIndexView(Context context) {
        this(context, null);
    }

    public SearchNoIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(ContextCompat.getColor(context, R.color.logo_blue));
        setText(R.string.no_search_index_click_to_download);
        // the search screen searches again when the download screen reports the index ready
        setOnClickListener(v -> ((android.app.Activity) getContext()).startActivityForResult(
                new Intent(getContext(), SearchIndexDownloadActivity.class), SearchIndexDownloadActivity.requestCodeDownloadIndex));
    }
}
