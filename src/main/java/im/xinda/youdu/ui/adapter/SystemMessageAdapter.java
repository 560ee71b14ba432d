/*
 * Drives the message list for system, SMS and broadcast messages; the context must be a
 * SystemAndBroadcastActivity because several paths cast it. The adapter works on the caller's own
 * list and keeps it in descending msgId order when items arrive through addMessage. The list may
 * end with a loading item, which is drawn as a progress footer. In selection mode two id sets
 * track the chosen messages and the chosen unread ones; they exist only while the mode is on, so
 * every selection method needs it on. A tap either toggles selection or marks the message read and
 * opens its detail page, a long tap offers copy, delete and multi-select, and binding the last
 * real row asks the activity for more.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.SystemMessageItem;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.SystemAndBroadcastActivity;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.utils.MessageTextParser;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.UiStyleHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SystemMessageAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Bound to the looper of the thread that builds the adapter; it is used only to delay the
     * redraw in markAsRead.
     */
    private Handler handler = new Handler();

    private Context context;
    private List<SystemMessageItem> messages;
    private SystemAndBroadcastActivity.Type type;
    private HashSet<Long> selectedIds;
    /**
     * Kept as a subset of selectedIds by addSelected and removeSelected.
     */
    private HashSet<Long> unreadSelectedIds; //已选择了未读的新消息id

    private boolean selectionMode;

    class ProgressViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public ProgressViewHolder(View v) {
            super(v);
            itemView = v;
        }
    }

    class SystemMessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llSystem;
        TextView systemTextView;
        LinearLayout rootLayout;
        View mainLayout;
        TextView contentView;
        TextView titleView;
        ImageView newIcon;//新建标志的红色景点
        TextView receiverView;//广播接收者姓名
        TextView timeView;
        TextView senderView;
        ImageView iconView;
        ImageView selectedIcon;

        public SystemMessageViewHolder(View v) {
            super(v);

            selectedIcon = (ImageView) v.findViewById(R.id.card_selected);
            mainLayout = v.findViewById(R.id.main_ll);
            rootLayout = (LinearLayout) v.findViewById(R.id.system_all);
            contentView = (TextView) v.findViewById(R.id.system_content);
            titleView = (TextView) v.findViewById(R.id.system_title);
            newIcon = (ImageView) v.findViewById(R.id.system_new_imageview);
            receiverView = (TextView) v.findViewById(R.id.broadcast_receiver_textview);
            timeView = (TextView) v.findViewById(R.id.system_time);
            senderView = (TextView) v.findViewById(R.id.broadcast_sender);
            iconView = (ImageView) v.findViewById(R.id.system_icon);
            llSystem = (LinearLayout) v.findViewById(R.id.llSystem);
            systemTextView = (TextView) v.findViewById(R.id.llSystem_textview);
        }
    }

    public SystemMessageAdapter(Context context, SystemAndBroadcastActivity.Type type, List<SystemMessageItem> _messages) {
        this.context = context;
        this.messages = _messages;
        this.type = type;
    }

    /**
     * Turning the mode on always starts from empty sets and drops any earlier choice. Nothing is
     * redrawn here, so checkboxes and backgrounds change only after a refresh.
     */
    public void setSelectionMode(boolean mode) {
        selectionMode = mode;

        if (mode) {
            selectedIds = new HashSet<>();
            unreadSelectedIds = new HashSet<>();
        } else {
            selectedIds = null;
            unreadSelectedIds = null;
        }
    }

    public void setLoadingFooter(boolean visible) {
        if (visible) {
            // The check on the last item keeps at most one footer at the end, however often this
            // is called.
            if (messages.size() == 0 || !messages.get(messages.size() - 1).isLoadingItem()) {
                SystemMessageItem temp = new SystemMessageItem();
                temp.setLoadingItem(true);
                messages.add(temp);
                notifyItemInserted(messages.size() - 1);
            }
        } else {
            if (messages.size() > 0 && messages.get(messages.size() - 1).isLoadingItem()) {
                // The index is taken while the footer is still in the list.
                notifyItemRemoved(messages.size() - 1);
                messages.remove(messages.size() - 1);
            }
        }
    }

    public HashSet<Long> getSelectedIds() {
        return selectedIds;
    }

    public HashSet<Long> getUnreadSelectedIds() {
        return unreadSelectedIds;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public SystemMessageItem getMessage(int position) {
        if (position < 0 || position >= messages.size()) {
            return null;
        }
        return messages.get(position);
    }

    /**
     * messages.size() also counts a loading footer when one is present.
     */
    public boolean isAllSelected() {
        return selectionMode && selectedIds.size() == messages.size();
    }

    public boolean isFooter(int position) {
        SystemMessageItem item = messages.get(position);

        if (item.isLoadingItem()) {
            return true;
        }
        return false;
    }

    @Override
    public final int getItemViewType(int position) {
        // Type 1 is the progress footer and type 0 a message card.
        return isFooter(position) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View v = LayoutInflater.from(context).inflate(R.layout.system_msg_item, parent, false);
            SystemMessageViewHolder holder = new SystemMessageViewHolder(v);
            return holder;
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.progressview_item, parent, false);
            ProgressViewHolder holder = new ProgressViewHolder(v);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pho, int position) {
        // Footer rows hold no data to bind.
        if (isFooter(position)) {
            return;
        }
        SystemMessageViewHolder holder = (SystemMessageViewHolder) pho;

        SystemMessageItem item = messages.get(position);

        holder.mainLayout.setOnClickListener(this);
        // tag_first carries the item so onClick and onLongClick can act on it without looking up a
        // position.
        holder.mainLayout.setTag(R.id.tag_first, item);

        SpannableStringBuilder content = MessageHelper.buildRichText(context, messages.get(position).getContent());
        holder.rootLayout.setBackgroundResource(selectionMode ? R.drawable.shape_white_border_card_round : R.drawable.selector_white_card);
        holder.rootLayout.setOnClickListener(this);
        holder.rootLayout.setOnLongClickListener(this);
        holder.rootLayout.setTag(R.id.tag_first, item);
        // tag_second keeps the plain text of the rich content for the copy action.
        holder.rootLayout.setTag(R.id.tag_second, content.toString());

        holder.contentView.setText(content);
        holder.newIcon.setVisibility(item.isUnread() ? View.VISIBLE : View.GONE);

        String text = item.getTitle();

        SpannableStringBuilder titleBuild = new SpannableStringBuilder(text);
        MessageTextParser parse = new MessageTextParser();
        parse.parse(context, text, titleBuild);
        holder.titleView.setText(titleBuild);

        holder.selectedIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        if (selectionMode) {
            // isSelected reads selectedIds, which exists here because this branch runs only in
            // selection mode.
            boolean isSelect = isSelected(item.getMsgId());

            holder.selectedIcon.setImageBitmap(isSelect
                    ? UiStyleHelper.INSTANCE.getCheckboxClickBitmap()
                    : UiStyleHelper.INSTANCE.getCheckboxBitmap());
        }
        holder.timeView.setText(TimeFormatter.formatTime(item.getSendTime(), true));

        if (type == SystemAndBroadcastActivity.Type.Broadcast) {
            UserInfo ui = AppRuntime.instance.getModelManager().getOrgModel().getUser(item.getSenderGid());
            holder.senderView.setText(ResourceUtils.getString(R.string.fs_sender_is, MessageHelper.getDisplayName(ui)));
            holder.receiverView.setText(ResourceUtils.getString(R.string.fs_receiver_is, item.getReceivers()));
        }

        // Non-broadcast rows show the llSystem block, broadcast rows show the sender and receiver
        // lines, and only SMS rows show the icon.
        holder.llSystem.setVisibility(type != SystemAndBroadcastActivity.Type.Broadcast ? View.VISIBLE : View.GONE);
        holder.receiverView.setVisibility(type != SystemAndBroadcastActivity.Type.Broadcast ? View.GONE : View.VISIBLE);
        holder.senderView.setVisibility(type != SystemAndBroadcastActivity.Type.Broadcast ? View.GONE : View.VISIBLE);
        holder.iconView.setVisibility(type == SystemAndBroadcastActivity.Type.Sms ? View.VISIBLE : View.GONE);

        if (type == SystemAndBroadcastActivity.Type.Sms) {
            long myID = AppRuntime.instance.getModelManager().getAccountInfo().getGid();
            UserInfo ui = AppRuntime.instance.getModelManager().getOrgModel().getUser(myID);

            // SMS not sent from the current user's own mobile: show the sender's number as title
            if (item.getSenderGid() != myID && (ui.getMobile() == null || !ui.getMobile().equals(item.getMobile()))) {
                // For example, take an own gid of 10 with mobile "A". An item from gid 20 with
                // mobile "B" gets "B" as its title and the first icon. An item from gid 10, or one
                // whose mobile is "A", keeps its title and gets the second icon.
                holder.titleView.setText(item.getMobile());
                holder.iconView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.a1000_044));
            } else
                holder.iconView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.a1000_045));
        }

        // When a footer is last, that row returns early above, so the activity is asked for more
        // only when the last row is a real message.
        if (position == getItemCount() - 1) {
            ((SystemAndBroadcastActivity) context).onScolledEnd();
        }
    }

    /**
     * Linear scan that returns the first match, or -1.
     */
    public int indexOfId(long msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId() == msgId) {
                return i;
            }
        }

        return -1;
    }

    public void removeById(long id) {
        int index = indexOfId(id);
        if (index != -1) {
            notifyItemRemoved(index);
            messages.remove(index);
        }
    }

    @Override
    public long getItemId(int position) {
        SystemMessageItem item = getMessage(position);
        // Out-of-range positions, including 0 on an empty list, give 0.
        return item != null ? item.getMsgId() : 0;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    public List<SystemMessageItem> getMessages() {
        return messages;
    }

    /**
     * The position is looked up once and reused in the delayed redraw. Messages already read are
     * left alone, and the activity is told about each message this call turns read.
     */
    private void markAsRead(SystemMessageItem message) {
        int position = indexOfId(message.getMsgId());
        if (position == -1) {
            return;
        }

        if (message.isUnread()) {
            message.setUnread(false);
            ((SystemAndBroadcastActivity) context).addReadMsg(message.getMsgId());
            // Clears the red marker after 300ms
            handler.postDelayed(() -> SystemMessageAdapter.this.notifyItemChanged(position), 300);
        }
    }

    /**
     * Clears the unread flag on each listed id found in the list, then redraws one range from the
     * lowest to the highest changed position. For example, changes at positions 5 and 2 give
     * notifyItemRangeChanged(2, 4), which also rebinds the unchanged rows 3 and 4. Ids not found
     * or already read are skipped, and the activity is not told.
     */
    public void markIdsAsRead(List<Long> ids) {
        boolean modified = false;
        int minChanged = -1;
        int maxChanged = -1;

        for (long id : ids) {
            int position = indexOfId(id);
            if (position == -1) {
                continue;
            }
            if (messages.get(position).isUnread()) {
                messages.get(position).setUnread(false);
                modified = true;
                if (minChanged == -1) {
                    minChanged = position;
                } else {
                    minChanged = Math.min(minChanged, position);
                }
                if (maxChanged != -1) {
                    maxChanged = Math.max(maxChanged, position);
                } else {
                    maxChanged = position;
                }
            }
        }
        if (modified) {
            notifyItemRangeChanged(minChanged, maxChanged - minChanged + 1);
        }
    }

    public boolean containsId(long msgId) {
        return indexOfId(msgId) != -1;
    }

    public long getFirstItemId() {
        return getItemId(0);
    }

    /**
     * The order follows HashSet iteration, not list order.
     */
    public ArrayList<Long> getSelectedIdList() {
        ArrayList<Long> list = new ArrayList<>();
        for (long id : selectedIds) {
            list.add(id);
        }
        return list;
    }

    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    /**
     * position must be the index of id, since that item's unread flag decides whether the id also
     * goes into unreadSelectedIds.
     */
    public void addSelected(long id, int position) {
        selectedIds.add(id);
        if (messages.get(position).isUnread()) {
            unreadSelectedIds.add(id);
        }
    }

    public void selectItem(long id) {
        // Checked before adding, so the more bar appears only on the first selection.
        if (selectedIds.size() == 0) {
            ((SystemAndBroadcastActivity) context).setShowMoreBar(true);
        }

        int position = indexOfId(id);
        if (position != -1) {
            addSelected(id, position);
            notifyItemChanged(position);
        }
        // Checked after adding, so the menu refreshes when this choice completes the set.
        if (isAllSelected()) {
            ((SystemAndBroadcastActivity) context).invalidateOptionsMenu();
        }
    }

    public void removeSelected(long id) {
        selectedIds.remove(id);
        unreadSelectedIds.remove(id);
    }

    public void deselectItem(long id) {
        // Checked before removing, so the menu refreshes when the set stops being complete.
        if (isAllSelected()) {
            ((SystemAndBroadcastActivity) context).invalidateOptionsMenu();
        }

        removeSelected(id);
        int position = indexOfId(id);
        if (position != -1) {
            notifyItemChanged(position);
        }
        // The more bar hides once the last selection is removed.
        if (selectedIds.size() == 0) {
            ((SystemAndBroadcastActivity) context).setShowMoreBar(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The card and its inner layout carry the same item tag and share this handler.
        SystemMessageItem item = (SystemMessageItem) v.getTag(R.id.tag_first);

        switch (v.getId()) {
            case R.id.system_all:
            case R.id.main_ll:
                if (selectionMode) {
                    long id = item.getMsgId();
                    boolean select = !isSelected(id);
                    if (select) {
                        selectItem(id);
                    } else {
                        deselectItem(id);
                    }
                } else {
                    markAsRead(item);

                    if (type == SystemAndBroadcastActivity.Type.System || type == SystemAndBroadcastActivity.Type.Sms) {
                        // Detail kind 0 is System and 1 is SMS, and an empty title falls back to
                        // the sender's mobile.
                        ActivityNavigator.openSystemMessageDetail(context, type == SystemAndBroadcastActivity.Type.System ? 0 : 1,
                                StringUtils.isEmpty(item.getTitle()) ? item.getMobile() : item.getTitle(),
                                item.getContent(), TimeFormatter.formatTime(item.getSendTime(), true));
                    } else {
                        ActivityNavigator.openBroadcastDetail(context, item.getSenderGid(), item.getTitle(), item.getContent(),
                                TimeFormatter.formatTime(item.getSendTime(), true), item.getReceivers(), 1);
                    }
                }
                break;
        }
    }

    private void insertMessage(int index, SystemMessageItem message) {
        messages.add(index, message);
        notifyItemInserted(index);
    }

    /**
     * Duplicates are dropped up front. The scan then passes every item with a larger msgId; for
     * example, inserting 5 into [9, 7, 3] stops at index 2 and gives [9, 7, 5, 3].
     */
    public void addMessage(SystemMessageItem message) {
        if (containsId(message.getMsgId())) {
            return;
        }
        int positiontoInsert = 0;
        while (positiontoInsert < messages.size() && messages.get(positiontoInsert).getMsgId() > message.getMsgId()) {
            ++positiontoInsert;
        }
        if (positiontoInsert == messages.size() || messages.get(positiontoInsert).getMsgId() != message.getMsgId()) {
            insertMessage(positiontoInsert, message);
        }
    }

    public void addMessages(List<SystemMessageItem> msgs) {
        // An empty list takes the batch as given, in its own order and without duplicate checks,
        // with one full refresh; otherwise each message is placed one at a time.
        if (messages.size() == 0) {
            for (int i = 0; i < msgs.size(); i++) {
                messages.add(msgs.get(i));
            }
            notifyDataSetChanged();
            return;
        }

        for (SystemMessageItem message : msgs) {
            addMessage(message);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // In selection mode the long tap is consumed and no menu opens.
        if (selectionMode) {
            return true;
        }
        switch (v.getId()) {
            case R.id.system_all:
                List<String> items = new ArrayList<>();
                items.add(ResourceUtils.getString(R.string.ydcopy));
                items.add(ResourceUtils.getString(R.string.yddelete));
                items.add(ResourceUtils.getString(R.string.more));
                ListDialog menuDialog = new ListDialog(context, items);
                menuDialog.setItemClickListener(userId -> {
                    // A "/out_side" result is ignored and leaves the menu open.
                    if (userId.equals("/out_side")) {
                        return;
                    }
                    menuDialog.dismiss();
                    // Menu choices are told apart by their displayed text.
                    if (userId.equals(ResourceUtils.getString(R.string.ydcopy))) {
                        String text = (String) v.getTag(R.id.tag_second);
                        ClipboardManager cmb = (ClipboardManager) (context.getSystemService(Context.CLIPBOARD_SERVICE));
                        cmb.setText(text);
                        ((BaseActivity) context).showHint(ResourceUtils.getString(R.string.copy_successfully), true);
                    } else if (userId.equals(ResourceUtils.getString(R.string.more))) {
                        SystemMessageItem msg = (SystemMessageItem) v.getTag(R.id.tag_first);
                        ((SystemAndBroadcastActivity) context).setMultiMode(true, msg);
                    } else if (userId.equals(ResourceUtils.getString(R.string.yddelete))) {
                        // Deletion asks again through a one-entry dialog and then goes through the
                        // message model; this adapter does not remove the row itself here.
                        List<String> dialogItems = new ArrayList<>();
                        dialogItems.add(ResourceUtils.getString(R.string.delete_msg_prompt));

                        ListDialog deleteDialog = new ListDialog(context, dialogItems);
                        deleteDialog.setItemClickListener(dialogUserId -> {
                            if (dialogUserId.equals("/out_side")) {
                                return;
                            }
                            deleteDialog.dismiss();
                            if (dialogItems.get(0).equals(dialogUserId)) {
                                SystemMessageItem message = (SystemMessageItem) v.getTag(R.id.tag_first);
                                AppRuntime.instance.getModelManager().getMessageModel().deleteMessage(message.getSessionId(), message.getMsgId());
                            }
                        });
                        deleteDialog.show();
                    }
                });
                menuDialog.show();
                break;
        }
        // The long tap is consumed whether or not a menu was shown.
        return true;
    }
}
