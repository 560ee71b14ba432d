/*
 * A Toolbar subclass that keeps its constructing Context in a field, with an empty setup hook that
 * only the two-argument constructor calls.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * 自定义toolbar
 */
public class MToolbar extends Toolbar {
    private Context context;
    public MToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setup();
    }

    public MToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Does nothing yet; Android's XML inflation uses the two-argument constructor, so inflated
     * toolbars reach this hook.
     */
    public void setup(){

    }
}
