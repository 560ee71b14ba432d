/*
 * Shows a menu of AboutItem rows. Enabled rows show an optional icon and the title and report a
 * tap to OnItemSelectedListener with the item's title; disabled rows show a different layout
 * instead. The adapter can also serve as an OnTouchListener that greys a view on press and
 * restores white on release or once the finger moves more than 3 dp from the press point. Row
 * views are reused through a MoreItemHolder kept in the view's tag.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.AboutItem;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.PointUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.List;

public class MoreListAdapter extends BaseAdapter implements View.OnTouchListener{
	
	List<AboutItem> items;
	private Context context;
	private OnItemSelectedListener listener;
	/**
	 * Where the last ACTION_DOWN landed; later moves are measured from here.
	 */
	private PointF touchDownPoint = new PointF();
	
	public MoreListAdapter(Context context, List<AboutItem> items){
		super();
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MoreItemHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_more_item, null);
			holder = new MoreItemHolder();
			holder.contentLayout = convertView.findViewById(R.id.ll);
			holder.iconView = convertView.findViewById(R.id.icon);
			holder.tagView = convertView.findViewById(R.id.tag);
			holder.disabledLayout = convertView.findViewById(R.id.ll2);
			holder.unreadBadge = convertView.findViewById(R.id.indicator_item_un_read);
			holder.unreadBadgeSecond = convertView.findViewById(R.id.indicator_item_unread1);
			convertView.setTag(holder);
		}else{
			// A recycled row brings its holder in the tag, so findViewById runs once per row view.
			holder = (MoreItemHolder) convertView.getTag();
		}
		
		final AboutItem item = this.items.get(position);

		if (item.enabled) {
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.disabledLayout.setVisibility(View.GONE);
			// The listener field is read at click time, so a listener set after binding still gets
			// clicks.
			holder.contentLayout.setOnClickListener(v -> {
				if (listener != null) {
					listener.onItemSelected(item.title);
				}
			});

			// An iconRes of 0 hides the icon view.
			if (item.iconRes != 0) {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageDrawable(ResourceUtils.getDrawable(item.iconRes));
			} else {
				holder.iconView.setVisibility(View.GONE);
			}
			holder.tagView.setText(item.title);
		} else {
			// A disabled row gets no new click listener, but its content layout is hidden.
			holder.contentLayout.setVisibility(View.GONE);
			holder.disabledLayout.setVisibility(View.VISIBLE);
		}

		// Badges are set for both enabled and disabled rows, so a recycled view does not keep the
		// dots of its previous item.
		holder.unreadBadge.setVisibility(item.unread? View.VISIBLE : View.GONE);
		holder.unreadBadgeSecond.setVisibility(item.unreadSecond? View.VISIBLE:View.GONE);

		return convertView;
	}

	public void setSelectionListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			touchDownPoint.x = event.getX();
			touchDownPoint.y = event.getY();
			v.setBackgroundColor(Color.argb(255, 220, 220, 220));
			break;
		case MotionEvent.ACTION_UP:
			v.setBackgroundColor(Color.argb(255, 255, 255, 255));
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_HOVER_MOVE:
			// 移动超出阈值时恢复背景
			if(PointUtils.distance(touchDownPoint, event.getX(), event.getY()) > AppUtils.dp2px(context, 3.0F)){
				v.setBackgroundColor(Color.argb(255, 255, 255, 255));
			}
			break;
		}

		// Returns false so that click handling still runs after the colour change.
		return false;
	}
	
	class MoreItemHolder {
		LinearLayout contentLayout;
		LinearLayout disabledLayout;

		TextView tagView;
		ImageView iconView;
		TextView unreadBadge;
		TextView unreadBadgeSecond;
	}
	
	
}
