/*
 * Lists LocationItem places by title and address in a RecyclerView and marks the row at
 * selectedIndex with an icon. A tap reports the row position as a decimal string through
 * OnItemSelectedListener. Binding the last row calls onScrollEnd on the context, so the context
 * must be a MapLocationActivity.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.LocationItem;
import im.xinda.youdu.ui.activities.MapLocationActivity;

import java.util.List;

public class PoiListAdapter extends RecyclerView.Adapter {
	
	private Context context;
	private OnItemSelectedListener listener;
	private List<LocationItem> items;

	/**
	 * Starts at 0, so the first row is marked until setSelectedIndex changes it.
	 */
	private int selectedIndex = 0;

	public PoiListAdapter(Context context,List<LocationItem> items){
		this.context = context;
		this.items = items;
	}

	/**
	 * Replaces the list without notifying the RecyclerView; a later notify call, such as the one
	 * in setSelectedIndex, makes the new rows show.
	 */
	public void setItems(List<LocationItem> items){
		this.items = items;
	}

	public LocationItem getItem(int pos){
		return items.get(pos);
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener){
		this.listener = listener;
	}

	class PoiHolder extends RecyclerView.ViewHolder{

		LinearLayout rootLayout;

		TextView titleView;

		TextView addressView;

		ImageView currentIcon;

		public PoiHolder(View itemView) {
			super(itemView);

			// The item layout's root must be a LinearLayout for this cast to succeed.
			rootLayout = (LinearLayout)itemView;

			titleView = itemView.findViewById(R.id.poi_item_title_textview);
			addressView = itemView.findViewById(R.id.poi_item_address_textview);
			currentIcon = itemView.findViewById(R.id.poi_item_now_imageview);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view  = LayoutInflater.from(context).inflate(R.layout.layout_poi_list,parent,false);

		return new PoiHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final PoiHolder poiHolder = (PoiHolder) holder;

		final LocationItem item = items.get(position);

		poiHolder.titleView.setText(item.getTitle());
		poiHolder.addressView.setText(item.getAddress());
		
		poiHolder.currentIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
		
		// The position is captured at bind time: tapping the row bound at 3 reports "3".
		poiHolder.rootLayout.setOnClickListener(v->{
				if(listener != null)
					listener.onItemSelected(""+position);

		});

		// Fires each time the last row is bound, not once; with 20 items, binding position 19
		// calls onScrollEnd.
		if(position == getItemCount() - 1){
			((MapLocationActivity)context).onScrollEnd();
		}

	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		return items == null ? 0 : items.size();
	}



	public int getSelectedIndex(){
		return selectedIndex;
	}
	
	public void setSelectedIndex(int index){
		this.selectedIndex = index;
		// A full refresh redraws both the old and the new marked row.
		this.notifyDataSetChanged();
	}	
}
