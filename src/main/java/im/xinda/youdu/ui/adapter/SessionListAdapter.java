/*
 * Feeds a swipe-menu list of SessionItem rows. While sessions is null it shows placeholderCount
 * blank gray rows with no swipe menu. Otherwise each row's badges, icons, name text and name width
 * come from its item and the screen width. Selection mode shows a checkbox per row, checked
 * against getSessionKind, and turns off swiping. Every change of mode empties the selection set.
 * All three view types share one layout, so any recycled view can be rebound.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.SessionItem;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.UiStyleHelper;

import java.util.HashSet;
import java.util.List;

public class SessionListAdapter extends BaseSwipListAdapter {
	private List<SessionItem> sessions;
	private Context context;

	/** 当前需要占位的数目 */
	private int placeholderCount;

	private boolean selectionMode;

	/**
	 * Selected keys, compared against item.getSessionKind() when drawing checkboxes; the getter
	 * returns this live set.
	 */
	private HashSet<String> selectedIds = new HashSet<>();

	public SessionListAdapter(Context context, List<SessionItem> items) {
		this.context = context;
		this.sessions = items;
		// Starts outside selection mode with an empty set.
		setSelectionMode(false);
	}

	public void setPlaceholderCount(int count) {
		placeholderCount = count;
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		// The set is cleared both when entering and when leaving selection mode.
		this.selectedIds.clear();
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	public boolean isAllSelected() {
		// Compares only sizes: 5 sessions and 5 selected ids count as all selected; outside
		// selection mode this is always false.
		return selectionMode ? selectedIds.size() == sessions.size() : false;
	}

	public HashSet<String> getSelectedIds() {
		return selectedIds;
	}

	public void setSessions(List<SessionItem> sessions) {
		// A null list switches the adapter to placeholders; the caller must call
		// notifyDataSetChanged.
		this.sessions = sessions;
	}

	@Override
	public int getCount() {
		if(sessions == null){
			// A negative placeholder count yields no rows instead of a negative count.
			return Math.max(0, placeholderCount);
		} else {
			return sessions.size();
		}
	}

	@Override
	public Object getItem(int i) {
		return sessions.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// 占位项没有会话数据
		if(sessions == null){
			return 0;
		}
		SessionItem item = sessions.get(position);

		// Assistant sessions and type 4 are checked first, so a pinned assistant session is still
		// type 2.
		if(SessionInfo.isAssistantSession(item.getSessionKind()) || item.getType()==4){
			return 2;
		}

		// Non-pinned rows share type 0 with placeholders.
		if(!item.isTop())
			return 0; // 普通会话
		else
			return 1; // 置顶会话
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SessionHolder ho;
		if (convertView == null) {
			/*
			 * 得到LayoutInflater用于将XML布局转换为View对象
			 */
			ho = new SessionHolder();
			// Every view type inflates session_item, so a recycled view of any type has all holder
			// fields.
			convertView = LayoutInflater.from(context).inflate(R.layout.session_item, null);
			ho.frontLayout = (LinearLayout)convertView.findViewById(R.id.relative_front);
			ho.contentView = (TextView) convertView
					.findViewById(R.id.session_content);
			ho.timeView = (TextView) convertView
					.findViewById(R.id.session_time);
            ho.nameView = (TextView) convertView
					.findViewById(R.id.session_name);
			ho.tipIcon = (ImageView) convertView
					.findViewById(R.id.session_tip);
			ho.headView = (HeadPortraitView) convertView
					.findViewById(R.id.session_head);
			ho.unreadView = (TextView) convertView
					.findViewById(R.id.session_unread);
			ho.atIcon = (ImageView) convertView.findViewById(R.id.at_imageview);
			ho.failIcon = (ImageView) convertView.findViewById(R.id.session_fail_imageview);
			ho.unreadDot = (ImageView) convertView.findViewById(R.id.session_unread_point);
			ho.selectedIcon = (ImageView) convertView.findViewById(R.id.session_selected);
			ho.bottomLayout = (LinearLayout) convertView.findViewById(R.id.bottom_rl);
			ho.titleLayout = (LinearLayout) convertView.findViewById(R.id.title_rl);
			ho.interView = (TextView) convertView.findViewById(R.id.inter_textview);
			ho.voipIcon = (ImageView) convertView.findViewById(R.id.session_voip);

			convertView.setTag(ho);
		} else {
			ho = (SessionHolder) convertView.getTag();
		}

		// Placeholders get a gray content and title background, and real rows reset it to none
		// because recycled views may be former placeholders.
		int bgColor = R.color.none;
		if(sessions == null){
			bgColor = R.color.white_gray;
		}
		ho.contentView.setBackgroundColor(ResourceUtils.getColor(bgColor));
		ho.titleLayout.setBackgroundColor(ResourceUtils.getColor(bgColor));

		if(sessions != null){
			SessionItem item = sessions.get(position);
			ho.frontLayout.setBackgroundResource(item.isSticky() ? R.drawable.selector_white_dark : R.drawable.selector_white);
			ho.contentView.setText(item.getDisplayText());
			ho.unreadView.setText(item.getUnreadBadge());
			// With unreads, a top row shows only the dot and any other row only the count badge;
			// with none, both are hidden.
			if(item.getUnreadCount() > 0){
                ho.unreadDot.setVisibility(item.isTop() ? View.VISIBLE : View.GONE);
                ho.unreadView.setVisibility(item.isTop() ? View.GONE : View.VISIBLE);
            }
            else {
                ho.unreadView.setVisibility(View.GONE);
                ho.unreadDot.setVisibility(View.GONE);
            }
			// 是否有@
			ho.tipIcon.setVisibility(item.isTop() ? View.VISIBLE : View.GONE);
			ho.atIcon.setVisibility(item.hasMention() ? View.VISIBLE : View.GONE);
			ho.timeView.setText(TimeFormatter.formatTime(item.getLastTime()));
			ho.nameView.setText(item.getAvatarUrl());

			ho.selectedIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
			if(selectionMode){
				// Checkbox images are only updated in selection mode; outside it the icon is
				// hidden.
				ho.selectedIcon.setImageBitmap(selectedIds.contains(item.getSessionKind()) ? UiStyleHelper.INSTANCE.getCheckboxClickBitmap() : UiStyleHelper.INSTANCE.getCheckboxBitmap());
			}

			ImageLoader.getInstance().loadSessionAvatar(ho.headView, item.getSessionKind());
			// The fail icon shows when isUnread is true, the row is not top or hasNoUnread is
			// true, and there is no draft.
			if(item.isUnread() && (!item.isTop() || item.hasNoUnread())
					&& item.getDraft() == null){
				ho.failIcon.setVisibility(View.VISIBLE);
			} else{
				ho.failIcon.setVisibility(View.GONE);
			}
			ho.interView.setVisibility(SessionInfo.isTenOrEleven(item.getType()) ? View.VISIBLE : View.GONE);

			// Name cap in dp: start at 120 with a mention or 145 without, add 15 when
			// isTenOrEleven is false, add 20 per (screenWidth/360 - 1), and add 30 for a time text
			// shorter than 10 chars. For example no mention, not ten/eleven, width 1080 and time
			// "12:30" give 145+15+40+30 = 230.
			int textWidth = 120;
			if (!item.hasMention()){
				textWidth = 145;
			}
			if (!SessionInfo.isTenOrEleven(item.getType())){
				textWidth = textWidth + 15;
			}
			int rate = AppUtils.getScreenWidth(context)/360 - 1;
			int addTextWidth = rate * 20;
			textWidth = textWidth + addTextWidth;
			// Reads the time text set just above, so this must stay after the setText on timeView.
			if (ho.timeView.length() < 10){
				textWidth = textWidth + 30;
			}
			ho.nameView.setMaxWidth(AppUtils.dp2px(context, textWidth));

			// Status 0 hides the call icon; 2 picks one drawable and any other nonzero status the
			// other.
			int state = AppRuntime.instance.getModelManager().getAgoraModel().getMemberStatus(item.getSessionKind());
			ho.voipIcon.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
			if(state != 0){
				ho.voipIcon.setImageDrawable(ResourceUtils.getDrawable(state == 2 ? R.drawable.a1000_048 : R.drawable.a1000_049));
			}
		} else {
			// Placeholder rows keep the tip icon's space but hide it.
			ho.tipIcon.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	class SessionHolder {
		ImageView tipIcon;
		/** 时间 */
		TextView timeView;
		/** 名字 */
		TextView nameView;
		/** 内容 */
		TextView contentView;
		/** 最新一条消息未读数目 */
		TextView unreadView;
		/** 头像 */
		HeadPortraitView headView;
		ImageView atIcon;
		ImageView failIcon;
		ImageView unreadDot;
		ImageView selectedIcon;
		/** 置顶 底部布局 */
		LinearLayout bottomLayout;
		/** 置顶 时间标题栏 */
		LinearLayout titleLayout;
		/** 对外标识 */
		TextView interView;
		ImageView voipIcon;
		/** 正面布局 */
		LinearLayout frontLayout;
	}

	@Override
	public boolean getSwipEnableByPosition(int position) {
		// Swiping is off in selection mode and for placeholder rows.
		if(isSelectionMode()){
			return false;
		}
		// 空会话不需要侧滑菜单
		if(sessions == null){
			return false;
		}
		return true;
	}
}
