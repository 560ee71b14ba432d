/*
 * Lists messages where each row has the sender's name taken from the organisation model, an
 * avatar, an acknowledgement time, and a body laid out and bound by message type. getView reuses a
 * recycled row only when its holder was built for the same type, fills the shared header, and
 * bindContent hands the body to MessageViewBinder with a read-only config. The whole list can be
 * swapped with setItems.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.chatview.MessageViewBinder;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.ContactInfo;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.List;

public class CollectAdapter  extends BaseAdapter {

    /**
     * type holds the message type the row was inflated for, and a row is reused only for items of
     * that type.
     */
    public class CollectViewHolder {
        TextView nameView;
        HeadPortraitView avatar;
        TextView timeView;
        View divider;
        public int type;
    }

    private Context context;
    private List<MessageItem> items;
    private MessageViewBinder.BindConfig binderConfig;

    public CollectAdapter(Context context, List<MessageItem> items) {
        this.context = context;
        this.items = items;
        // Bodies are bound read-only, and this adapter sets no click listener on the config.
        binderConfig = new MessageViewBinder.BindConfig();
        binderConfig.imageFlag = ImageLoader.Flag.CHAT;
        binderConfig.readOnly = true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list or an out-of-range position gives null instead of an exception.
        return items != null && position >=0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the list without redrawing, so the caller must call notifyDataSetChanged
     * afterwards.
     */
    public void setItems(List<MessageItem> items) {
        this.items = items;
    }

    public List<MessageItem> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageItem item = items.get(position);
        boolean rebuild = convertView == null ;
        CollectViewHolder holder = null;
        // A recycled row needs a holder in its tag and a matching type before it is reused.
        if (!rebuild){
            holder = (CollectViewHolder) convertView.getTag();
            rebuild = (holder == null);
        }
        if (!rebuild){
            int type = item.getType();
            if (holder.type != type){
                rebuild = true;
            }
        }
        View view;
        if (rebuild){
            // Types 0 and 6 share the text layout. An unlisted type also gets the text layout,
            // as it is bound as text.
            switch (item.getType()){
                case 0:
                case 6:
                    holder = new CollectViewHolder();
                    view = View.inflate(context, R.layout.collect_chat_text, null);
                    view.setTag(holder);
                    break;
                case 1:
                    holder = new CollectViewHolder();
                    view = View.inflate(context, R.layout.collect_chat_image, null);
                    view.setTag(holder);
                    break;
                case 2:
                    holder = new CollectViewHolder();
                    view = View.inflate(context, R.layout.collect_chat_file, null);
                    view.setTag(holder);
                    break;
                case 3:
                    holder = new CollectViewHolder();
                    view = View.inflate(context, R.layout.collect_chat_voice, null);
                    view.setTag(holder);
                    break;
                case 5:
                    holder = new CollectViewHolder();
                    view = View.inflate(context, R.layout.collect_text_image, null);
                    view.setTag(holder);
                    break;
                case 7:
                    holder = new CollectViewHolder();
                    view = View.inflate(context, R.layout.collect_text_reference, null);
                    view.setTag(holder);
                    break;
                case 8:
                    holder = new CollectViewHolder();
                    view = View.inflate(context, R.layout.collect_chat_record, null);
                    view.setTag(holder);
                    break;
                case 9:
                    holder = new CollectViewHolder();
                    view = View.inflate(context, R.layout.collect_chat_video, null);
                    view.setTag(holder);
                    break;
                default:
                    holder = new CollectViewHolder();
                    view = View.inflate(context, R.layout.collect_chat_text, null);
                    view.setTag(holder);
                    break;
            }
            holder = (CollectViewHolder) view.getTag();
            // Set for every layout after the switch, so the next reuse check compares against this
            // item's type.
            holder.type = items.get(position).getType();
            // Every collect layout must contain name, time, line and head_imageview, because they
            // are looked up for all types.
            holder.nameView = view.findViewById(R.id.name);
            holder.timeView = view.findViewById(R.id.time);
            holder.divider = view.findViewById(R.id.line);
            holder.avatar = view.findViewById(R.id.head_imageview);
            holder.avatar.setBorderWidth(1);
        } else {
            view = convertView;
        }
        MessageItem item2 = items.get(position);
        // The sender is looked up in the organisation model by getSendTime() and converted to
        // ContactInfo for its display name.
        ContactInfo user = MessageHelper.toContactInfo(AppRuntime.INSTANCE.getModelManager().getOrgModel().getUser(item2.getSendTime()));
        holder.nameView.setText(user.name);
        ImageLoader.getInstance().loadUserAvatar(holder.avatar, item.getSendTime());
        // The divider is hidden only on the last row.
        holder.divider.setVisibility(position == items.size() - 1? View.GONE : View.VISIBLE);
        // The time shown is getAckTime(), not getTime().
        holder.timeView.setText(TimeFormatter.formatTime(item.getAckTime()));

        bindContent(view,position, item);
        return view;
    }

    public void bindContent (View v, int position, MessageItem item){
        // Each case matches the layout chosen in getView. Type 8 uses the record binder, and the
        // default binds as text to match the fallback text layout.
        switch (item.getType()){
            case 0:
            case 6: {
                MessageViewBinder.bindTextContent(context, v, item, binderConfig);
                break;
            }
            case 2: {
                MessageViewBinder.bindFileContent(context, v, item, binderConfig);
                break;
            }
            case 3: {
                MessageViewBinder.bindVoiceContent(context, v, item, binderConfig);
                break;
            }
            case 1: {
                MessageViewBinder.bindImageContent(context, v, item, binderConfig);
                break;
            }
            case 5: {
                MessageViewBinder.bindTextImageContent(context, v, item, binderConfig);
                break;
            }
            case 7: {
                MessageViewBinder.bindReferenceContent(context, v, item, binderConfig);
                break;
            }
            case 8: {
                MessageViewBinder.bindRecordContent(context, v, item, binderConfig);
                break;
            }
            case 9: {
                MessageViewBinder.bindVideoContent(context, v, item, binderConfig);
                break;
            }
            default: MessageViewBinder.bindTextContent(context, v, item, binderConfig);
        }
    }
}
