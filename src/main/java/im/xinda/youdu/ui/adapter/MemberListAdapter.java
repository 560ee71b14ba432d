/*
 * Shows RecentSessionItem entries as people rows with avatar, name, an "[org] title" line and an
 * optional check mark. In mode 0 a tap returns that row's getSortTime value and getSessionId name
 * to the calling Activity and finishes it. In any other mode a tap toggles the value in
 * selectedIds. Excluded values cannot be toggled and count against limit. After a toggle the whole
 * list is redrawn and the listener is told. Each row uses getSortTime as its member key for
 * selection, org name, enterprise check and avatar.
 */
package im.xinda.youdu.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.RecentSessionItem;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MemberListAdapter extends BaseAdapter {
	private Context context;
	/** 列表项 */
	private List<RecentSessionItem> items;
	/** 列表模式 */
	private int mode;

	/** 选中的ID */
	private Set<Long> selectedIds = new HashSet<>();

	private OnItemSelectedListener listener;

	public void setOnSelectListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public MemberListAdapter(Context context, List<RecentSessionItem> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Keys shown with a banned checkbox and ignored on tap; their count is also subtracted from
	 * limit when adding selections.
	 */
	private ArrayList<Long> excludedIds = new ArrayList<>();

	public void setExcludedIds(ArrayList<Long> list) {
		// A null list is ignored, so the previous list, initially empty, stays in place; a
		// non-null list is kept by reference, not copied.
		if(list == null) {
			return;
		}

		excludedIds = list;
	}

	/**
	 * Defaults to 0, and with nothing excluded the test 0 < 0 fails, so nothing can be selected
	 * until setLimit is called.
	 */
	private int limit;

	public void setLimit(int count) {
		limit = count;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged.
	 */
	public void setItems(List<RecentSessionItem> items) {
		this.items = items;
	}

	/**
	 * Hands out the live set, so changes made by the caller show up on the next redraw.
	 */
	public Set<Long> getSelectedIds() {
		return selectedIds;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return getItemAt(i);
	}

	public RecentSessionItem getItemAt(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberHolder ho;
		if (convertView == null) {
			/*
			 * 得到LayoutInflater用于将XML布局转换为View对象
			 */
			ho = new MemberHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_people_item, null);
			ho.checkIcon = (ImageView) convertView.findViewById(R.id.member_selected_imageview);
			ho.headView = (HeadPortraitView)convertView.findViewById(R.id.people_head_imageview);
			ho.jobView = (TextView)convertView.findViewById(R.id.people_job_textview);
			ho.manageView = (TextView)convertView.findViewById(R.id.people_manage_textview);
			ho.nameView = (TextView)convertView.findViewById(R.id.people_name_textview);
			ho.interView = (TextView)convertView.findViewById(R.id.people_inter_textview);
			ho.itemLayout = (LinearLayout)convertView.findViewById(R.id.people_ll);
			convertView.setTag(ho);
		} else {
			ho = (MemberHolder) convertView.getTag();
		}

		RecentSessionItem item = items.get(position);
		// The icon is hidden only in mode 0, but its image is chosen only in mode 1; in any other
		// mode it shows whatever image it last had.
		ho.checkIcon.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
		if(mode == 1){
			// An excluded key shows the banned box even if it is also in selectedIds.
			if(excludedIds != null && excludedIds.contains(item.getSortTime())){
				ho.checkIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.checkbox_ban));
			} else {
				ho.checkIcon.setImageDrawable(selectedIds.contains(item.getSortTime()) ? ResourceUtils.getDrawable(R.drawable.checkbox_click) : ResourceUtils.getDrawable(R.drawable.checkbox));
			}
		}
		ho.nameView.setText(item.getSessionId());
		ho.manageView.setVisibility(item.isPinned() ? View.VISIBLE : View.GONE);
		// Builds "[org]" and appends " title" when the title is not empty, e.g. org Sales and
		// title Lead give "[Sales] Lead".
		String job = "[" + MessageHelper.getOrgName(item.getSortTime()) + "]";
		if(!StringUtils.isEmpty(item.getTitle())){
			job += " " + item.getTitle();
		}
		ho.jobView.setText(job);
		if(UserInfo.isOtherEnt(item.getSortTime())){
			ho.interView.setVisibility(View.VISIBLE);
			ho.interView.setText(" · " + item.getLastMessage());
			// The name is capped wider on wider screens: a width of 1080 gives rate 1080/360 - 1 =
			// 2 and reduceWidth 30, so the cap is 190 dp, or 160 dp for a pinned row.
			int rate = AppUtils.getScreenWidth(context)/360 - 1;
			int reduceWidth = rate * 15;

			float nameMaxWidth = item.isPinned() ? 160 - 30 : 160;
			ho.nameView.setMaxWidth(AppUtils.dp2px(context, nameMaxWidth + reduceWidth));
		}else{
			// Both values are reset because a recycled view may still carry the other-enterprise
			// width and label.
			ho.nameView.setMaxWidth(Integer.MAX_VALUE);
			ho.interView.setVisibility(View.GONE);
		}

		ImageLoader.getInstance().loadUserAvatar(ho.headView, item.getSortTime());

		// A new listener is bound on every getView so it captures this row's item rather than the
		// one the view last showed.
		ho.itemLayout.setOnClickListener(view -> {
			if(mode == 0){
				// Single-pick result: "gid" carries the getSortTime value and "name" the
				// getSessionId text, and the Context must be an Activity.
				Intent intent = new Intent();
				intent.putExtra("gid", item.getSortTime());
				intent.putExtra("name", item.getSessionId());
				((Activity)context).setResult(Activity.RESULT_OK, intent);
				((Activity)context).finish();
			} else // 多选模式
			{
				if(excludedIds != null && excludedIds.contains(item.getSortTime())){
					return;
				}
				if (selectedIds.contains(item.getSortTime()))
				{
					selectedIds.remove(item.getSortTime());
				}
				else
				{
					// The room left is limit minus excluded count, e.g. limit 9 with 2 excluded
					// allows 7 picks; the eighth tap shows the over-limit dialog, which needs a
					// BaseActivity Context.
					if (selectedIds.size() < limit - excludedIds.size())
					{
						selectedIds.add(item.getSortTime());
					}
					else
						((BaseActivity) context).showAlterDialog(ResourceUtils.getString(R.string.fs_video_conference_exceed_the_limit, limit));
				}
				// The redraw and listener call also run when an add was refused, so the listener
				// hears about taps that changed nothing.
				notifyDataSetChanged();
				if(listener!=null){
					listener.onItemSelected(item.getSortTime()+"");
				}

			}
		});

		return convertView;
	}

	class MemberHolder {
		ImageView checkIcon;
		HeadPortraitView headView;
		TextView nameView;
		TextView jobView;
		TextView manageView;
		TextView interView;
		LinearLayout itemLayout;
	}
}
