/*
 * Single-choice list of string options with a check icon on the row at selectedPosition. A tap on
 * a row container goes through onClick to select. select clears the old icon and sets the new one
 * directly on the on-screen child views, then records the new position. Rows drawn later take
 * their icon from selectedPosition in getView, so both paths agree. The listener receives the
 * chosen position as a string.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;

import java.util.ArrayList;

public class RadioListAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;

	private ArrayList<String> items;

	/**
	 * Index into items of the checked row; the constructor overrides the 0 default, and the value
	 * is not range-checked.
	 */
	private int selectedPosition = 0; // 选中项
	private OnItemSelectedListener listener;

	public void setOnSelectListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public RadioListAdapter(Context context, ArrayList<String> items, int selectedPosition){
		this.context = context;
		this.items = items;
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return getOption(i);
	}

	public String getOption(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		RadioHolder ho;
		if (convertView == null) {
			/*
			 * 得到LayoutInflater用于将XML布局转换为View对象
			 */
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_raido_list_item, null);
			ho = new RadioHolder();
			ho.checkIcon = (ImageView) convertView.findViewById(R.id.radio_imageview);
			ho.divider = convertView.findViewById(R.id.radio_line);
			ho.nameView = (TextView) convertView
					.findViewById(R.id.radio_textview);
			ho.container = (LinearLayout) convertView.findViewById(R.id.radio_ll);
			convertView.setTag(ho);
		} else {
			ho = (RadioHolder) convertView.getTag();
		}

		// INVISIBLE rather than GONE keeps the icon's space, so labels line up on checked and
		// unchecked rows.
		ho.checkIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);
		ho.nameView.setText(items.get(position));
		// The last row gets no divider line under it.
		ho.divider.setVisibility(position == items.size()-1 ? View.GONE : View.VISIBLE);

		ho.container.setOnClickListener(this);
		// The position tag is refreshed each bind; onClick and select both read it.
		ho.container.setTag(R.id.tag_first, position);
		return convertView;
	}
	
	public int getSelectedPosition(){
		return selectedPosition;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.radio_ll) {
			select(view, (Integer)view.getTag(R.id.tag_first));
			if(listener!=null){
				// Runs even when the tapped row was already selected, since select returns early
				// without telling onClick.
				listener.onItemSelected(selectedPosition + "");
			}
		}
	}

	private void select(View view, int newPosition){
		if(newPosition == selectedPosition)
			return;

		// 去掉之前的选择

		ListView listView = (ListView)view.getParent().getParent();
		// Only attached child rows are visited; if the old row has scrolled off, getView clears
		// its icon from selectedPosition when it returns.
		for (int i=0; i<listView.getChildCount(); i++){
			LinearLayout viewItem = (LinearLayout) listView.getChildAt(i).findViewById(R.id.radio_ll);
			// 获取item的id，和selectedPosition相比，如果id相同，表示是要选中了的视图，就更改其状态
			if ((Integer)viewItem.getTag(R.id.tag_first) == selectedPosition) {
				// 更改状态
				updateCheckIcon(viewItem, false);
				break;
			}
		}

		// 选中新的项
		updateCheckIcon(view, true);
		selectedPosition = newPosition;
	}
	private void updateCheckIcon(View view, boolean checked){
		ImageView checkIcon = (ImageView)view.findViewById(R.id.radio_imageview);
		checkIcon.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
	}

	public class RadioHolder {
		ImageView checkIcon;
		TextView nameView;
		LinearLayout container;
		View divider;
	}
}
