/*
 * Lists AboutItem titles, each with an unread badge shown when its unread flag is set, and passes
 * the title of a tapped row to an optional OnItemSelectedListener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.AboutItem;

import java.util.List;

public class ItemAdapter extends BaseAdapter {

    /**
     * Must be non-null, since getCount reads its size directly.
     */
    List<AboutItem> items;

    private Context context;

    private OnItemSelectedListener listener;

    public ItemAdapter(Context context, List<AboutItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null, so the title handed to the listener is the only item data this
        // adapter gives out.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Standard ListView recycling: the ViewHolder is stored in the view's tag for reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.about_item,null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tag);
            viewHolder.unreadView = (TextView) convertView.findViewById(R.id.indicator_item_un_read);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        AboutItem aboutItem = items.get(position);
        viewHolder.titleView.setText(items.get(position).title);
        // Visibility is set in both branches so a recycled row does not keep the previous item's
        // badge.
        if(aboutItem.unread) {
            viewHolder.unreadView.setVisibility(View.VISIBLE);
        }else {
            viewHolder.unreadView.setVisibility(View.GONE);
        }

        // The click lambda is replaced on every bind to capture the current item. The listener
        // field is read at click time, so a listener set after binding still receives clicks.
        convertView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemSelected(aboutItem.title);
            }
        });

        return convertView;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    class ViewHolder {
        TextView titleView;
        TextView unreadView;

    }
}
