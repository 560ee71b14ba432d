/*
 * Shows MessageIndex results in the session row layout. For each row it looks up the sender's
 * UserInfo through the org model, then fills in the key text with its range highlighted, the
 * formatted time, the sender's display name and avatar. The unread badge and tip icon are hidden
 * once when the view is created and never shown again, so recycled views keep them hidden. There
 * is no click handling, and setItems needs a notifyDataSetChanged call from its caller.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.List;

public class RecentSessionAdapter extends BaseAdapter {
	private Context context;
	private List<MessageIndex> items;

	public RecentSessionAdapter(Context context, List<MessageIndex> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return getItemAt(i);
	}

	public MessageIndex getItemAt(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public void setItems(List<MessageIndex> items) {
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecentHolder ho;
		if (convertView == null) {
			/*
			 * 得到LayoutInflater用于将XML布局转换为View对象
			 */
			ho = new RecentHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.session_item, null);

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

			ho.unreadView.setVisibility(View.GONE);
			ho.tipIcon.setVisibility(View.GONE);
			convertView.setTag(ho);
		} else {
			ho = (RecentHolder) convertView.getTag();
		}

		MessageIndex item = items.get(position);
		// The user is looked up again on every bind and the result goes straight to
		// getDisplayName.
		UserInfo contact = AppRuntime.instance.getModelManager().getOrgModel()
				.getUser(item.getSender());
		// getRange marks which part of getKey is emphasised.
		ho.contentView.setText(AppUtils.highlightMatch(item.getKey(), item.getRange()));
		ho.timeView.setText(TimeFormatter.formatTime(item.getTime()));
		ho.nameView.setText(MessageHelper.getDisplayName(contact));

		ImageLoader.getInstance().loadUserAvatar(ho.headView, item.getSender());

		return convertView;
	}

	class RecentHolder {
		ImageView tipIcon;
		TextView nameView;
		TextView contentView;
		TextView timeView;
		TextView unreadView;
		HeadPortraitView headView;
	}
}
