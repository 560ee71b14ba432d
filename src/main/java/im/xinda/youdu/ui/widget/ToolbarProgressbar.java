package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The thin horizontal bar under the toolbar. Between start and stop it runs indeterminately;
 * stopped, it is hidden. Screens may also drive it as a plain progress bar.
 */
public class ToolbarProgressbar extends ProgressBar {

    public ToolbarProgressbar(Context context) {
        this(context, null);
    }

    public ToolbarProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setVisibility(GONE);
    }

    public void start() {
        setIndeterminate(true);
        setVisibility(VISIBLE);
    }

    public void stop() {
        setVisibility(GONE);
        setIndeterminate(false);
    }
}
