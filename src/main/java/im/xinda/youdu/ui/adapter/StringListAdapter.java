/*
 * Shows a list of strings in a RecyclerView, one clickable row each. The adapter itself listens
 * for row clicks and long clicks, reads the row index from the view's tag and forwards it to the
 * listeners set by the caller. A flag picks either a plain white or a pressable background for all
 * rows.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.utils.AppUtils;

import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    private List<String> items;
    private OnItemSelectedListener clickListener;

    private boolean whiteBackground;
    private View.OnLongClickListener longClickListener;

    class StringViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private TextView titleView;

        public StringViewHolder(View v) {
            super(v);
            layout = (LinearLayout) AppUtils.findView(v, R.id.list_string_item_ll);
            titleView = (TextView) AppUtils.findView(v, R.id.list_string_item_textview);
        }
    }

    public StringListAdapter(Context context, List<String> _items) {
        this.context = context;
        items = _items;
    }

    /**
     * The list reference is replaced without notifying, so the caller must trigger a refresh.
     */
    public void setItems(List<String> _items) {
        items = _items;
    }

    public void setClickListener(OnItemSelectedListener listener) {
        clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_string_item, parent, false);
        StringViewHolder holder = new StringViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        StringViewHolder holder = (StringViewHolder) viewHolder;
        holder.titleView.setText(items.get(position));

        // The bound position is stored as the tag so the shared onClick can tell which row was
        // tapped.
        holder.layout.setTag(position);
        holder.layout.setOnClickListener(this);
        holder.layout.setOnLongClickListener(this);

        holder.layout.setBackgroundResource(whiteBackground ? R.color.white : R.drawable.selector_middle_white);
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.list_string_item_ll:
                if (clickListener != null) {
                    Integer index = (Integer) v.getTag();
                    // The index is passed as its decimal string; for example, the fourth row
                    // arrives as "3".
                    clickListener.onItemSelected(index + "");
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) {
            longClickListener.onLongClick(v);
        }
        // Returns false even after forwarding, so the long click is reported as not consumed.
        return false;
    }

    public void setWhiteBackground(boolean whiteBg) {
        whiteBackground = whiteBg;

        // Rebinds every row so the new background also reaches rows already on screen.
        notifyDataSetChanged();
    }
}
