/*
 * A RecyclerView holder that inflates its own row from a layout resource into the parent without
 * attaching it, records the view type, and provides empty bind and attach/detach hooks for
 * subclasses to override.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import im.xinda.youdu.ui.helper.Lifecycle;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder implements Lifecycle {
    private int viewType;

    public BaseViewHolder(int layoutRes, ViewGroup parent, int viewType) {
        super(((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutRes, parent, false));
        this.viewType = viewType;
    }

    public void bind(T t, int position) {
    }

    @Override
    public void onAttach() {

    }

    @Override
    public void onDetach() {

    }
}
