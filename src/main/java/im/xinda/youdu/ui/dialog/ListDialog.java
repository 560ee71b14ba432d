/*
 * Dialog that lists strings; tapping a row dismisses it and passes that string to
 * ItemClickListener. During onCreate it also replaces the base click listener, so button labels go
 * to the same ItemClickListener and a cancel arrives as the marker "/out_side". ItemAdapter
 * chooses rounded backgrounds from the row's position and from whether a title or buttons border
 * the list.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;

import java.util.List;

public class ListDialog extends BaseDialog {
    private View contentView;
    private ItemClickListener listener;
    private Context context3;
    private List<String> items;

    @Override
    public BaseDialog setTitle(String title) {
        return withTitle(title);
    }

    public ListDialog(Context context, List<String> items) {
        super(context);
        context3 = context;
        this.items = items;
    }

    public ListDialog withTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    protected View createContentView() {
        contentView = LayoutInflater.from(context3).inflate(R.layout.dialog_list_listview, null);
        ListView listView = (ListView) contentView.findViewById(R.id.dialog_listview);
        listView.setAdapter(new ItemAdapter());
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is dismissed before the listener runs.
            dismiss();
            if (listener != null)
                listener.onItemClick(items.get(position));
        });
        // This runs inside onCreate, so it replaces any listener given to setClickListener before
        // the show.
        setClickListener(text -> {
            if (listener == null)
                return;
            // an empty text means the dialog was cancelled
            if (text.equals("")) {
                listener.onItemClick("/out_side");
            } else {
                listener.onItemClick(text);
            }
        });
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(ContextCompat.getColor(context3, R.color.text_gary));
        return contentView;
    }

    class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list is shown as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null || position >= items.size() || position < 0 ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                convertView = LayoutInflater.from(context3).inflate(R.layout.dialog_listview_item_textview, null);
                textView = (TextView) convertView.findViewById(R.id.dialog_textview);
                // The tag keeps the TextView so recycled rows skip findViewById.
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }
            int bg;
            // Example with three items, no title and no buttons: row 0 gets first, row 1 middle,
            // row 2 end. A lone row with neither title nor buttons gets the fully rounded shape.
            if (getCount() == 1 && !hasTitle() && !hasButtons()) {
                bg = R.drawable.selector_full_white;
            } else if (position == 0 && !hasTitle()) {
                bg = R.drawable.selector_first_white;
            } else if (position == getCount() - 1 && !hasButtons()) {
                bg = R.drawable.selector_end_white;
            } else {
                bg = R.drawable.selector_middle_white;
            }
            textView.setBackgroundResource(bg);
            textView.setText(items.get(position));
            return convertView;
        }
    }

    public ListDialog setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
    }

    public interface ItemClickListener {
        void onItemClick(String value);
    }
}
