/*
 * Shows text messages as chat bubbles. Items whose isUploaded() is true use the own-side layout,
 * and all others use the other-side layout. Rows are reused only when side and type match. Every
 * bubble uses one font size, read from the cached setting, which setTextSize can change for the
 * whole list.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.MessageTextParser;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.List;

public class ChatTextAdapter extends BaseAdapter {

    private Context context;
    private List<MessageItem> items;
    /**
     * A pixel size from MessageHelper.getFontSize, applied to every bubble in bindContent.
     */
    private float textSize;

    public ChatTextAdapter (Context context, List<MessageItem> items1){
        this.context = context;
        items=items1;
        textSize = MessageHelper.getFontSize(AppRuntime.INSTANCE.getModelManager().getCacheModel().getFontSize());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageItem item = items.get(position);
        // A recycled view is reused only if it was built for the same side and type
        boolean rebuild = convertView == null;
        ChatTextViewHolder holder = null;
        if (!rebuild){
            boolean outgoing = item.isUploaded();
            holder = (ChatTextViewHolder) convertView.getTag();
            if (outgoing != holder.outgoing) {
                rebuild = true;
            }
        }
        if (!rebuild){
            int type = item.getType();
            if (holder.type != type) {
                rebuild = true;
            }
        }
        View view;
        if (rebuild) {
            holder = new ChatTextViewHolder();
            // New holders always record type 0, so a row is later reused only for items whose
            // getType() is 0.
            holder.type = 0;
            holder.outgoing = item.isUploaded();
            // Only the own-side layout has a loading spinner. Other-side holders leave loading
            // null, and it is touched below only for uploaded items.
            if (item.isUploaded()) {
                view = LayoutInflater.from(context).inflate(R.layout.chat_me_text, null);
                holder.loading = view.findViewById(R.id.loading);

            } else {
                view = LayoutInflater.from(context).inflate(R.layout.chat_other_text, null);
            }
            holder.contentView = view.findViewById(R.id.content);
            holder.avatar = view.findViewById(R.id.head_imageview);
            holder.nameView = view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            view = convertView;
        }
        // Other-side rows hide the name view.
        if (!item.isUploaded()){
            holder.nameView.setVisibility(View.GONE);
        }
        if (item.isUploaded()) {
            holder.loading.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().loadUserAvatar(holder.avatar, item.getSendTime());
        // A getSendTime() of 0 shows a fixed drawable in place of the loaded avatar.
        if (item.getSendTime() == 0){
            holder.avatar.setImageDrawable(ResourceUtils.getDrawable(R.drawable.a400_019));
        } else{
            ImageLoader.getInstance().loadUserAvatar(holder.avatar, item.getSendTime());
        }
        bindContent(holder,position, item);
        return view;
    }

    class ChatTextViewHolder {

        ProgressBar loading;
        TextView contentView;
        HeadPortraitView avatar;
        TextView nameView;

        public int type;
        public boolean outgoing;
    }

    private void bindContent(ChatTextViewHolder holder, int position, MessageItem item){
        holder.contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // LinkMovementMethod lets links in the parsed text respond to taps.
        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is parsed together with the isUploaded() flag. Empty text is set to "", so a
        // reused row does not keep the previous message's text.
        if (!StringUtils.isEmpty(item.getPrimaryPart().getText())) {
            holder.contentView.setText(new MessageTextParser().parse(context, item.getPrimaryPart().getText(),item.isUploaded()));
        } else {
            holder.contentView.setText("");
        }
    }

    /**
     * progress goes through the same getFontSize mapping as the cached setting, and the list is
     * redrawn so every visible bubble takes the new size.
     */
    public void setTextSize(int progress) {
        textSize = MessageHelper.getFontSize(progress);
        this.notifyDataSetChanged();
    }

}
