/*
 * Stacks three horizontally centred children in a RelativeLayout: a pre view that starts visible,
 * plus a loading view and a result badge that start invisible. Each child is built from the same
 * attribute set as this layout. Outside input reaches only the pre view, through the listener that
 * setLoadListener forwards.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LoadView extends RelativeLayout {
    private LoadPreView preView;
    private LoadingView loadingView;
    private LoadSuccessView successView;

    /**
     * The only constructor needs an attribute set, as when inflated from layout XML.
     */
    public LoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpInit(attrs);
    }

    private void setUpInit(AttributeSet attrs) {
        // Children are added in this order, so later ones draw above earlier ones where they
        // overlap.
        addPreView(attrs);
        addLoadingView(attrs);
        addSuccessView(attrs);
    }

    private void addPreView(AttributeSet attrs) {
        preView = new LoadPreView(getContext(), attrs);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        preView.setLayoutParams(params);
        addView(preView);
    }

    private void addLoadingView(AttributeSet attrs) {
        loadingView = new LoadingView(getContext(), attrs);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        loadingView.setLayoutParams(params);
        loadingView.setVisibility(INVISIBLE);
        addView(loadingView);
    }

    private void addSuccessView(AttributeSet attrs) {
        successView = new LoadSuccessView(getContext(), attrs);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        successView.setLayoutParams(params);
        successView.setVisibility(INVISIBLE);
        addView(successView);
    }

    public void setLoadListener(LoadPreView.LoadListener listener) {
        preView.setLoadListener(listener);
    }
}
