/*
 * Shows a list of chat messages, one row per MessageItem, each with a sender name, an avatar, a
 * time and a body whose layout depends on the message type. getView reuses a recycled row only
 * when its holder was built for the same type, then fills the shared header and calls bindContent,
 * which hands the body to MessageViewBinder. Clickable body views are tagged with their row
 * position. Their clicks come back through binderConfig to onClick, which forwards them to the
 * ChatAdapter.ItemListener given to setItemListener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.ui.chatview.MessageViewBinder;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageButton;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class ChatRecordAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Holds the row's shared header views. type records the message type the row was inflated for,
     * and that decides whether the row can be reused.
     */
    public class RecordViewHolder {
        TextView nameView;
        HeadPortraitView avatar;
        TextView timeView;
        View divider;
        public int type;
    }

    private Context context;
    private List<MessageItem> items;
    private List<Boolean> senderChanged;
    private MessageViewBinder.BindConfig binderConfig;

    public ChatRecordAdapter (Context context, List<MessageItem> items) {
        this.context = context;
        this.items = items;

        binderConfig = new MessageViewBinder.BindConfig();
        // Bound content views get this adapter as their click listener, so their taps arrive in
        // onClick.
        binderConfig.clickListener = this;
        binderConfig.imageFlag = ImageLoader.Flag.CHAT_PREVIEW_MORE;

        senderChanged = new ArrayList<>();
        computeSenderChanges();
    }

    /**
     * Rebuilds senderChanged from items. The first flag is true, and each later flag is true when
     * that item's getSendTime() differs from the previous item's. For send times [a, a, b] the
     * flags are [true, false, true]; an empty list leaves it empty.
     */
    private void computeSenderChanges() {
        senderChanged.clear();
        if (items.size() == 0) {
            return;
        }
        senderChanged.add(true);

        for (int i = 1; i < items.size(); ++i) {
            senderChanged.add(items.get(i).getSendTime() != items.get(i - 1).getSendTime());
        }
    }

    public void setItemListener(ChatAdapter.ItemListener itemListener) {
        binderConfig.chatListener = itemListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the message.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageItem item = items.get(position);
        boolean rebuild = convertView == null ;
        RecordViewHolder holder = null;
        // A recycled row is reused only if it carries a holder and that holder was built for this
        // item's type; otherwise a new row is inflated.
        if (!rebuild){
            holder = (RecordViewHolder) convertView.getTag();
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
            // Types 0, 3, 6 and 8 share the text layout, and any unlisted type also falls back to
            // it. Types 1, 2, 5, 7 and 9 get the image, file, text-with-image, reference and video
            // layouts.
            switch (item.getType()) {
                case 0:
                case 3:
                case 6:
                case 8:
                    holder = new RecordViewHolder();
                    holder.type = item.getType();
                    view = View.inflate(context, R.layout.chat_record_text, null);
                    view.setTag(holder);
                    break;
                case 1:
                    holder = new RecordViewHolder();
                    holder.type = 1;
                    view = View.inflate(context, R.layout.chat_record_image, null);
                    view.setTag(holder);
                    break;
                case 2:
                    holder = new RecordViewHolder();
                    holder.type = 2;
                    view = View.inflate(context, R.layout.chat_record_file, null);
                    view.setTag(holder);
                    break;
                case 5:
                    holder = new RecordViewHolder();
                    holder.type = 5;
                    view = View.inflate(context, R.layout.chat_record_text_image, null);
                    view.setTag(holder);
                    break;
                case 7:
                    holder = new RecordViewHolder();
                    holder.type = 7;
                    view = View.inflate(context, R.layout.chat_record_reference, null);
                    view.setTag(holder);
                    break;
                case 9:
                    holder = new RecordViewHolder();
                    holder.type = 9;
                    view = View.inflate(context, R.layout.chat_record_video, null);
                    view.setTag(holder);
                    break;
                default:
                    holder = new RecordViewHolder();
                    holder.type = item.getType();
                    view = View.inflate(context, R.layout.chat_record_text, null);
                    view.setTag(holder);
                    break;
            }
            // The header views are looked up the same way for every layout, so each record layout
            // must contain name, time, line and head_imageview.
            holder = (RecordViewHolder) view.getTag();
            holder.nameView = view.findViewById(R.id.name);
            holder.timeView = view.findViewById(R.id.time);
            holder.divider = view.findViewById(R.id.line);
            holder.avatar = view.findViewById(R.id.head_imageview);
            holder.avatar.setBorderWidth(1);
        } else {
            view = convertView;
        }
        MessageItem item2 = items.get(position);
        // The name is set from getSenderId(), while the avatar is loaded by the getSendTime()
        // value.
        holder.nameView.setText(item2.getSenderId());
        ImageLoader.getInstance().loadUserAvatar(holder.avatar, item.getSendTime());
        // The divider under a row is hidden only on the last row.
        holder.divider.setVisibility(position == items.size() - 1? View.GONE : View.VISIBLE);
        holder.timeView.setText(TimeFormatter.formatTime(item.getTime()));

        bindContent(view, position, item);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (binderConfig.chatListener == null){
            return;
        }
        // The position comes from tag_first, which bindContent writes before each bind, so a
        // recycled view always reports its current row.
        Integer position = (Integer)view.getTag(R.id.tag_first);
        switch (view.getId()) {
            // Image taps pass the tapped view with index 0 for the first image and 1 for the
            // second (img1 in text-with-image rows). Video and file taps pass index 0 and no view.
            case R.id.img:
                binderConfig.chatListener.onItemAction(position, 0, view);
                break;
            case R.id.img1:
                binderConfig.chatListener.onItemAction(position, 1, view);
                break;
            case R.id.video_img:
                binderConfig.chatListener.onItemAction(position, 0, null);
                break;
            case R.id.chat_file_ll:
                binderConfig.chatListener.onItemAction(position, 0, null);
                break;
        }
    }

    public void bindContent(View v, int position, MessageItem item){
        // Each branch with a clickable view tags that view with the row position before
        // MessageViewBinder binds it, and onClick relies on that tag.
        switch (item.getType()){
            case 0:
            case 3:
            case 6:
            case 8: {
                MessageViewBinder.bindTextContent(context, v, item, binderConfig);
                break;
            }
            case 9: {
                AsyImageButton videoImageView = (AsyImageButton)v.findViewById(R.id.video_img);
                videoImageView.setTag(R.id.tag_first, position);
                MessageViewBinder.bindVideoContent(context, v, item, binderConfig);
                break;
            }
            case 1: {
                ImageView imageView = (ImageView)v.findViewById(R.id.img);
                imageView.setTag(R.id.tag_first, position);
                MessageViewBinder.bindImageContent(context, v, item, binderConfig);
                break;
            }
            case 2: {
                LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.chat_file_ll);
                linearLayout.setTag(R.id.tag_first, position);
                MessageViewBinder.bindFileContent(context, v, item, binderConfig);
                break;
            }
            case 5: {

                ImageView imageView = (ImageView)v.findViewById(R.id.img);
                imageView.setTag(R.id.tag_first, position);
                ImageView imageView1 = (ImageView)v.findViewById(R.id.img1);
                imageView1.setTag(R.id.tag_first, position);
                MessageViewBinder.bindTextImageContent(context, v, item, binderConfig);
                break;
            }
            case 7: {
                MessageViewBinder.bindReferenceContent(context, v, item, binderConfig);
                break;
            }
        }
    }
}
