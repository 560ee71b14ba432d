/*
 * Turns a caller-owned list of MessageItem into RecyclerView rows for a chat screen. Each row's
 * layout and holder come from the item's type code plus a side flag: rows whose isUploaded flag is
 * set use the chat_me layouts, called own-side below. Besides messages, the list holds type-4 tip
 * rows that this adapter inserts itself, adding a time tip whenever a message is more than five
 * minutes from the tip above it. Clicks and long clicks from the holders come back to onClick and
 * onLongClick, which read the MessageItem stored under R.id.tag_first. They then either toggle
 * selection in select mode or forward to the ItemListener, ChatActivity or ActivityNavigator.
 * Static fields hold the long-click labels and menu flags shared by all instances, and the insert
 * and remove helpers follow each list change with the matching notify call.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AttachmentInfo;
import im.xinda.youdu.item.CardInfo;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.ContactDetail;
import im.xinda.youdu.item.MapInfo2;
import im.xinda.youdu.item.MapInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.MessagePart;
import im.xinda.youdu.item.SelfDefineInfo;
import im.xinda.youdu.item.SourceInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.MessageViewBinder;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.ColorTextView;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.ui.widget.SectorProgressView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ContactInfo;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.MessageTextParser;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.TouchBinder;
import im.xinda.youdu.utils.TouchBinder.TouchCallback;
import im.xinda.youdu.utils.UiStyleHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter implements
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Static, so one flag covers every ChatAdapter: onLongClick sets it when it opens a menu and
     * opens no other menu while it is true, and the menu's item listener clears it on any choice,
     * including a tap outside.
     */
    public static boolean longClickMenuShowing = false;
    /**
     * The constructor and releaseResources clear it together with longClickMenuShowing.
     */
    public static boolean menuLocked = false;
    /**
     * Set while a link opened from a message is loading; the web screen clears it.
     */
    public static boolean isOpeningLink = false;

    /**
     * The menu labels are plain strings because onLongClick puts them into the ListDialog and the
     * chosen label itself comes back as the action. The resend case is matched with equals against
     * resendText, and every other label goes to ChatActivity.onItemLongClick as it is, so the
     * strings shown and the strings compared must be the same values; loadStrings refreshes them
     * together.
     */
    public static String copyText;

    public static String favoriteText;

    public static String repostText;

    public static String playEarpieceText;

    public static String playSpeakerText;

    public static String deleteText;

    public static String resendText;

    public static String moreText;

    public static String replyText;

    public static String recallText;

    public static String createTaskText;

    public static String addToStickersText;

    public static String moveToGroupText;

    static {
        // Fills the labels once, when the class is first initialised, so a menu built before any
        // releaseResources call still has text.
        loadStrings();
    }

    /**
     * Reads each label from resources through ResourceUtils and replaces the static field, so a
     * second call overwrites every label at once.
     */
    public static void loadStrings() {
        copyText = ResourceUtils.getString(R.string.ydcopy);
        favoriteText = ResourceUtils.getString(R.string.favorit);
        repostText = ResourceUtils.getString(R.string.repost);
        playEarpieceText = ResourceUtils.getString(R.string.play_with_earpices);
        playSpeakerText = ResourceUtils.getString(R.string.play_with_speaker);
        deleteText = ResourceUtils.getString(R.string.yddelete);
        resendText = ResourceUtils.getString(R.string.resend);
        moreText = ResourceUtils.getString(R.string.more);
        replyText = ResourceUtils.getString(R.string.reply);
        recallText = ResourceUtils.getString(R.string.recall);
        createTaskText = ResourceUtils.getString(R.string.create_task);
        addToStickersText = ResourceUtils.getString(R.string.add_to_stickers);
        moveToGroupText = ResourceUtils.getString(R.string.move_to_group_zone);
    }

    /**
     * Drops the shared menu state and reads the labels again, for the current language.
     */
    public static void releaseResources() {
        longClickMenuShowing = false;
        menuLocked = false;
        isOpeningLink = false;
        loadStrings();
    }

    /**
     * Type codes that have a dedicated layout: mainTypes applies in Chat and FileTransfer,
     * otherTypes in App and Assistant. A code missing from the chosen array is not rejected:
     * fillUnsupportedTip overwrites its primary text with a tip, and onCreateViewHolder still
     * builds whatever holder its switch gives that code.
     */
    private static int[] mainTypes = {0, 1, 5, 6, 2, 3, 9, 8, 7, 4, 20, 22, 21, 24};
    private static int[] otherTypes = {0, 1, 5, 6, 2, 19, 4, 18, 17, 23, 24, 25};

    /**
     * A linear scan over at most fourteen codes. chatType is read on each call, so after
     * setChatType a different array applies to rows bound from then on.
     */
    private boolean isInRenderTypes(int type) {
        int[] types = isChatType() || chatType == Type.FileTransfer ? mainTypes : otherTypes;
        for (int i : types) {
            if (i == type)
                return true;
        }

        return false;
    }

    /**
     * Time of the topmost time tip; prependItem compares a new oldest message against it to decide
     * whether a fresh tip is needed above that message.
     */
    private long topTime;
    /**
     * Time of the latest tip added at the bottom; appendItem starts a new tip only when a message
     * is more than five minutes later than this.
     */
    private long lastTime;

    /**
     * Chosen by the owner through setChatType. Chat enables receipts, sender names and the chat
     * long-click menu; App and FileTransfer enable link, file and repost handling; FileTransfer
     * also changes how getItemViewType picks the side; Assistant blanks the file suffix.
     */
    public static enum Type {
        Chat, App, FileTransfer, Assistant
    }

    /**
     * Defaults to Chat, and several paths that run in Chat type cast the context to ChatActivity.
     */
    private Type chatType = Type.Chat;

    /**
     * Pixel size for message text, computed once in the constructor from the cached font setting.
     * bindTextPart applies it with COMPLEX_UNIT_PX, and reference quotes use it minus 2 px;
     * nothing else in the class updates it.
     */
    private float textSize;

    /**
     * Only tip rows read it: true gives white_40 separator lines, the white hint bubble and black
     * text; false gives black_10 lines, the black bubble and white text.
     */
    private boolean whiteBackground = false;

    /**
     * Colour of sender names above other people's messages. The constructor seeds it from
     * R.color.chat_hint, and setHintColor may override it before binding.
     */
    private int hintColor;

    /**
     * Read only in bindReceipt, as part of the condition that hides the receipt on rows whose
     * isUploaded flag is false.
     */
    private boolean hideReceipt = false;

    /**
     * Does not notify; rows already on screen keep their layout until they are bound again.
     */
    public void setChatType(Type chatType) {
        this.chatType = chatType;
    }

    public void setHintColor(int hintColor) {
        this.hintColor = hintColor;
    }

    public void setWhiteBackground(boolean whiteBackground) {
        this.whiteBackground = whiteBackground;
    }

    public void setHideReceipt(boolean hideReceipt) {
        this.hideReceipt = hideReceipt;
    }

    /**
     * The caller's list, changed in place. The constructor and replaceItems insert type-4 tip
     * items into it, and the methods below add and drop both messages and tips, so positions in it
     * are adapter positions, not message counts.
     */
    private List<MessageItem> items;
    private Context context;

    /**
     * While this is null, onClick returns at once, so even select-mode toggling stops; playVoice
     * also reports to it.
     */
    private ItemListener listener;

    /**
     * Receives the adapter position of the row, an action code and sometimes the clicked view.
     * onClick passes 1 only for R.id.img1 and 0 for every other case it forwards, with the view
     * only for the two image ids. playVoice passes 0 with no view after starting playback.
     */
    public static interface ItemListener {
        void onItemAction(int position, int action, View view);
    }

    /**
     * Resets the shared menu flags, so a menu flag left set by an earlier screen does not block
     * long clicks here. It then inserts time tips into the given list itself, so the caller's list
     * already contains tip rows before the first layout.
     */
    public ChatAdapter(Context context, List<MessageItem> items) {
        this.context = context;
        this.items = items;
        longClickMenuShowing = false;
        menuLocked = false;
        initTimeTips(items);
        // The cached font setting is mapped to a pixel size only here.
        textSize = MessageHelper.getFontSize(AppRuntime.getModelManager().getCacheModel().getFontSize());
        hintColor = ResourceUtils.getColor(R.color.chat_hint);
    }

    /**
     * Called from getItemViewType before the type code becomes a view type. By the time a holder
     * binds the item, an unsupported item already carries the tip text in its primary part, and
     * the text and plain-text binders show that tip.
     */
    private void fillUnsupportedTip(MessageItem item)
    {
        if(!isInRenderTypes(item.getType()))
        {
            item.getPrimaryPart().setText(MessageHelper.getUnsupportedTip(item));
        }
    }

    /**
     * selectMode and selectableOnly come from setSelectMode. selectedIds holds keys built by
     * selectionKey and exists only while selectMode is on. selectedTextLength is the running
     * character total that addSelected caps at 4000 in Chat type.
     */
    private boolean selectMode;
    private boolean selectableOnly;
    private HashSet<Long> selectedIds;
    private int selectedTextLength;

    /**
     * Entering select mode always starts from an empty set and a zero text total; leaving it drops
     * the set, so isSelected and getSelectedIds only work while the mode is on. Nothing is redrawn
     * here, so the caller must refresh the rows to show or hide the checkboxes.
     */
    public void setSelectMode(boolean selectMode, boolean selectableOnly) {
        this.selectMode = selectMode;
        this.selectableOnly = selectableOnly;
        if (selectMode) {
            selectedIds = new HashSet<Long>();
            selectedTextLength = 0;
        } else {
            selectedIds = null;
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * True only while select mode is on and was entered with selectableOnly. In that mode, rows
     * whose canPlay is false get a banned checkbox, and onClick ignores them.
     */
    public boolean isSelectableOnlyMode() {
        return isSelectMode() && selectableOnly;
    }

    /**
     * Returns null instead of throwing when the list is null or the position is outside 0..size-1,
     * such as a -1 from a failed lookup.
     */
    public MessageItem getItem(int location) {
        if (items == null || location < 0 || location >= items.size()) {
            return null;
        }
        return items.get(location);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // viewType packs two values: the message type code times two, plus one for the own side.
        // For example, viewType 3 gives type 1 with isMe true and inflates chat_me_image, while
        // viewType 2 gives the same type with chat_other_image.
        int type = viewType / 2;
        boolean isMe = (viewType % 2 == 1);
        RecyclerView.ViewHolder holder;
        View convertView;
        switch (type) {
            case 0:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_text
                                : R.layout.chat_other_text, viewGroup, false);
                holder = new TextHolder(convertView, isMe);
                break;
            case 1:
                convertView = LayoutInflater
                        .from(context)
                        .inflate(isMe ? R.layout.chat_me_image
                                : R.layout.chat_other_image, viewGroup, false);
                holder = new ImageHolder(convertView, isMe);
                break;
            case 2:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_file : R.layout.chat_other_file,
                        viewGroup, false);
                holder = new FileHolder(convertView, isMe);
                break;
            case 3:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_voice
                                : R.layout.chat_other_voice, viewGroup, false);
                holder = new VoiceHolder(convertView, isMe);
                break;
            case 5:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_text_image
                                : R.layout.chat_other_text_image,
                        viewGroup, false);
                holder = new TextImageHolder(convertView, isMe);
                break;
            case 9:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_video
                                : R.layout.chat_other_video, viewGroup, false);
                holder = new VideoHolder(convertView, isMe);
                break;
            case 8:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_record
                                : R.layout.chat_other_record, viewGroup, false);
                holder = new RecordHolder(convertView, isMe);
                break;
            // Codes 20 and 22 share one vote layout and holder; bindMessage later picks bindVote
            // or bindMapVote by the exact code.
            case 20:
            case 22:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_vote : R.layout.chat_other_vote,
                        viewGroup, false);
                holder = new VoteHolder(convertView, isMe);
                break;
            case 21:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_voip : R.layout.chat_other_voip,
                        viewGroup, false);
                holder = new VoipHolder(convertView, isMe);
                break;
            // A tip row has no sides, so the isMe half of the view type is ignored and both values
            // inflate chat_tip.
            case 4:
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.chat_tip, viewGroup, false);
                holder = new TipHolder(convertView);
                break;
            case 7:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_text_reference
                                : R.layout.chat_other_text_reference,
                        viewGroup,
                        false);
                holder = new ReferenceHolder(convertView, isMe);
                break;
            // Link cards, helper cards, emails and the fixed-style link each use one layout for
            // both sides, and their holders are not MessageHolder. onBindViewHolder therefore
            // routes them to their own binders instead of bindMessage.
            case 18:
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.chat_app_single_link, viewGroup, false);
                holder = new SingleLinkHolder(convertView);
                break;
            case 19:
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_helper, viewGroup, false);
                holder = new HelperHolder(convertView);
                break;
            case 17:
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.chat_app_multi_link,
                        viewGroup,
                        false);
                holder = new MultiLinkHolder(convertView);
                break;
            case 24:
                convertView = LayoutInflater.from(context).inflate(isMe ? R.layout.chat_me_location : R.layout.chat_other_location, viewGroup, false);
                holder = new LocationHolder(convertView, isMe);
                break;
            case 23:
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.email_msg_item,
                        viewGroup,
                        false);
                holder = new EmailHolder(convertView);
                break;
            case 25:
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_single_link_style_fix, viewGroup, false);
                holder = new StyleFixLinkHolder(convertView);
                break;
            // Any code without a case, including unsupported ones, gets the text layout with a
            // PlainTextHolder. bindMessage's default branch casts to exactly that class, so the
            // two switches must stay in step.
            default:
                convertView = LayoutInflater.from(context).inflate(
                        isMe ? R.layout.chat_me_text
                                : R.layout.chat_other_text, viewGroup, false);
                holder = new PlainTextHolder(convertView, isMe);
                break;
        }


        // The receipt view is looked up and wired only in Chat type for codes accepted by
        // isReceiptType. bindMessage calls bindReceipt under the same two conditions, so
        // receiptView stays null on every other holder.
        if (isChatType() && holder instanceof MessageHolder
                && isReceiptType(type)
                ) {
            MessageHolder mh = (MessageHolder) holder;
            mh.receiptView = (TextView) convertView.findViewById(R.id.receipt);
            mh.receiptView.setOnClickListener(this);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The row view id is the item's local id narrowed to int, so only the low 32 bits of a
        // long id are kept.
        holder.itemView.setId((int) items.get(position).getLocalId());
        if (holder instanceof MessageHolder) {
            bindMessage((MessageHolder) holder, position);
        } else if (holder instanceof TipHolder) {
            TipHolder tipHolder = (TipHolder) holder;

            final MessageItem item = items.get(position);
            // Tip type 1 marks a standalone tip, such as the history marker built by
            // insertHistoryTip; only then are the side lines drawn.
            boolean useAlone = item.getSourceInfo().getTipType() == 1;
            tipHolder.leftLine.setVisibility(useAlone ? View.VISIBLE : View.GONE);
            tipHolder.rightLine.setVisibility(useAlone ? View.VISIBLE : View.GONE);

            tipHolder.leftLine.setBackgroundResource(whiteBackground ? R.color.white_40 : R.color.black_10);
            tipHolder.rightLine.setBackgroundResource(whiteBackground ? R.color.white_40 : R.color.black_10);

            tipHolder.tipText.setBackgroundResource(whiteBackground ? R.drawable.chat_hint_white : R.drawable.chat_hint_black);
            tipHolder.tipText.setTextColor(whiteBackground ? Color.BLACK : Color.WHITE);

            // Tip type 0 shows the row's own time through TimeFormatter. Type 3 becomes a recall
            // notice with a re-edit link only when the item allows re-editing and the file model
            // returns an app name for its key. Every other tip shows its source text.
            if (item.getSourceInfo().getTipType() == 0) {
                tipHolder.tipText.setText(TimeFormatter.formatTime(item.getTime()));
            } else if (item.getSourceInfo().getTipType() == 3 && item.canReEdit() && AppRuntime.getModelManager().getFileModel().getAppName(item.getFileSize()) != null) {
                bindRecallTip(tipHolder.tipText, item.getFileSize(), item.getSourceInfo().getText(), position);
            } else {
                SourceInfo sourceInfo = item.getSourceInfo();
                SelfDefineInfo selfDefineInfo = sourceInfo.getSelfDefineInfo();
                // Self-defined info turns parts of the text into spans through MessageTextParser.
                // The link movement method stays off in select mode, so a tap on the tip does not
                // trigger a span.
                if (selfDefineInfo != null) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(sourceInfo.getText());
                    new MessageTextParser().parseSelfDefine(context, sourceInfo.getText(), ssb, sourceInfo.getSelfDefineInfo());
                    tipHolder.tipText.setText(ssb);

                    tipHolder.tipText.setMovementMethod(selectMode ? null : LinkMovementMethod
                            .getInstance());
                } else {
                    // Without self-defined info the text is plain, and the movement method is
                    // cleared because this holder may have shown a spanned tip before.
                    tipHolder.tipText.setText(sourceInfo.getText());
                    tipHolder.tipText.setMovementMethod(null);
                }
            }
        } else if (holder instanceof SingleLinkHolder) {
            bindSingleLink((SingleLinkHolder) holder, position, items.get(position));
        } else if (holder instanceof MultiLinkHolder) {
            bindMultiLink((MultiLinkHolder) holder, position, items.get(position));
        } else if (holder instanceof HelperHolder) {
            bindHelper((HelperHolder) holder, position, items.get(position));
        } else if (holder instanceof EmailHolder) {
            bindEmail((EmailHolder) holder, position, items.get(position));
        } else if (holder instanceof StyleFixLinkHolder) {
            bindStyleFixLink((StyleFixLinkHolder) holder, position, items.get(position));
        }
    }

    /**
     * Shows only the first recipient entry, so the item must carry at least one. Its user id,
     * office and department fill the tag, title and action texts. Setting tag_second to 0 lets the
     * R.id.chat_single_link_content_ll branch of onClick open entry 0.
     */
    private void bindStyleFixLink(StyleFixLinkHolder holder, int position, MessageItem item) {
        final ContactDetail detail = item.getRecipients().get(0);
        holder.contentLayout.setTag(R.id.tag_first, item);
        holder.contentLayout.setTag(R.id.tag_second, 0);
        holder.contentLayout.setOnClickListener(ChatAdapter.this);
        holder.tagView.setText(detail.getUserId());
        holder.titleView.setText(detail.getOffice());
        holder.actionView.setText(detail.getDepartment());
    }

    /**
     * Appends the re-edit label as a clickable span after the recall text and a space. A tap posts
     * the re-edit notification with the key passed in as msgId, schedules removal of the re-edit
     * state 5 * 60 * 1000 = 300000 ms later on the global executor, and asks for the row at the
     * bound position to be rebound.
     */
    private void bindRecallTip(TextView textView, final Long msgId, String textContent, final int position) {
        textContent = textContent + " ";
        SpannableStringBuilder ssb = new SpannableStringBuilder(textContent);
        final SpannableStringBuilder reEditMessageText = new SpannableStringBuilder(ResourceUtils.getString(R.string.re_edit_msg));
        reEditMessageText.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View v) {
                NotificationDispatcher.post("NOTIFICATION_REEDIT_MESSAGE", new Object[]{msgId});

                Task removeTask = new Task() {
                    @Override
                    protected void run() throws Exception {
                        AppRuntime.getModelManager().getFileModel().removeReEdit(msgId);
                    }
                };

                TaskExecutors.getGlobalExecutor().executeDelayed(removeTask, 5 * 60 * 1000L);

                notifyItemChanged(position);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The span draws in the search highlight colour and turns off the underline that
                // ClickableSpan paints by default.
                ds.setColor(ContextCompat.getColor(context, R.color.search_high_light));
                ds.setUnderlineText(false);
            }

        }, 0, reEditMessageText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ssb.append(reEditMessageText);
        // The TextView needs LinkMovementMethod, or the ClickableSpan never receives the tap.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ssb);
    }

    /**
     * Decides the side. A row uses the own-side layout when its isUploaded flag is set, except in
     * FileTransfer, where isUploading must also be true. The result is written back into the item,
     * so bindMessage, bindReceipt and onClick see the same side the layout was chosen with.
     * Example: type 1 on the own side returns 1 * 2 + 1 = 3.
     */
    @Override
    public int getItemViewType(final int position) {
        // Runs before the type is read, so unsupported items get their tip text before they bind.
        fillUnsupportedTip(items.get(position));
        boolean uploaded = items.get(position).isUploaded()
                && (chatType != Type.FileTransfer || items.get(position).isUploading());
        items.get(position).setUploaded(uploaded);
        return items.get(position).getType() * 2 + (uploaded ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        // Counts tip rows as well as messages.
        return items.size();
    }

    private boolean isChatType() {
        return chatType == Type.Chat;
    }

    /**
     * App and FileTransfer share link, file and repost handling in onClick and onLongClick.
     */
    private boolean isAppOrFileTransfer() {
        return chatType == Type.App || chatType == Type.FileTransfer;
    }

    /**
     * Looks up the key that selectionKey builds from the two ids. selectedIds exists only in
     * select mode, so every caller here checks selectMode first.
     */
    public boolean isSelected(long serverId, long localId) {
        return selectedIds.contains(selectionKey(serverId, localId));
    }

    /**
     * Fills the parts every MessageHolder has: send state, sender name, avatar, checkbox,
     * select-mode background and receipt. It then dispatches on the type code to the binder for
     * that holder.
     */
    private void bindMessage(MessageHolder messageHolder, int position) {

        final MessageItem item = items.get(position);

        // Own-side rows show the send state. State 1 shows the loading bar. State 2 shows the warn
        // button, tagged with the item so onClick's R.id.warn branch opens the resend dialog.
        // Other states show neither. Only chat_me layouts contain these two views, which is why
        // this branch runs only for own-side rows.
        if (item.isUploaded()) {
            switch (item.getMsgState()) {
                case 1:
                    messageHolder.warnButton.setVisibility(View.GONE);
                    messageHolder.loadingBar.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    messageHolder.warnButton.setVisibility(View.VISIBLE);
                    messageHolder.warnButton.setOnClickListener(ChatAdapter.this);
                    messageHolder.warnButton.setTag(R.id.tag_first, item);
                    messageHolder.loadingBar.setVisibility(View.GONE);
                    break;
                default:
                    messageHolder.warnButton.setVisibility(View.GONE);
                    messageHolder.loadingBar.setVisibility(View.GONE);
                    break;
            }
        } else if (isChatType() && ChatActivity.isSession) {
            messageHolder.nameView.setVisibility(View.VISIBLE);
            messageHolder.nameView.setTextColor(hintColor);

            final UserInfo user = AppRuntime.getModelManager().getOrgModel().getUser(item.getSendTime());

            if (UserInfo.isOtherEnt(user.getGid())) {
                messageHolder.nameView.setText(AppUtils.highlightCombined(MessageHelper.getDisplayName(user), "\u00b7" + item.getThumbUrl()));
            } else {
                messageHolder.nameView.setText(MessageHelper.getDisplayName(user));
            }
        } else {
            // Reached only by other-side rows outside a chat session, whose layouts do have a name
            // view.
            messageHolder.nameView.setVisibility(View.GONE);
        }

        // Outside Chat type, other-side rows show the session avatar keyed by getMsgId; all other
        // rows show the sender's avatar keyed by getSendTime.
        if (!item.isUploaded() && !isChatType()) {
            ImageLoader.getInstance().loadSessionAvatar(messageHolder.headView, item.getMsgId());
        } else {
            ImageLoader.getInstance().loadUserAvatar(messageHolder.headView, item.getSendTime());
        }

        messageHolder.headView.setTag(R.id.tag_first, item);
        // In Chat type the avatar gets avatarTouchCallback, whose press handling can start the
        // head long-click flow. Elsewhere it only forwards plain clicks to onClick, whose
        // R.id.head_imageview branch reads the item tagged just above.
        TouchBinder.bindTouchCallback(messageHolder.headView, isChatType() ? avatarTouchCallback : clickTouchCallback);

        messageHolder.selectedView.setVisibility(selectMode ? View.VISIBLE
                : View.GONE);

        // In select mode a tap anywhere on the row toggles selection through onClick. In
        // selectable-only mode, rows that cannot be chosen show the banned checkbox. The rest show
        // checked or unchecked through isSelected, with the getFileSize value as server id and
        // getLocalId as local id.
        if (selectMode) {
            messageHolder.rootView.setOnClickListener(this);
            messageHolder.rootView.setTag(R.id.tag_first, item);
            if (selectableOnly && !items.get(position).canPlay()) {
                messageHolder.selectedView
                        .setImageBitmap(UiStyleHelper.INSTANCE.getCheckboxOffBanBitmap());
            } else {
                messageHolder.selectedView.setImageBitmap(isSelected(
                        item.getFileSize(), item.getLocalId()) ? UiStyleHelper.INSTANCE.getCheckboxClickBitmap() : UiStyleHelper.INSTANCE
                        .getCheckboxBitmap());
            }
        } else {
            // Outside select mode the row itself stops taking clicks, so only the inner views
            // wired by the holders react.
            messageHolder.rootView.setClickable(false);
        }

        // The background changes only when the mode differs from the last one applied to this
        // holder, so rebinding in the same mode keeps the current drawable.
        messageHolder.updateSelectMode(selectMode);

        if (isChatType() && isReceiptType(item.getType())) {
            bindReceipt(messageHolder, item);
        }

        // Each cast matches the holder that onCreateViewHolder built for the same code.
        switch (item.getType()) {
            case 0:
                bindText((TextHolder) messageHolder, position, item);
                break;
            case 1:
                bindImage((ImageHolder) messageHolder, position, item);
                break;
            case 2:
                bindFile((FileHolder) messageHolder, position, item);
                break;
            case 3:
                bindVoice((VoiceHolder) messageHolder, position, item);
                break;
            case 5:
                bindTextImage((TextImageHolder) messageHolder, position, item);
                break;
            case 9:
                bindVideo((VideoHolder) messageHolder, position, item);
                break;
            case 8:
                bindRecord((RecordHolder) messageHolder, position, item);
                break;
            case 20:
            case 22:
                if (item.getType() == 22) {
                    bindMapVote((VoteHolder) messageHolder, position, item);
                } else {
                    bindVote((VoteHolder) messageHolder, position, item);
                }
                break;
            case 21:
                bindVoip((VoipHolder) messageHolder, position, item);
                break;
            case 7:
                bindReference((ReferenceHolder) messageHolder, position, item);
                break;
            case 24:
                bindLocation((LocationHolder) messageHolder, position, item);
                break;
            case 4:
                break;
            default:
                bindPlainText((PlainTextHolder) messageHolder, position, item);

        }

    }

    /**
     * The receipt is hidden when hasTotal is false, when the item failed, or on other-side rows.
     * On own-side rows, once nothing remains unread it shows all_read in a session or read
     * otherwise, in grey. If some remain unread it shows blue text: the unread label when the
     * total is 1, else the count. Example: a total of 5 with 2 remaining shows fs_is_unread
     * formatted with 2.
     */
    private void bindReceipt(MessageHolder messageHolder, MessageItem item) {
        if ((hideReceipt && !item.isUploaded()) || !item.hasTotal() || item.isFailed()) {
            messageHolder.receiptView.setVisibility(View.GONE);
        } else {
            messageHolder.receiptView.setVisibility(View.VISIBLE);
            if (!item.isUploaded()) {
                messageHolder.receiptView.setVisibility(View.GONE);
            } else if (item.getRemaining() == 0) {
                messageHolder.receiptView.setText(ResourceUtils.getString(ChatActivity.isSession ? R.string.all_read : R.string.read));
                messageHolder.receiptView.setTextColor(ResourceUtils.getColor(R.color.text_gary));
            } else {
                messageHolder.receiptView
                        .setText(item.getTotalCount() == 1 ? ResourceUtils.getString(R.string.unread) : ResourceUtils.getString(R.string.fs_is_unread,
                                item.getRemaining()));
                messageHolder.receiptView.setTextColor(ResourceUtils.getColor(R.color.font_blue));
            }
        }

        // Tagged in every case, so onClick's R.id.receipt branch reads the item bound now rather
        // than one from an earlier use of this holder.
        messageHolder.receiptView.setTag(R.id.tag_first, item);
    }

    /**
     * Shared by every text binder: 1.2 line spacing, the adapter's pixel text size, and
     * MessageTextParser's spanned rendering of the part with its @ names. Links are clickable only
     * outside select mode, so in select mode a tap reaches onClick, which toggles selection.
     */
    private void bindTextPart(TextView textView, MessagePart part, List<String> atNames, boolean uploaded) {
        textView.setLineSpacing(0, 1.2f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        textView.setMovementMethod(selectMode ? null : LinkMovementMethod
                .getInstance());

        MessageTextParser textParser = new MessageTextParser();
        CharSequence content = textParser.parse(context, part, atNames);
        textView.setText(content);
    }

    private void bindText(TextHolder textHolder, int position, MessageItem item) {

        bindTextPart(textHolder.contentText, item.getPrimaryPart(), item.getAtNames(), item.isUploaded());
        textHolder.contentText.setTag(R.id.tag_first, item);

    }

    /**
     * Sizes the bubble from the first image's dimensions through ImageUtils.getBubbleSize. When
     * either side comes back as 0, a 100 dp square is used instead. While the message is pending,
     * the upload percentage that updatePendingProgress keeps current is shown over it.
     */
    private void bindImage(ImageHolder imageHolder, int position, MessageItem item) {

        imageHolder.imageView.setTag(R.id.tag_first, item);

        Point point = ImageUtils.getBubbleSize(
                item.getFirstImage().getWidth(),
                item.getFirstImage()
                        .getHeight());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageHolder.imageView
                .getLayoutParams();
        layoutParams.width = point.x;
        layoutParams.height = point.y;

        if (point.x == 0 || point.y == 0) {
            layoutParams.width = layoutParams.height = AppUtils.dp2px(context,
                    100);
        }
        imageHolder.imageView.setLayoutParams(layoutParams);

        if (item.getMsgState() == MessageInfo.MsgState.MSG_PENDING.getValue()) {
            imageHolder.uploadText.setVisibility(View.VISIBLE);
            imageHolder.uploadText.setText(item.getFirstImage().getProgress() + "%");
        } else {
            imageHolder.uploadText.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().loadImageOption(imageHolder.imageView, item.getFirstImage().getLocalPath(), item.getFirstImage().isGif(), ImageLoader.Flag.CHAT);
    }

    /**
     * Shows up to three text parts and two images, hiding any part with empty text. The first part
     * is bold and 2 sp larger when item.isSelected() is true. All text views and the container get
     * contentTouchCallback, so its double-tap preview works on any of them.
     */
    private void bindTextImage(TextImageHolder textImageHolder, int position,
                               MessageItem item) {

        bindTextPart(textImageHolder.content1, item.getPrimaryPart(), item.getAtNames(), item.isUploaded());
        bindTextPart(textImageHolder.content2, item.getPart(1), item.getAtNames(), item.isUploaded());
        bindTextPart(textImageHolder.content3, item.getPart(2), item.getAtNames(), item.isUploaded());

        textImageHolder.content1.getPaint().setFakeBoldText(item.isSelected());
        // sp2px converts the 2 sp to pixels before adding; for example, a textSize of 48 px at a
        // font scale of 3 becomes 54 px.
        textImageHolder.content1.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.isSelected() ? textSize + AppUtils.sp2px(context, 2) : textSize);

        textImageHolder.content1
                .setVisibility(StringUtils.isEmpty(item.getPrimaryPart().getText()) ? View.GONE
                        : View.VISIBLE);
        textImageHolder.content2
                .setVisibility(StringUtils.isEmpty(item.getPart(1).getText()) ? View.GONE
                        : View.VISIBLE);
        textImageHolder.content3
                .setVisibility(StringUtils.isEmpty(item.getPart(2).getText()) ? View.GONE
                        : View.VISIBLE);

        textImageHolder.content1.setTag(R.id.tag_first, item);
        textImageHolder.content2.setTag(R.id.tag_first, item);
        textImageHolder.content3.setTag(R.id.tag_first, item);
        textImageHolder.textImageLayout.setTag(R.id.tag_first, item);

        TouchBinder.bindTouchCallback(textImageHolder.textImageLayout, contentTouchCallback);
        TouchBinder.bindTouchCallback(textImageHolder.content1, contentTouchCallback);
        TouchBinder.bindTouchCallback(textImageHolder.content2, contentTouchCallback);
        TouchBinder.bindTouchCallback(textImageHolder.content3, contentTouchCallback);

        // Each image slot is shown only when its image info has a local path. The bubble is sized
        // as in bindImage, with a 100 dp square when a dimension is unknown.
        if (item.getImageInfo(0).getLocalPath() != null) {

            textImageHolder.image1.setVisibility(View.VISIBLE);
            textImageHolder.image1.setTag(R.id.tag_first, item);

            ImageLoader.getInstance().loadImageOption(textImageHolder.image1,
                    item.getFirstImage().getLocalPath(), item.getFirstImage().isGif(), ImageLoader.Flag.CHAT);
            Point point = ImageUtils.getBubbleSize(item.getFirstImage().getWidth(), item.getFirstImage().getHeight());
            ViewGroup.LayoutParams layoutParams = textImageHolder.image1
                    .getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;

            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = AppUtils.dp2px(context,
                        100);
            }

            textImageHolder.image1.setLayoutParams(layoutParams);
        } else {
            textImageHolder.image1.setVisibility(View.GONE);
        }
        if (item.getImageInfo(1).getLocalPath() != null) {

            textImageHolder.image2.setVisibility(View.VISIBLE);
            textImageHolder.image2.setTag(R.id.tag_first, item);

            ImageLoader.getInstance().loadImageOption(textImageHolder.image2,
                    item.getImageInfo(1).getLocalPath(), item.getImageInfo(1).isGif(), ImageLoader.Flag.CHAT);

            Point point = ImageUtils.getBubbleSize(item.getImageInfo(1).getWidth(), item.getImageInfo(1).getHeight());
            ViewGroup.LayoutParams layoutParams = textImageHolder.image2
                    .getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;

            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = AppUtils.dp2px(context,
                        100);
            }

            textImageHolder.image2.setLayoutParams(layoutParams);
        } else {
            textImageHolder.image2.setVisibility(View.GONE);
        }
    }

    /**
     * While the message is in state 1 or the file is downloading, a progress bar and percentage
     * are shown. Otherwise the suffix text reports the state with the not_exist,
     * failed_to_download, undownload or downloaded string, the last only on other-side rows. In
     * Assistant type the suffix is always empty. The icon comes from the file name's extension.
     */
    private void bindFile(FileHolder fileHolder, int position, MessageItem item) {

        fileHolder.sizeText.setText(FileUtils.formatFileSize(item.getFileInfo().getFileSize()));
        fileHolder.nameText.setText(item.getFileInfo().getFileName());
        fileHolder.fileLayout.setTag(R.id.tag_first, item);
        // INVISIBLE rather than GONE keeps the progress area's space, so the bubble keeps its size
        // when a transfer starts.
        fileHolder.progressLayout.setVisibility(View.INVISIBLE);
        if (item.getMsgState() == 1
                || item.getFileInfo().isDownloading()) {
            fileHolder.progressLayout.setVisibility(View.VISIBLE);
            fileHolder.barChart.setPercent(item.getFileInfo().getProgress());
            fileHolder.suffixText.setText(item.getFileInfo().getProgress() + "%");

        } else {

            String suffix;
            UIFileInfo.State state = item.getFileInfo().getState();
            if (UIFileInfo.State.NOT_IN_SERVER == state) {
                suffix = ResourceUtils.getString(R.string.not_exist);
            } else if (UIFileInfo.State.FAILED == state) {
                suffix = ResourceUtils.getString(R.string.failed_to_download);
            } else if (UIFileInfo.State.PENDING == state) {
                suffix = ResourceUtils.getString(R.string.undownload);
            } else {
                suffix = item.isUploaded() ? "" : UIFileInfo.State.EXITS == state ? ResourceUtils
                        .getString(R.string.downloaded) : "";
            }
            if (chatType == Type.Assistant) {
                suffix = "";
            }
            fileHolder.suffixText.setText(suffix);
        }

        Drawable fileIcon = ResourceUtils.getDrawable(FileIconHelper
                .getIconResId(FileUtils.getFileExtension(item
                        .getFileInfo().getFileName())));

        fileHolder.fileIcon.setImageDrawable(fileIcon);
    }

    /**
     * The unread dot is tagged under tag_second only for items whose isRecalled flag is false;
     * playVoice sets that flag once playback starts, and uses the tag to hide the dot. The icon
     * under tag_third is handed to the media player. The dot stays hidden for played and own-side
     * rows.
     */
    private void bindVoice(VoiceHolder voiceHolder, int position, MessageItem item) {

        voiceHolder.voiceLayout.setTag(R.id.tag_first, item);

        if (!item.isRecalled()) {
            voiceHolder.voiceLayout.setTag(R.id.tag_second, voiceHolder.unreadView);
        }
        voiceHolder.voiceLayout.setTag(R.id.tag_third, voiceHolder.iconView);

        voiceHolder.lengthText.setText(item.getAudioInfo().getDuration() + "''");
        voiceHolder.setPlayed(item.isRecalled() || item.isUploaded());

        ViewGroup.LayoutParams layoutParams = voiceHolder.voiceLayout
                .getLayoutParams();
        // Width grows with the base-60 logarithm of the duration: 50 dp plus log(s)/log(60) of the
        // span up to three fifths of the screen, then 50 px more, capped at three fifths. Example,
        // 1080 px screen at density 3: the span is 648 - 150 = 498. 10 s gives 0.562 * 498 = 280,
        // so 150 + 280 + 50 = 480 px. 1 s gives 200 px. 60 s or more reaches the 648 px cap.
        int seconds = item.getAudioInfo().getDuration();
        int width = AppUtils.getScreenWidth(context);
        final int minVoiceWidth = AppUtils.dp2px(context, 50);
        final int maxVoiceWidth = width * 3 / 5;
        final int voiceWidthStep = maxVoiceWidth - minVoiceWidth;
        final int voiceWidth = minVoiceWidth + (int) ((Math.log(seconds) / Math
                .log(60)) * voiceWidthStep);
        layoutParams.width = Math.min(maxVoiceWidth, voiceWidth + 50);
        // Height is fixed at 44 dp, whatever the duration.
        layoutParams.height = AppUtils.dp2px(context, 44);
        voiceHolder.voiceLayout.setLayoutParams(layoutParams);
    }

    /**
     * Sizes both the thumbnail and its container from ImageUtils.getThumbnailSize, with a 160 dp
     * square when a dimension is 0. The stored duration is multiplied by 1000 before
     * TimeFormatter.formatDuration, so it is treated as seconds. While uploading (state 1) or
     * downloading, the icon gives way to the sector progress view. The cancel button and loading
     * bar are always hidden here.
     */
    public void bindVideo(VideoHolder videoHolder, int poistion, MessageItem item) {

        videoHolder.videoImage.setTag(R.id.tag_first, item);
        videoHolder.cancelButton.setTag(R.id.tag_first, item);
        ImageLoader.getInstance().loadImageDefault(videoHolder.videoImage, item.getVideoInfo().getLocalPath(), ImageLoader.Flag.CHAT);

        Point point = ImageUtils.getThumbnailSize(item.getVideoInfo().getWidth(), item.getVideoInfo().getHeight());

        ViewGroup.LayoutParams layoutParams = videoHolder.videoImage.getLayoutParams();
        layoutParams.width = point.x;
        layoutParams.height = point.y;

        if (point.x == 0 || point.y == 0) {
            layoutParams.width = layoutParams.height = AppUtils.dp2px(context, 160);
        }

        videoHolder.videoImage.setLayoutParams(layoutParams);

        layoutParams = videoHolder.contentLayout.getLayoutParams();

        layoutParams.width = point.x;
        layoutParams.height = point.y;

        if (point.x == 0 || point.y == 0) {
            layoutParams.width = layoutParams.height = AppUtils.dp2px(context, 160);
        }

        videoHolder.contentLayout.setLayoutParams(layoutParams);
        videoHolder.sizeText.setText(FileUtils.formatFileSize(item.getVideoInfo().getFileSize()));

        videoHolder.timeText.setText(TimeFormatter.formatDuration(item.getVideoInfo().getDuration() * 1000L));

        if (item.getMsgState() == 1
                || item.getVideoInfo().isDownloading()) {
            videoHolder.iconView.setVisibility(View.GONE);
            int progress = item.getVideoInfo().getProgress();
            videoHolder.progressView.setVisibility(View.VISIBLE);
            videoHolder.progressView.setPercent(progress);
        } else {
            videoHolder.iconView.setVisibility(View.VISIBLE);
            videoHolder.progressView.setVisibility(View.GONE);
        }

        videoHolder.cancelButton.setVisibility(View.GONE);
        // Other-side layouts have no loading bar, so it is null there.
        if (videoHolder.loadingBar != null) {
            videoHolder.loadingBar.setVisibility(View.GONE);
        }

    }

    /**
     * Title, address and a map image URL come from getMeetingInfo. The layout's click and long
     * click were wired in LocationHolder, and onClick's R.id.location_rl branch forwards action 0.
     */
    private void bindLocation(final LocationHolder holder, int position, MessageItem item) {
        MapInfo mapInfo = item.getMeetingInfo();
        holder.titleText.setText(mapInfo.getTitle());
        holder.contentText.setText(mapInfo.getAddress());
        ImageLoader.getInstance().loadLargeImage(holder.image, mapInfo.getImageUrl(), ImageLoader.Flag.CHAT);
        holder.locationLayout.setTag(R.id.tag_first, item);
    }

    public void bindPlainText(PlainTextHolder textHolder, int position, MessageItem item) {

        bindTextPart(textHolder.contentText, item.getPrimaryPart(), item.getAtNames(), item.isUploaded());

        textHolder.contentText.setTag(R.id.tag_first, item);
    }

    /**
     * Draws the quoted message above the reply: an opening quotation mark, the quoted sender's
     * name and formatted time, a line break and the quoted text. MessageTextParser.parseReference
     * styles it, 2 px below the normal text size. The reply itself is then bound as ordinary text,
     * since ReferenceHolder extends TextHolder.
     */
    private void bindReference(ReferenceHolder holder, int position, MessageItem item) {

        holder.contentLayout.setTag(R.id.tag_first, item);
        holder.referenceContent.setTag(R.id.tag_first, item);

        holder.referenceContent.setLineSpacing(0, 1.2f);
        holder.referenceContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 2);

        String tempText = "\u201C" + item.getLocationInfo().getSenderName() + " "
                + TimeFormatter.formatTime(item.getLocationInfo().getTime()) + "\n"
                + item.getLocationInfo().getText();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                tempText);
        MessageTextParser textParser = new MessageTextParser();
        textParser.parseReference(context, tempText, spannableStringBuilder);

        holder.referenceContent.setText(spannableStringBuilder);

        bindText(holder, position, item);
    }

    /**
     * The title comes from the link info at the normal text size, and the content is rendered
     * through MessageTextParser.parseRecord. The layout's click reaches onClick's
     * R.id.chat_record_ll branch, which forwards action 0.
     */
    public void bindRecord(RecordHolder recordHolder, int position, MessageItem item) {

        recordHolder.titleView.setText(item.getLinkInfo().getTitle());
        recordHolder.titleView.setLineSpacing(0, 1.2f);
        recordHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


        SpannableStringBuilder ssb = new SpannableStringBuilder(item
                .getLinkInfo().getContent());
        MessageTextParser parser = new MessageTextParser();
        parser.parseRecord(context, item.getLinkInfo().getContent(), ssb);
        recordHolder.recordText.setText(ssb);

        recordHolder.recordLayout.setTag(R.id.tag_first, item);

    }

    /**
     * The deadline is stored in seconds and multiplied by 1000 before formatting.
     */
    public void bindVote(VoteHolder voteHolder, int position, MessageItem item) {

        voteHolder.voteLayout.setTag(R.id.tag_first, item);
        voteHolder.imageView.setImageResource(R.drawable.a400_028);
        voteHolder.titleView.setText(item.getVoteInfo().getTitle());

        voteHolder.deadlineView.setText(ResourceUtils.getString(R.string.fs_deadline_is,
                TimeFormatter.formatTime(item.getVoteInfo().getDeadline() * 1000l)));

    }

    /**
     * Reuses the vote layout. Status 1 picks one icon and any other status the other; the title
     * and description fill the vote's title and deadline slots.
     */
    public void bindMapVote(VoteHolder holder, int position, MessageItem item) {
        holder.voteLayout.setTag(R.id.tag_first, item);
        MapInfo2 mapInfo = item.getMapInfo();
        int resId = 0;
        switch (mapInfo.getStatus().intValue()) {
            case 1:
                resId = R.drawable.a400_003;
                break;
            default:
                resId = R.drawable.a400_018;
                break;
        }
        holder.imageView.setImageResource(resId);
        holder.titleView.setText(mapInfo.getTitle());
        holder.deadlineView.setText(mapInfo.getDescription());
    }

    /**
     * Shows the primary text and one of two icons chosen by isDownloading; the layout's click
     * reaches onClick's R.id.voip_ll branch.
     */
    public void bindVoip(VoipHolder voipHolder, int position, MessageItem item) {
        voipHolder.contentText.setText(item.getPrimaryPart().getText());
        int resource = item.isDownloading() ? R.drawable.a12300_031
                : R.drawable.a12300_041;
        voipHolder.iconView.setImageDrawable(ResourceUtils.getDrawable(resource));
        voipHolder.voipLayout.setTag(R.id.tag_first, item);
    }

    /**
     * Only the first recipient entry is shown, and its fields drive the card. getUserId is the
     * title, getOffice the subtitle, getDepartment the summary, getAvatarUrl the tips line and
     * getJobTitle an image URL. A getGender value of 2 switches the button text to
     * write_immediately instead of view_full_text. Views are hidden when their field is empty, and
     * getDepartment must not be null because it is trimmed.
     */
    public void bindSingleLink(SingleLinkHolder holder, final int position,
                                MessageItem item) {
        List<ContactDetail> list = item.getRecipients();
        final ContactDetail detail = list.get(0);
        holder.summaryView.setVisibility(StringUtils.isEmpty(detail
                .getDepartment().trim()) ? View.GONE
                : View.VISIBLE);
        holder.tipsLayout
                .setVisibility(StringUtils.isEmpty(detail.getAvatarUrl()) ? View.GONE
                        : View.VISIBLE);
        // Text containing any of three fixed keywords is shown unchanged; anything else is trimmed
        // after layout to fit the tips layout's width and wrapped in quotation marks.
        final String tips = detail.getAvatarUrl();
        if (tips != null) {
            if (tips.contains("\u65E5\u62A5") || tips.contains("\u5468\u62A5") || tips.contains("\u5E74\u62A5")) {
                holder.tipsView.setText(tips);
            } else {
                final TextView view = holder.tipsView;
                RelativeLayout layout = holder.tipsLayout;
                final RelativeLayout layout1 = layout;
                // Shorten the tip so that it fits into the layout width
                layout.post(() -> {
                    int getWidth = layout1.getWidth();
                    Paint paint = view.getPaint();
                    LogUtils.debug("tvTips layout getWidth is " + getWidth);
                    String showText = "";
                    int i = 1;
                    for (; i < tips.length() - 4; i++) {
                        float measureWidth = paint.measureText(tips, 0, i + 4);
                        LogUtils.debug("content measure text width is " + getWidth);
                        if (measureWidth > getWidth) {
                            showText = "\u201C" + tips.substring(0, i) + "...\u201D";
                            break;
                        }
                    }
                    if (i >= tips.length() - 4) {
                        showText = "\u201C" + tips + "\u201D";
                    }
                    holder.tipsView.setText(showText);
                });
            }
        }

        holder.subTitleView
                .setVisibility(StringUtils.isEmpty(detail.getOffice()) ? View.GONE
                        : View.VISIBLE);
        holder.subTitleView.setText(detail.getOffice());

        holder.summaryView.setText(detail.getDepartment());
        holder.titleView.setVisibility(StringUtils
                .isEmpty(detail.getUserId()) ? View.GONE : View.VISIBLE);
        holder.titleView.setText(detail.getUserId());

        // The blank spacer takes the title's place when there is no title; the subtitle's top
        // padding is then 20 px instead of 10 px.
        holder.blankView.setVisibility(StringUtils.isEmpty(detail.getUserId()) ? View.VISIBLE : View.GONE);
        if (holder.blankView.getVisibility() == View.GONE) {
            holder.subTitleView.setPadding(0, 10, 0, 0);
        } else {
            holder.subTitleView.setPadding(0, 20, 0, 0);
        }

        // Daily report sessions, which SessionInfo identifies from the session id, hide the date.
        holder.timeView
                .setVisibility(SessionInfo.isDailyReportSession(item.getMsgId()) ? View.GONE
                        : View.VISIBLE);

        holder.imageView
                .setVisibility(StringUtils.isEmpty(detail.getJobTitle()) ? View.GONE
                        : View.VISIBLE);
        if (!StringUtils.isEmpty(detail.getJobTitle())) {
            ImageLoader.getInstance().loadImage(holder.imageView, detail.getJobTitle(), ImageLoader.Flag.CHAT);
        }

        if (detail.getGender() == 2) {
            holder.typeView.setText(R.string.write_immediately);
        } else {
            holder.typeView.setText(R.string.view_full_text);
        }

        // Formats the message time as month and day with a new SimpleDateFormat on each bind, in
        // the device's default time zone.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
                "MM\u6708dd\u65E5");
        String date = mSimpleDateFormat.format(new Date(item.getTime()));
        holder.timeView.setText(date);

        // tag_second 0 is the recipient index that onClick's link branch reads. The card takes
        // both click and long click, and the outer item view takes clicks so select mode can
        // toggle the row.
        holder.contentLayout.setTag(R.id.tag_first, item);
        holder.contentLayout.setTag(R.id.tag_second, 0);
        holder.contentLayout.setOnClickListener(ChatAdapter.this);
        holder.contentLayout.setOnLongClickListener(ChatAdapter.this);
        holder.updateBackground(selectMode);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(R.id.tag_first, item);

        holder.selectedView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        if (selectMode) {
            holder.selectedView.setImageBitmap(isSelected(item.getFileSize(), item.getLocalId()) ? UiStyleHelper.INSTANCE.getCheckboxClickBitmap() : UiStyleHelper.INSTANCE
                    .getCheckboxBitmap());
        }
    }

    /**
     * Fills a header entry and up to seven more rows, eight entries at most. holder.setItemCount
     * must run before getItemView, because which view an entry index maps to depends on the count.
     * Each entry's view carries the item, plus its index under tag_second for onClick, and shows
     * an image only when its getJobTitle URL is non-empty.
     */
    public void bindMultiLink(MultiLinkHolder holder, int position, MessageItem item) {
        List<ContactDetail> list = item.getRecipients();

        holder.setItemCount(list.size());
        // The header style depends on whether the first entry has an image; that entry's
        // department text becomes the summary.
        holder.bindHeader(!StringUtils.isEmpty(list.get(0).getJobTitle()), list.get(0).getDepartment());

        int count = Math.min(8, list.size());

        for (int i = 0; i < count; i++) {
            ContactDetail detail = list.get(i);
            holder.getItemView(i).setTag(R.id.tag_first, item);
            holder.getItemView(i).setTag(R.id.tag_second, i);
            holder.getItemView(i).setOnClickListener(ChatAdapter.this);
            holder.getItemView(i).setOnLongClickListener(ChatAdapter.this);

            holder.getItemTitle(i).setText(detail.getUserId());
            holder.getItemImage(i).setVisibility(
                    StringUtils.isEmpty(detail.getJobTitle()) ? View.GONE
                            : View.VISIBLE);
            if (!StringUtils.isEmpty(detail.getJobTitle())) {
                ImageLoader.getInstance().loadImage(holder.getItemImage(i), detail.getJobTitle(),
                        ImageLoader.Flag.CHAT);
            }
        }

        // Must follow setItemCount, because the first, middle and last backgrounds are assigned
        // from the stored count.
        holder.updateBackground(selectMode);

        holder.rootView.setOnClickListener(this);
        holder.rootView.setTag(R.id.tag_first, item);

        holder.selectedView
                .setVisibility(selectMode ? View.VISIBLE
                        : View.GONE);
        if (selectMode) {
            holder.selectedView
                    .setImageBitmap(isSelected(item.getFileSize(),
                            item.getLocalId()) ? UiStyleHelper.INSTANCE.getCheckboxClickBitmap()
                            : UiStyleHelper.INSTANCE
                            .getCheckboxBitmap());
        }
    }

    /**
     * Fills a card with a title, two labelled contact rows and a nested list of strings. A click
     * in the nested list delivers a string that is parsed with Integer.parseInt as an index into
     * card.getLinks(), so it must be a decimal number. In select mode those clicks call onClick on
     * the row instead, and long clicks always become onLongClick on the row.
     */
    public void bindHelper(final HelperHolder holder, int position, MessageItem item) {
        final CardInfo card = item.getCardInfo();
        holder.titleView.setText(card.getTitle());
        holder.mobileView.setText(card.getMobile());
        holder.mobileTitleView.setText(card.getMobileTitle());
        holder.qqView.setText(card.getQq());
        holder.qqTitleView.setText(card.getQqTitle());

        holder.mobileLayout.setOnClickListener(this);
        holder.mobileLayout.setOnLongClickListener(this);
        holder.mobileLayout.setTag(R.id.tag_first, item);
        holder.qqLayout.setOnClickListener(this);
        holder.qqLayout.setOnLongClickListener(this);
        holder.qqLayout.setTag(R.id.tag_first, item);

        holder.adapter.setItems(card.getItems());
        holder.updateBackground(selectMode);

        holder.adapter.setClickListener(phone -> {
            if (selectMode) {
                onClick(holder.itemView);
                return;
            }
            Integer position1 = Integer.parseInt(phone);
            ActivityNavigator.openHelperItem(context, (String) card.getLinks().get(position1.intValue()));
        });

        holder.adapter.setLongClickListener(view -> onLongClick(holder.itemView));

        // The nested list's height is fixed at the item count times (46 dp + 1 px); for example,
        // four items at density 3 give 4 * 139 = 556 px.
        holder.recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ((AppUtils.dp2px(context, 46) + 1) * card.getItems().size())));
        holder.recyclerView.setOnLongClickListener(this);

        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        holder.itemView.setTag(R.id.tag_first, item);

        holder.selectedView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        if (selectMode) {
            holder.selectedView.setImageBitmap(isSelected(item.getFileSize(), item.getLocalId()) ? UiStyleHelper.INSTANCE.getCheckboxClickBitmap() : UiStyleHelper.INSTANCE
                    .getCheckboxBitmap());
        }
    }

    /**
     * Shows the email's title, its sender and a fixed button label. Both the card and the main
     * layout carry the item and its position, and a click on the card reaches onClick's
     * R.id.email_all branch, which opens the app session with the share URL.
     */
    public void bindEmail(EmailHolder holder, int position, MessageItem item) {
        AttachmentInfo emailInfo = item.getShareInfo();
        holder.titleView.setText(emailInfo.getTitle());
        holder.contentView.setText(ResourceUtils.getString(R.string.fs_email_from, emailInfo.getFrom()));
        holder.viewFullView.setText(R.string.open_email);

        holder.emailAll.setTag(R.id.tag_first, item);
        holder.emailAll.setTag(R.id.tag_second, position);
        holder.emailAll.setOnClickListener(ChatAdapter.this);
        holder.emailAll.setOnLongClickListener(ChatAdapter.this);
        holder.updateBackground(selectMode);
        holder.mainLayout.setOnClickListener(this);
        holder.mainLayout.setTag(R.id.tag_first, item);
        holder.mainLayout.setTag(R.id.tag_second, position);

        holder.selectedView
                .setVisibility(selectMode ? View.VISIBLE
                        : View.GONE);
        if (selectMode) {
            holder.selectedView
                    .setImageBitmap(isSelected(item.getFileSize(),
                            item.getLocalId()) ? UiStyleHelper.INSTANCE.getCheckboxClickBitmap()
                            : UiStyleHelper.INSTANCE
                            .getCheckboxBitmap());
        }
    }

    /**
     * Returns the largest positive getFileSize value among non-tip rows, or 0 when there is none.
     * It scans the whole list rather than stopping at the last row, so rows out of key order still
     * count.
     */
    public long getMaxMsgId() {
        long msgId = 0;
        for (int i = items.size() - 1; i >= 0; --i) {
            if (items.get(i).getType() != 4 && items.get(i).getFileSize() > 0) {
                msgId = Math.max(msgId, items.get(i).getFileSize());
            }
        }
        return msgId;
    }

    public void setListener(ItemListener l) {
        this.listener = l;
    }

    /**
     * Adds one message at the top and returns how many rows were inserted. A tip goes above it
     * only when the message is more than five minutes older than topTime, which then moves to the
     * message's time. Example: with topTime 10:00, a message at 9:54 gives 9:59 < 10:00, so a tip
     * is added and 2 is returned; a message at 9:56 returns 1.
     */
    private int prependItem(MessageItem te) {
        items.add(0, te);
        notifyItemInserted(0);
        if (te.getTime() + 5 * 60 * 1000 < topTime) {
            topTime = te.getTime();
            addTimeTip(items, te.getTime());
            notifyItemInserted(0);
            return 2;
        }
        return 1;
    }

    /**
     * Walks the batch from its last entry to its first, putting each at position 0, so the batch
     * keeps its order above the old rows; entries whose key is already present are skipped.
     * Returns the rows added above the old first row, tips included. An empty batch returns 0 and
     * changes nothing.
     */
    public int prependItems(List<MessageItem> tes) {
        if (tes.size() == 0) {
            return 0;
        }
        int count = 0;
        for (int i = tes.size() - 1; i >= 0; --i) {
            if (!containsId(tes.get(i).getFileSize())) {
                count += prependItem(tes.get(i));
            }
        }
        // If the top row is now a message, a tip with that message's time is put above it and
        // counted, so the list starts with a tip. topTime takes the time of the batch's first
        // entry.
        if (items.get(0).getType() != 4) {
            topTime = tes.get(0).getTime();
            addTimeTip(items, items.get(0).getTime());
            notifyItemInserted(0);
            count++;
        }
        return count;
    }

    /**
     * Inserts a message at index and returns 1, or 2 when a tip is also inserted. It finds the
     * nearest tip above. If that tip is more than five minutes before the message, a tip with the
     * message's time goes directly above it, and the next tip below is dropped when the message is
     * within five minutes of it. Example: tips at 10:00 and 10:10 with a message at 10:07 give a
     * new 10:07 tip and drop the 10:10 one.
     */
    public int insertAt(int index, MessageItem te) {
        items.add(index, te);
        notifyItemInserted(index);
        int nextTip = -1;
        for (int i = index + 1; i < items.size(); ++i) {
            if (items.get(i).getType() == 4) {
                nextTip = i;
                break;
            }
        }
        for (int i = index - 1; i >= 0; --i) {
            if (items.get(i).getType() == 4) {
                if (items.get(i).getTime() + 5 * 60 * 1000 < te.getTime()) {
                    if (nextTip != -1
                            && te.getTime() + 5 * 60 * 1000 > items.get(nextTip).getTime()
                            && items.get(nextTip).getType() == 4) {
                        items.remove(nextTip);
                        notifyItemRemoved(nextTip);
                    }

                    addTimeTipAt(items, te.getTime(), index);
                    notifyItemInserted(index);
                    return 2;
                } else {
                    // The nearest tip above is within five minutes, so it already covers the
                    // message and nothing more is inserted.
                    break;
                }
            }
        }

        return 1;
    }

    /**
     * Returns the key of the first message at or after location, skipping tips. Returns 0 for a
     * negative location or when only tips remain from there on.
     */
    public long getMsgIdAt(int location) {
        if (location < 0) {
            return 0;
        }
        while (location < items.size()
                && items.get(location).getType() == 4) {
            location++;
        }
        if (location >= items.size()) {
            return 0;
        } else {
            return items.get(location).getFileSize();
        }
    }

    /**
     * Merges a batch into a list ordered by key. Each new entry goes before the first message with
     * a larger key, and before a tip directly above that message, so it joins the group above that
     * tip. With no larger key it is appended, and at index 0 it is prepended. Returns the rows
     * inserted above the message that was at location. Example: keys [tip, 10, 20, tip, 30] and a
     * new 25 give index 3, which counts with anchor 30.
     */
    public int mergeItems(List<MessageItem> tes, int location) {
        if (tes.size() == 0) {
            return 0;
        }
        // With no rows yet, the batch is appended and 0 is returned.
        if (items.size() == 0) {
            appendItems(tes);
            return 0;
        }
        long anchor = getMsgIdAt(location);
        int count = 0;
        for (int i = tes.size() - 1; i >= 0; --i) {
            long fileSize = tes.get(i).getFileSize();
            if (!containsId(fileSize)) {
                int index = -1;
                for (int j = 0; j < items.size(); ++j) {
                    if (items.get(j).getType() != 4
                            && items.get(j).getFileSize() > fileSize) {
                        index = j;
                        if (index > 0
                                && items.get(index - 1).getType() == 4) {
                            --index;
                        }
                        break;
                    }
                }
                if (index == -1) {
                    appendItem(tes.get(i));
                } else if (index == 0) {
                    count += prependItem(tes.get(i));
                } else {
                    int delta = insertAt(index, tes.get(i));
                    // Only inserts above the anchor shift its position, so only those are counted;
                    // prepends always count.
                    if (anchor > fileSize) {
                        count += delta;
                    }
                }
            }
        }
        // As in prependItems, the list is made to start with a tip, and topTime takes the batch's
        // first entry time.
        if (items.get(0).getType() != 4) {
            topTime = tes.get(0).getTime();
            addTimeTip(items, items.get(0).getTime());
            notifyItemInserted(0);
            count++;
        }
        return count;
    }

    /**
     * Adds a message at the bottom. The first message in an empty list gets a tip above it and
     * sets both topTime and lastTime. Later, a message more than five minutes after lastTime gets
     * a tip inserted at size - 1, which pushes the message back to the end, so the tip's notify is
     * at size - 2. Example: with lastTime 10:00, a message at 10:06 adds a 10:06 tip and moves
     * lastTime to 10:06.
     */
    public void appendItem(MessageItem te) {
        items.add(te);
        notifyItemInserted(items.size() - 1);
        if (items.size() == 1) {
            topTime = lastTime = te.getTime();
            addTimeTip(items, topTime);
            notifyItemInserted(0);
        } else if (te.getTime() - lastTime > 5 * 60 * 1000) {
            lastTime = te.getTime();
            addTimeTipAt(items, lastTime, items.size() - 1);
            notifyItemInserted(items.size() - 2);
        }
    }

    /**
     * Stops at the first message whose key is already in the list, so entries after a duplicate
     * are not appended either; a null batch is ignored.
     */
    public void appendItems(List<MessageItem> tes) {
        if (tes == null) {
            return;
        }
        for (MessageItem te : tes) {
            if (containsId(te.getFileSize())) {
                return;
            }
            appendItem(te);
        }
    }

    /**
     * Scans from the bottom for the last message whose key is positive and at most initMaxMsgId,
     * and puts a history marker (tip type 1) right after it. If a message follows directly, a time
     * tip with that message's time goes between them, so the messages after the marker start with
     * their own time. Returns the rows inserted: 0, 1 or 2.
     */
    public int insertHistoryTip(long initMaxMsgId) {
        for (int i = items.size() - 1; i >= 0; --i) {
            if (items.get(i).getFileSize() <= initMaxMsgId
                    && items.get(i).getType() != 4
                    && items.get(i).getFileSize() > 0) {
                MessageItem teTip = new MessageItem();
                teTip.setType(4);
                teTip.getSourceInfo().setText(ResourceUtils.getString(R.string.above_is_history));
                teTip.getSourceInfo().setTipType(1);
                teTip.setUploaded(true);
                items.add(i + 1, teTip);
                notifyItemInserted(i + 1);
                if (items.size() > i + 2
                        && items.get(i + 2).getType() != 4) {
                    long time = items.get(i + 2).getTime();
                    addTimeTipAt(items, time, i + 2);
                    notifyItemInserted(i + 2);
                    return 2;
                } else {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * First removes the row keyed by localId, with removeById's tip handling. Then it puts the new
     * item in the row keyed by oldServerId, sets a success or failure state and makes localId its
     * getFileSize key. Returns false, after the removal, when no row has oldServerId.
     */
    public boolean replaceItem(MessageItem item, boolean success,
                               long oldServerId, long localId) {
        removeById(localId);
        for (int i = items.size() - 1; i >= 0; --i) {
            if (oldServerId == items.get(i).getFileSize()) {
                items.set(i, item);
                items.get(i).setMsgState(
                        success ? MessageInfo.MsgState.MSG_SUCC.getValue()
                                : MessageInfo.MsgState.MSG_FAIL.getValue());
                items.get(i).setFileSize(localId);
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Matches pending rows by getLocalId and stores the percentage in the file, first image or
     * video info for types 2, 1 and 9. Every match is rebound, including rows of other types,
     * whose progress is not stored.
     */
    public void updatePendingProgress(long localId, int progress) {
        for (int i = items.size() - 1; i >= 0; --i) {
            MessageItem te = items.get(i);
            if (te.getMsgState() == MessageInfo.MsgState.MSG_PENDING.getValue() && localId == te.getLocalId()) {
                if (te.getType() == 2) {
                    te.getFileInfo().setProgress(progress);
                } else if (te.getType() == 1) {
                    te.getFirstImage().setProgress(progress);
                } else if (te.getType() == 9) {
                    te.getVideoInfo().setProgress(progress);
                }
                notifyItemChanged(i);
            }
        }
    }

    /**
     * setDownloadingById updates an item that holds the given file id. Types 1 and 5 keep the new
     * state but are not rebound.
     */
    public void updateDownloadProgress(String fid, int progress) {
        for (int i = items.size() - 1; i >= 0; --i) {
            if (items.get(i).setDownloadingById(fid, progress)
                    && items.get(i).getType() != 1
                    && items.get(i).getType() != 5) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Turns the newest failed row with the key back to pending with a new time, so on rebind
     * bindMessage shows the loading bar instead of the warn button.
     */
    public void markResending(long localId, long now) {
        for (int i = items.size() - 1; i >= 0; --i) {
            if (items.get(i).getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue() && localId == items.get(i).getFileSize()) {
                items.get(i).setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
                items.get(i).setTime(now);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Replaces the row found by key and rebinds it; returns whether a row was found.
     */
    public boolean replaceById(MessageItem te) {
        int index = indexOfId(te.getFileSize());
        if (index != -1) {
            items.set(index, te);
            notifyItemChanged(index);
        }
        return index != -1;
    }

    /**
     * True when a row with the key is still pending.
     */
    public boolean hasPending(long localId) {
        for (int i = items.size() - 1; i >= 0; --i) {
            if (items.get(i).getMsgState() == MessageInfo.MsgState.MSG_PENDING.getValue()
                    && localId == items.get(i).getFileSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a new done count, clears the pending flag and rebinds; returns whether the key was
     * found.
     */
    public boolean updateDoneCount(long localId, int count) {
        int index = indexOfId(localId);
        if (index != -1) {
            items.get(index).setDoneCount(count);
            items.get(index).setPending(false);
            notifyItemChanged(index);
        }
        return index != -1;
    }

    /**
     * recalledIds and recalledStates are parallel lists, and each id updates only the first row
     * with that key. Comparing the long key with a Long from the list unboxes it, so ids are
     * matched by value.
     */
    public void updateRecalled(List<Long> recalledIds,
                               List<Boolean> recalledStates) {
        for (int i = 0; i < recalledIds.size(); ++i) {
            for (int j = 0; j < items.size(); ++j) {
                if (items.get(j).getFileSize() == recalledIds.get(i)) {
                    items.get(j).setRecalled(recalledStates.get(i));
                    notifyItemChanged(j);
                    break;
                }
            }
        }
    }

    /**
     * Removes the first row with the key. If the row above it is a tip, that tip is removed too,
     * and if a message then sits at that position, a new tip with that message's time is inserted.
     * Example: removing B from [tip 10:00, A, tip 10:20, B, C] drops the 10:20 tip and adds a tip
     * with C's time above C.
     */
    public void removeById(long localId) {
        for (int j = 0; j < items.size(); ++j) {
            if (items.get(j).getFileSize() == localId) {
                notifyItemRemoved(j);
                items.remove(j);

                if (j > 0 && items.get(j - 1).getType() == 4) {
                    notifyItemRemoved(j - 1);
                    items.remove(j - 1);

                    if (items.size() > j - 1 && items.get(j - 1).getType() != 4) {
                        long time = items.get(j - 1).getTime();
                        addTimeTipAt(items, time, j - 1);
                        notifyItemInserted(j - 1);
                    }
                }
                break;
            }
        }
    }

    /**
     * Both callers pass the adapter's own list, so list and items are the same object and the loop
     * sees the tips it inserts. After the top tip, index 1 holds the first message, so the scan
     * starts at 2. Failed messages never start a group. A new tip is inserted at i, and i is
     * advanced past the shifted message. Example: times 10:00, 10:02, 10:10 become [tip 10:00,
     * 10:00, 10:02, tip 10:10, 10:10].
     */
    private void initTimeTips(List<MessageItem> list) {
        if (list != null && list.size() > 0) {
            topTime = list.get(0).getTime();
            lastTime = topTime;
            addTimeTip(items, topTime);
            for (int i = 2; i < list.size(); ++i) {
                if (list.get(i).getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                    continue;
                }
                long time = list.get(i).getTime();
                if (time - lastTime > 5 * 60 * 1000) {
                    lastTime = time;
                    addTimeTipAt(items, lastTime, i);
                    i++;
                }

            }
        }
    }

    /**
     * Puts the tip at position 0.
     */
    private void addTimeTip(List<MessageItem> items, long time) {
        addTimeTipAt(items, time, 0);
    }

    /**
     * Builds a tip row with type 4, the given time and isUploaded set. It only changes the list;
     * each caller sends the matching notify itself, and initTimeTips sends none.
     */
    private void addTimeTipAt(List<MessageItem> items, long time,
                              int location) {
        MessageItem teTip = new MessageItem();
        teTip.setType(4);
        teTip.setTime(time);
        teTip.setUploaded(true);
        items.add(location, teTip);
    }

    /**
     * Swaps in the new list and adds its tips without notifying, so the rows change on screen only
     * after the caller notifies.
     */
    public void replaceItems(List<MessageItem> tes) {
        items = tes;
        initTimeTips(items);
    }

    public boolean containsId(long localId) {
        return indexOfId(localId) != -1;
    }

    /**
     * Keys are matched through MessageViewBinder.findIndexByLocalId, which containsId also uses.
     */
    public int indexOfId(long localId) {
        return MessageViewBinder.findIndexByLocalId(items, localId);
    }

    public List<MessageItem> getItems() {
        return items;
    }

    /**
     * Delegates collecting the images between the two indexes to MessageHelper, over the list
     * including tips.
     */
    public Pair<List<ChatImageInfo>, Integer> getChatImages(int beginIndex,
                                                            int endIndex) {
        return MessageHelper.getChatImages(items, beginIndex, endIndex);
    }

    /**
     * Matches by identity, not by key, so an item swapped out by replaceById or replaceItem is no
     * longer found. onLongClick and the menu listener return early on -1.
     */
    private int indexOfItem(MessageItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Always consumes the long click. Nothing opens in select mode, for a view whose item has left
     * the list, or while another menu is open. The menu is built from the item's capabilities,
     * with delete and more always last, and is shown as a ListDialog.
     */
    @Override
    public boolean onLongClick(final View view) {

        if (selectMode) return true;

        final MessageItem item2 = (MessageItem) view
                .getTag(R.id.tag_first);
        if (indexOfItem(item2) == -1)
            return true;
        if (item2 != null && !longClickMenuShowing) {
            longClickMenuShowing = true;
            List<String> list1 = new ArrayList<>();
            // In Chat type the context must be a ChatActivity, which decides the sticker and task
            // entries.
            if (isChatType()) {
                if (((ChatActivity) context).canAddSticker(item2)) {
                    list1.add(addToStickersText);
                }
                if (item2.canPlay() && ((ChatActivity) context).canCreateTask()) {
                    list1.add(createTaskText);
                }

                // In chats, copy is offered for type 0 and 7 rows; elsewhere only for type 0.
                if (item2.getType() == 0
                        || item2.getType() == 7) {
                    list1.add(copyText);
                }
                if (item2.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                    list1.add(resendText);
                }

                // The voice entry names the mode that is not currently set: with the earpiece on
                // it offers the speaker, and the reverse.
                if (!item2.isDeleted()) {
                    if (item2.getType() == 3) {
                        list1.add(AppRuntime.getModelManager()
                                .getCacheModel().isUseEarpiece() ? playSpeakerText
                                : playEarpieceText);
                    }
                    if (item2.isPreviewable()) {
                        list1.add(repostText);
                    }
                    if (item2.isDownloadable()) {
                        list1.add(favoriteText);
                    }
                    if (item2.isResendable()) {
                        list1.add(recallText);
                    }
                    if (item2.canUpload()) {
                        list1.add(replyText);
                    }

                    if (item2.isPlaceholder()) {
                        list1.add(moveToGroupText);
                    }

                }

            } else {
                if (item2.getType() == 0) {
                    list1.add(copyText);
                }
                if (item2.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                    list1.add(resendText);
                }
                // Outside chats, repost needs an item that is not deleted and is previewable, App
                // or FileTransfer type, and CurrentUser.canForward.
                if (!item2.isDeleted() && item2.isPreviewable()
                        && isAppOrFileTransfer() && CurrentUser.canForward()) {
                    list1.add(repostText);
                }
            }
            list1.add(deleteText);
            list1.add(moreText);

            ListDialog dialog = new ListDialog(this.context, list1);
            // The flag is cleared first, so any outcome, including the "/out_side" tap outside,
            // lets the next long click open a menu. The item's index is looked up again because
            // the list may have changed while the dialog was open. Resend uses that index; other
            // labels go to ChatActivity with the item.
            dialog.setItemClickListener(action -> {
                longClickMenuShowing = false;
                if (action.equals("/out_side")) {
                    return;
                }
                final int index = indexOfItem(item2);
                if (index == -1) {
                    return;
                }
                if (this.context instanceof ChatActivity) {
                    if (action.equals(resendText)) {
                        ((ChatActivity) this.context).showResendDialog(index);
                    } else {
                        ((ChatActivity) this.context).onItemLongClick(item2, action);
                    }
                }
            });
            dialog.show();

            if (this.context instanceof ChatActivity) {
                ((ChatActivity) this.context).closeKeyBoardAnd(dialog::show);
            }
        }
        return true;
    }

    /**
     * Turns keys back into ids. Keys that are non-negative or at most -10000 are returned
     * unchanged; any key between -10000 and 0 is divided by 10000, with Java's truncation toward
     * zero. The order follows the HashSet's iteration, not the chat.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> selectedMsgIds = new ArrayList<Long>();
        for (long id : selectedIds) {
            if (id >= 0 || id <= -10000) {
                selectedMsgIds.add(id);
            } else {
                selectedMsgIds.add(id / 10000);
            }
        }

        return selectedMsgIds;
    }

    /**
     * Finds the row with findIndexByServerId and sums the lengths of whichever of parts 0, 1 and 2
     * have text. An unknown id gives 0, so it adds nothing to the selection total.
     */
    private int textLengthOf(long serverId) {
        int position = MessageViewBinder.findIndexByServerId(items, serverId);

        if (position != -1) {
            final MessageItem item = items.get(position);
            int length = 0;
            for (int i = 0; i < 3; ++i) {
                if (item.getPart(i).getText() != null) {
                    length += item.getPart(i).getText().length();
                }
            }
            return length;
        }

        return 0;
    }

    /**
     * Refuses a 101st selection with a hint. In Chat type it also adds the row's text length and,
     * outside selectable-only mode, refuses when the total would pass 4000: for example, 3900
     * selected characters plus a 150-character message give 4050, so nothing is added. The first
     * selection shows ChatActivity's more bar.
     */
    public void addSelected(long serverId, long localId) {
        if (selectedIds.size() >= 100) {
            ((BaseActivity) context).showHint(ResourceUtils.getString(R.string.msg_selection_reach_limit), false);
            return;
        }

        if (isChatType()) {
            int textLength = textLengthOf(localId);
            if (!selectableOnly && selectedTextLength + textLength > 4000) {
                ((BaseActivity) context).showHint(ResourceUtils.getString(R.string.msg_selection_reach_limit), false);
                return;
            } else {
                selectedTextLength += textLength;
            }
        }

        if (selectedIds.size() == 0) {
            ((ChatActivity) context).setShowMoreBar(true);
        }

        selectedIds.add(selectionKey(serverId, localId));
    }

    /**
     * Subtracts the length that addSelected added, looked up again by the same id; removing the
     * last key hides the more bar.
     */
    public void removeSelected(long serverId, long localId) {
        if (isChatType()) {
            int textLength = textLengthOf(localId);
            selectedTextLength -= textLength;
        }

        selectedIds.remove(selectionKey(serverId, localId));
        if (selectedIds.size() == 0) {
            ((ChatActivity) context).setShowMoreBar(false);
        }
    }

    /**
     * Hides the unread dot tagged on the view, then plays the item's audio file id, passing the
     * tagged icon when a view is given. A stop listener that chains to playNextVoice is set only
     * for other-side items not yet played. The item is then marked played through
     * setRecalled(true), and the listener is told with action 0.
     */
    private void playVoice(View view, int location) {
        ImageView iconview = null;
        if (view != null) {
            ImageView unread = (ImageView) view.getTag(R.id.tag_second);
            if (unread != null) {
                unread.setVisibility(View.GONE);
            }
            iconview = (ImageView) view.getTag(R.id.tag_third);
        }

        if (ChatActivity.mediaPlayer != null && items != null && items.get(location) != null) {
            ChatActivity.mediaPlayer.play(items.get(location).getAudioInfo().getFileId(), iconview,
                    items.get(location).isUploaded());
            ChatActivity.mediaPlayer.setStopListener(items.get(location).isRecalled() || items.get(location).isUploaded() ? null : () -> {
                playNextVoice(location);
                LogUtils.info("play next");
            });
            // Set only after the stop listener was chosen, since that choice reads the same flag;
            // set earlier, every item would look played and no next voice would be chained.
            items.get(location).setRecalled(true);
            listener.onItemAction(location, 0, null);
        }
    }

    /**
     * Looks forward for the next other-side voice row not yet played, recursing one row at a time
     * past anything else, and ends quietly at the list's end. The row's view is passed only when
     * the row lies between ChatActivity's first and last visible positions; off-screen rows play
     * with a null view.
     */
    private void playNextVoice(int location) {

        int next = location + 1;
        if (next >= getItemCount()) {
            return;
        }

        if (items.get(next).getType() == 3 && !items.get(next).isUploaded() && !items.get(next).isRecalled()) {
            int first = ((ChatActivity) context)
                    .getFirstVisiblePosition();
            View view = null;

            if (next < first
                    || next > ((ChatActivity) context).getLastVisiblePosition()) {
                view = null;
            } else {
                view = ((ChatActivity) context).getListView()
                        .getChildAt(next - first)
                        .findViewById(R.id.chat_voice_rl);
            }
            playVoice(view, next);
        } else {
            playNextVoice(next);
        }

    }

    /**
     * Does nothing without a listener. In select mode a tap toggles selection of the tagged item
     * and rebinds every row with the same key. Otherwise the view id picks the action: forward to
     * the listener, play voice, open receipts, resend, open links or email, open profiles, or go
     * to the quoted message.
     */
    @Override
    public void onClick(View view) {

        if (listener == null) {
            return;
        }
        final MessageItem item = (MessageItem) view
                .getTag(R.id.tag_first);
        if (selectMode) {
            // In selectable-only mode, rows that cannot be chosen are ignored.
            if (selectableOnly && !item.canPlay()) return;

            if (isSelected(item.getFileSize(), item.getLocalId())) {
                removeSelected(item.getFileSize(), item.getLocalId());
            } else {
                addSelected(item.getFileSize(), item.getLocalId());
            }

            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).getFileSize() == item.getFileSize()) {
                    notifyItemChanged(i);
                }
            }
            return;
        }

        // The position comes from identity lookup, so it is -1 when the view still shows an item
        // that has left the list.
        Integer location = indexOfItem(item);
        switch (view.getId()) {
            case R.id.chat_vote_ll:
                listener.onItemAction(location, 0, null);
                break;
            case R.id.chat_record_ll:
                listener.onItemAction(location, 0, null);
                break;
            case R.id.chat_file_ll:
                // File bubbles do nothing in Assistant type.
                if (!isChatType() && !isAppOrFileTransfer()) {
                    return;
                }
                listener.onItemAction(location, 0, null);
                break;
            // The second image of a text-and-image row reports action 1 with its view; the first
            // image and picture rows report action 0 with their view.
            case R.id.img1:
                listener.onItemAction(location, 1, view);
                break;
            case R.id.img:
                listener.onItemAction(location, 0, view);
                break;
            case R.id.chat_voice_rl:
                playVoice(view, location);
                break;
            // Receipt details open only for own-side rows, with the session id and key.
            case R.id.receipt:
                if (item.isUploaded()) {
                    ActivityNavigator.openReceiptDetail(context, item.getMsgId(), item.getFileSize());
                }
                break;
            case R.id.warn:
                if (context instanceof ChatActivity) {
                    ((ChatActivity) context).showResendDialog(location);
                }
                break;
            case R.id.video_img:
                listener.onItemAction(location, 0, null);
                break;
            case R.id.location_rl:
                listener.onItemAction(location, 0, null);
                break;
            // Link entries read their recipient index from tag_second. An entry with a getEmail
            // value opens an article page built from the session id and that value, titled with
            // the session title. Otherwise, in App and FileTransfer, an empty getAccountName or an
            // empty "jgapp" server address opens the app session with getMobile as payload. A set
            // address, with any trailing slash removed, is combined with the URL-encoded account
            // name into an openurl redirect, with the web menu hidden when
            // AppInfo.isNetdiskOrClockApp is true. Other types open the account name directly.
            case R.id.app_multi_link_item1:
            case R.id.app_multi_link_item2:
            case R.id.app_multi_link_item3:
            case R.id.app_multi_link_item4:
            case R.id.app_multi_link_item5:
            case R.id.app_multi_link_item6:
            case R.id.app_multi_link_item7:
            case R.id.chat_app_multi_link_header_rl:
            case R.id.chat_app_multi_link_header_ll:
            case R.id.chat_single_link_content_ll:
                Integer index = (Integer) view.getTag(R.id.tag_second);
                if (index < item.getRecipients().size()) {
                    ContactDetail detail = item.getRecipients().get(index);
                    if (!StringUtils.isEmpty(detail.getEmail())) {
                        String url = "http://$ip:port$" + YDURL.AppSession.GetArticle.getUrl()
                                + "?sessionId=" + item.getMsgId()
                                + "&articleId=" + detail.getEmail();
                        ActivityNavigator.openWebView(context, url,
                                1, MessageHelper.getSessionTitle(item.getMsgId()), false);
                        return;
                    }
                    String name = detail.getAccountName();
                    if (StringUtils.isEmpty(name) && isAppOrFileTransfer()) {
                        openAppSession(item.getMsgId(), detail.getMobile());
                        return;
                    }

                    boolean showMenu = true;
                    if (isAppOrFileTransfer()) {
                        String openUrl = ApiManager.getInstance().getServerAddr("jgapp");
                        if (openUrl.equals("")) {
                            openAppSession(item.getMsgId(), detail.getMobile());
                            return;
                        }
                        if (openUrl.lastIndexOf("/") == openUrl.length() - 1 && openUrl.length() != 0) {
                            openUrl = openUrl.substring(0, openUrl.length() - 1);
                        }
                        name = String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=$appVer$", openUrl, AppUtils.urlEncode(name));
                        if (AppInfo.isNetdiskOrClockApp(item.getMsgId())) {
                            showMenu = false;
                        }
                    }
                    ActivityNavigator.openWebView(context, name,
                            0, "", showMenu);
                }
                break;
            // Calls ChatActivity.handleHome first, then opens the app session with the share URL
            // as payload.
            case R.id.email_all:
                if (context instanceof ChatActivity) {
                    ((ChatActivity) context).handleHome();
                }
                AttachmentInfo shareInfo = item.getShareInfo();
                this.openAppSession(item.getMsgId(), shareInfo.getUrl());
                break;
            // In chats the avatar opens the sender's profile. Elsewhere, own-side rows open a
            // profile only when getSendTime is above 1, and other-side rows open the session
            // detail in App or FileTransfer.
            case R.id.head_imageview:
                if (isChatType()) {
                    ActivityNavigator.openUserProfile(context,
                            item.getSendTime(), 4, 0L);
                } else if (item.isUploaded()) {
                    if (item.getSendTime() > 1) {
                        ActivityNavigator.openUserProfile(context,
                                item.getSendTime(),
                                4, 0L);
                    }
                } else {
                    if (isAppOrFileTransfer()) {
                        ActivityNavigator.openSessionDetail(context, item.getMsgId());
                    }
                }
                break;
            // Passes the quoted message's session id and message id to
            // ChatActivity.locationMsgIdForReference.
            case R.id.reference_content:
                ((ChatActivity) context).locationMsgIdForReference(
                        item.getLocationInfo().getSessionId(), item.getLocationInfo().getMsgId());
                break;
            case R.id.voip_ll:
                listener.onItemAction(location, 0, null);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the app by the session id with the own gid suffix trimmed, stores url as its
     * payload and opens it. getApp must return an app for that id, since the result is used
     * without a check.
     */
    private void openAppSession(String sessionId, String url) {
        AppInfo info = AppRuntime.getModelManager().getFileModel().getApp(SessionInfo.trimOwnGidSuffix(sessionId), false);
        info.setPayload(url);
        ActivityNavigator.openApp(context, info, null);
    }

    /**
     * Common part of every two-sided message row. Own-side layouts provide the loading bar and
     * warn button, and other-side layouts the name view, so each stays null on the other side;
     * bindMessage touches them only in the matching branch. Subclasses choose which view gets the
     * select-mode background.
     */
    public abstract class MessageHolder extends RecyclerView.ViewHolder {

        View rootView;

        ProgressBar loadingBar;

        ImageButton warnButton;

        TextView receiptView;

        TextView nameView;

        HeadPortraitView headView;

        boolean isMine;

        /**
         * The last mode given to applyBackground. It starts false, so a holder first bound in
         * normal mode keeps the layout's own background.
         */
        private boolean checked = false;

        ImageView selectedView;

        public MessageHolder(View view, boolean isMe) {
            super(view);
            this.rootView = view;
            this.isMine = isMe;
            if (isMe) {
                loadingBar = (ProgressBar) view.findViewById(R.id.loading);
                warnButton = (ImageButton) view.findViewById(R.id.warn);
            } else {
                nameView = (TextView) view.findViewById(R.id.name);
            }

            headView = (HeadPortraitView) view
                    .findViewById(R.id.head_imageview);
            headView.setClickable(true);
            headView.setBorderWidth(1);
            selectedView = (ImageView) view.findViewById(R.id.chat_selected);
        }

        abstract void applyBackground(boolean selectMode);

        /**
         * The XOR is true only when the mode differs from the one last applied, so the background
         * changes once per switch.
         */
        public void updateSelectMode(boolean selectMode) {
            if (checked ^ selectMode) {
                checked = selectMode;
                applyBackground(checked);
            }
        }

    }


    /**
     * Card with two labelled rows and a nested vertical list backed by StringListAdapter;
     * bindHelper sets its items, listeners and height.
     */
    class HelperHolder extends RecyclerView.ViewHolder {

        private View itemView;

        private TextView titleView;

        private TextView mobileView;

        private TextView mobileTitleView;

        private LinearLayout mobileLayout;

        private TextView qqView;

        private TextView qqTitleView;

        private LinearLayout qqLayout;

        private RecyclerView recyclerView;

        private StringListAdapter adapter;

        private ImageView selectedView;

        public HelperHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleView = (TextView) AppUtils.findView(itemView, R.id.helper_title_textview);
            mobileView = (TextView) AppUtils.findView(itemView, R.id.helper_mobile_textview);
            mobileTitleView = (TextView) AppUtils.findView(itemView, R.id.helper_mobile_title_textview);
            mobileLayout = (LinearLayout) AppUtils.findView(itemView,
                    R.id.helper_mobile_ll);
            qqView = (TextView) AppUtils.findView(itemView, R.id.helper_qq_textview);
            qqTitleView = (TextView) AppUtils.findView(itemView, R.id.helper_qq_title_textview);
            qqLayout = (LinearLayout) AppUtils.findView(itemView,
                    R.id.helper_qq_ll);
            recyclerView = (RecyclerView) AppUtils.findView(itemView, R.id.helper_recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            recyclerView.setHasFixedSize(true);
            selectedView = (ImageView) AppUtils.findView(itemView, R.id.chat_selected);

            adapter = new StringListAdapter(context, null);
            recyclerView.setAdapter(adapter);
        }

        /**
         * In select mode the nested list switches to its white-background variant.
         */
        public void updateBackground(boolean selectMode) {
            adapter.setWhiteBackground(selectMode);
        }
    }

    /**
     * A header plus seven row views. getItemView, getItemImage and getItemTitle map an entry index
     * to them through itemCount: 0 is the header, the last index is slot 6, and any other index is
     * slot index - 1.
     */
    class MultiLinkHolder extends RecyclerView.ViewHolder {

        private View rootView;

        private AsyImageView headerImage;

        private TextView headerTitle;

        private TextView headerTitle1;

        private TextView headerSummary;

        private RelativeLayout headerRelative;

        private LinearLayout headerLinear;

        private LinearLayout contentLayout;

        /**
         * Six middle rows in slots 0 to 5 and the final row in slot 6.
         */
        private LinearLayout[] itemLayouts = new LinearLayout[6 + 1];

        private AsyImageView[] itemImages = new AsyImageView[6 + 1];

        private TextView[] itemTitles = new TextView[6 + 1];

        private ImageView selectedView;

        /**
         * Set by bindHeader from whether the first entry has an image, and picks between the two
         * header layouts.
         */
        private boolean isMine;

        private int itemCount;

        public MultiLinkHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            contentLayout = (LinearLayout) itemView
                    .findViewById(R.id.chat_multi_link_content_ll);
            selectedView = (ImageView) itemView
                    .findViewById(R.id.chat_selected);

            headerRelative = (RelativeLayout) itemView.findViewById(R.id.chat_app_multi_link_header_rl);
            headerImage = (AsyImageView) itemView.findViewById(R.id.chat_multi_link_header_img);
            headerTitle = (TextView) itemView.findViewById(R.id.chat_multi_link_header_title);

            headerLinear = (LinearLayout) itemView.findViewById(R.id.chat_app_multi_link_header_ll);
            headerTitle1 = (TextView) itemView.findViewById(R.id.chat_multi_link_header_title1);
            headerSummary = (TextView) itemView.findViewById(R.id.chat_multi_link_header_summary);

            itemLayouts[0] = (LinearLayout) itemView
                    .findViewById(R.id.app_multi_link_item1);
            itemImages[0] = (AsyImageView) itemView.findViewById(R.id.img1);
            itemTitles[0] = (TextView) itemView.findViewById(R.id.textView1);

            itemLayouts[1] = (LinearLayout) itemView
                    .findViewById(R.id.app_multi_link_item2);
            itemImages[1] = (AsyImageView) itemView.findViewById(R.id.img2);
            itemTitles[1] = (TextView) itemView.findViewById(R.id.textView2);

            itemLayouts[2] = (LinearLayout) itemView
                    .findViewById(R.id.app_multi_link_item3);
            itemImages[2] = (AsyImageView) itemView.findViewById(R.id.img3);
            itemTitles[2] = (TextView) itemView.findViewById(R.id.textView3);

            itemLayouts[3] = (LinearLayout) itemView
                    .findViewById(R.id.app_multi_link_item4);
            itemImages[3] = (AsyImageView) itemView.findViewById(R.id.img4);
            itemTitles[3] = (TextView) itemView.findViewById(R.id.textView4);

            itemLayouts[4] = (LinearLayout) itemView
                    .findViewById(R.id.app_multi_link_item5);
            itemImages[4] = (AsyImageView) itemView.findViewById(R.id.img5);
            itemTitles[4] = (TextView) itemView.findViewById(R.id.textView5);

            itemLayouts[5] = (LinearLayout) itemView
                    .findViewById(R.id.app_multi_link_item6);
            itemImages[5] = (AsyImageView) itemView.findViewById(R.id.img6);
            itemTitles[5] = (TextView) itemView.findViewById(R.id.textView6);

            itemLayouts[6] = (LinearLayout) itemView
                    .findViewById(R.id.app_multi_link_item7);
            itemImages[6] = (AsyImageView) itemView.findViewById(R.id.img7);
            itemTitles[6] = (TextView) itemView.findViewById(R.id.textView7);
        }

        /**
         * The first entry gets the first drawable, the last entry the end drawable and the rest
         * the middle one. Select mode uses the fixed shapes, and normal mode the pressable
         * selectors.
         */
        public void updateBackground(boolean selectMode) {
            getItemView(0).setBackgroundResource(selectMode ? R.drawable.shape_first_white : R.drawable.selector_first_white);
            getItemView(itemCount - 1)
                    .setBackgroundResource(selectMode ? R.drawable.shape_end_white : R.drawable.selector_end_white);
            for (int i = 1; i < itemCount - 1; ++i) {
                getItemView(i).setBackgroundResource(selectMode ? R.drawable.shape_middle_white : R.drawable.selector_middle_white);
            }
        }

        /**
         * Clamps the count to 2..8, hides middle slots from 5 downward, and shows the first count
         * - 2 slots. Example: 4 entries hide slots 5, 4, 3 and 2 and show 0 and 1, giving the
         * header, slots 0 and 1, and slot 6.
         */
        public void setItemCount(int itemCount) {
            itemCount = Math.max(2, itemCount);

            this.itemCount = Math.min(8, itemCount);

            for (int i = 0; i < 8 - itemCount; ++i) {
                itemLayouts[5 - i].setVisibility(View.GONE);
            }
            for (int i = 0; i < this.itemCount - 2; ++i) {
                itemLayouts[i].setVisibility(View.VISIBLE);
            }
        }

        /**
         * summary must not be null, since it is trimmed; blank text hides the summary line.
         */
        public void bindHeader(boolean isMine, String summary) {
            this.isMine = isMine;


            headerRelative.setVisibility(isMine ? View.VISIBLE : View.GONE);
            headerLinear.setVisibility(isMine ? View.GONE : View.VISIBLE);

            if (StringUtils.isEmpty(summary.trim())) {
                headerSummary.setVisibility(View.GONE);
            } else {
                SpannableStringBuilder spannableStringBuilder = new MessageTextParser()
                        .parseSummary(context, summary, false);
                headerSummary.setText(spannableStringBuilder);
                headerSummary.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Example with itemCount 5: index 0 is the header, 1 to 3 are slots 0 to 2, and 4 is slot
         * 6.
         */
        public View getItemView(int index) {
            if (index == 0) {
                return isMine ? headerRelative : headerLinear;
            } else if (index == itemCount - 1) {
                return itemLayouts[6];
            } else {
                return itemLayouts[index - 1];
            }
        }

        public AsyImageView getItemImage(int index) {
            if (index == 0) {
                return headerImage;
            } else if (index == itemCount - 1) {
                return itemImages[6];
            } else {
                return itemImages[index - 1];
            }
        }

        public TextView getItemTitle(int index) {
            if (index == 0) {
                return isMine ? headerTitle : headerTitle1;
            } else if (index == itemCount - 1) {
                return itemTitles[6];
            } else {
                return itemTitles[index - 1];
            }
        }
    }

    /**
     * Holder for the fixed-style link card: one content layout and three texts, which
     * bindStyleFixLink fills.
     */
    class StyleFixLinkHolder extends RecyclerView.ViewHolder {
        LinearLayout contentLayout;
        TextView tagView;
        TextView titleView;
        TextView actionView;

        public StyleFixLinkHolder(View convertView) {
            super(convertView);
            contentLayout = (LinearLayout) convertView.findViewById(R.id.chat_single_link_content_ll);
            tagView = (TextView) convertView.findViewById(R.id.chat_single_link_tag);
            titleView = (TextView) convertView.findViewById(R.id.chat_single_link_title);
            actionView = (TextView) convertView.findViewById(R.id.tvLinkAction);
        }
    }

    /**
     * Holder for the single link card. It is not a MessageHolder, so bindSingleLink handles its
     * checkbox and background itself.
     */
    class SingleLinkHolder extends RecyclerView.ViewHolder {

        View itemView;

        LinearLayout contentLayout;

        RelativeLayout tipsLayout;

        ImageView selectedView;

        TextView titleView;

        TextView timeView;

        TextView tipsView;

        AsyImageView imageView;

        TextView subTitleView;

        TextView summaryView;

        TextView typeView;

        View blankView;

        public SingleLinkHolder(View convertView) {
            super(convertView);
            itemView = convertView;
            contentLayout = (LinearLayout) convertView
                    .findViewById(R.id.chat_single_link_content_ll);
            tipsLayout = (RelativeLayout) convertView.findViewById(R.id.rl_tips);
            selectedView = (ImageView) convertView
                    .findViewById(R.id.chat_selected);
            titleView = (TextView) convertView
                    .findViewById(R.id.chat_single_link_title);
            timeView = (TextView) convertView
                    .findViewById(R.id.chat_single_link_time);
            imageView = (AsyImageView) convertView
                    .findViewById(R.id.chat_single_link_img);

            tipsView = (TextView) convertView
                    .findViewById(R.id.tvTips);
            subTitleView = (TextView) convertView
                    .findViewById(R.id.chat_single_link_subTitle);
            summaryView = (TextView) convertView
                    .findViewById(R.id.chat_single_link_summary);
            typeView = (TextView) convertView
                    .findViewById(R.id.tvLinkType);
            blankView = convertView.findViewById(R.id.blank);

        }


        /**
         * Fixed card shape in select mode, pressable selector otherwise.
         */
        public void updateBackground(boolean selectMode) {
            contentLayout
                    .setBackgroundResource(selectMode ? R.drawable.shape_white_border_card_round
                            : R.drawable.selector_white_card);
        }
    }
    /**
     * Email card holder, filled and wired by bindEmail.
     */
    class EmailHolder extends RecyclerView.ViewHolder {
        View mainLayout;
        ImageView selectedView;
        LinearLayout emailAll;
        TextView titleView;
        TextView contentView;
        TextView viewFullView;

        public EmailHolder(View itemView) {
            super(itemView);
            selectedView = (ImageView) itemView.findViewById(R.id.chat_selected);
            mainLayout = itemView.findViewById(R.id.main_ll);
            emailAll = (LinearLayout) itemView.findViewById(R.id.email_all);
            titleView = (TextView) itemView.findViewById(R.id.email_title_textview);
            contentView = (TextView) itemView.findViewById(R.id.email_content_textview);
            viewFullView = (TextView) itemView.findViewById(R.id.tvViewFull);
        }

        public void updateBackground(boolean selectMode) {
            emailAll.setBackgroundResource(selectMode ? R.drawable.shape_white_border_card_round
                    : R.drawable.selector_white_card);
        }
    }

    /**
     * Tip row: centred text with side lines that onBindViewHolder shows only for standalone tips.
     */
    class TipHolder extends RecyclerView.ViewHolder {
        TextView tipText;
        View leftLine;
        View rightLine;

        public TipHolder(View convertView) {
            super(convertView);
            tipText = (TextView) convertView.findViewById(R.id.chat_tip_textview);
            leftLine = convertView.findViewById(R.id.chat_tip_left_line);
            rightLine = convertView.findViewById(R.id.chat_tip_right_line);
        }
    }

    /**
     * Location bubble with a rounded map image, a 1 px border and radius 24. Its click and long
     * click are wired once here, and its background does not change in select mode.
     */
    class LocationHolder extends MessageHolder {
        RelativeLayout locationLayout;
        AsyRoundedImageView image;
        TextView contentText;
        TextView titleText;

        public LocationHolder(View convertView, boolean isMe) {
            super(convertView, isMe);
            locationLayout = (RelativeLayout) convertView.findViewById(R.id.location_rl);

            image = (AsyRoundedImageView) convertView.findViewById(R.id.img);
            contentText = (TextView) convertView.findViewById(R.id.content_textview);
            titleText = (TextView) convertView.findViewById(R.id.title_textview);

            image.setBorderWidth(1);
            image.setBorderColor(ResourceUtils.getColor(R.color.black_10));
            image.setCornerRadius(24);
            locationLayout.setOnLongClickListener(ChatAdapter.this);
            locationLayout.setOnClickListener(ChatAdapter.this);
        }

        @Override
        void applyBackground(boolean selectMode) {
        }
    }

    /**
     * Video bubble with a rounded thumbnail, duration, size and a sector progress view styled once
     * here; the cancel button and the thumbnail send clicks to onClick.
     */
    class VideoHolder extends MessageHolder {
        RelativeLayout contentLayout;
        AsyRoundedImageView videoImage;
        TextView timeText;
        TextView sizeText;
        SectorProgressView progressView;
        ImageView iconView;
        ImageButton cancelButton;

        public VideoHolder(View convertView, boolean isMe) {
            super(convertView, isMe);
            contentLayout = (RelativeLayout) convertView
                    .findViewById(R.id.video_content_rl);
            videoImage = (AsyRoundedImageView) convertView
                    .findViewById(R.id.video_img);
            timeText = (TextView) convertView
                    .findViewById(R.id.video_time);
            sizeText = (TextView) convertView
                    .findViewById(R.id.video_size);
            progressView = (SectorProgressView) convertView
                    .findViewById(R.id.sector_chart);
            videoImage.setBorderWidth(1);
            videoImage.setBorderColor(ResourceUtils.getColor(R.color.black_10));
            videoImage.setCornerRadius(24);
            progressView.setBorderColor(Color.rgb(230, 255, 255));
            progressView.setProgressBarColor(Color.argb(230, 255,
                    255, 255));
            progressView.setBorder((int) AppUtils.dp2px(context, 1.5F));
            progressView.setProgressBarWidth((int) AppUtils
                    .dp2px(context, 3));
            progressView.setTextColor(Color.WHITE);
            iconView = (ImageView) convertView.findViewById(R.id.icon);
            cancelButton = (ImageButton) convertView
                    .findViewById(R.id.cancel);
            cancelButton.setOnClickListener(ChatAdapter.this);
            videoImage.setOnClickListener(ChatAdapter.this);
            videoImage.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void applyBackground(boolean selectMode) {

        }
    }

    /**
     * Voice bubble whose layout is clickable for playback and long-clickable for the menu.
     */
    class VoiceHolder extends MessageHolder {
        TextView lengthText;
        ImageView unreadView;
        ImageView iconView;
        RelativeLayout voiceLayout;
        /**
         * Mirrors the unread dot: true when the dot is hidden.
         */
        boolean played;

        public VoiceHolder(View convertView, boolean isMe) {
            super(convertView, isMe);
            lengthText = (TextView) convertView
                    .findViewById(R.id.chat_voice_len_textview);
            unreadView = (ImageView) convertView
                    .findViewById(R.id.chat_voice_unread);
            iconView = (ImageView) convertView
                    .findViewById(R.id.chat_voice_iamgeview);
            voiceLayout = (RelativeLayout) convertView
                    .findViewById(R.id.chat_voice_rl);
            voiceLayout.setOnClickListener(ChatAdapter.this);
            voiceLayout.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void applyBackground(boolean selectMode) {
            // Select mode swaps the pressable selector for the plain bubble of the same side.
            int drawableId = isMine ? selectMode ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me
                    : selectMode ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
            voiceLayout.setBackgroundResource(drawableId);
        }

        public void setPlayed(boolean played) {
            this.played = played;
            unreadView.setVisibility(played ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * File bubble with icon, name, size, progress bar and suffix text.
     */
    class FileHolder extends MessageHolder {
        ImageView fileIcon;
        TextView nameText;
        TextView sizeText;
        BarChart barChart;
        RelativeLayout progressLayout;
        TextView suffixText;
        LinearLayout fileLayout;

        public FileHolder(View convertView, boolean isMe) {
            super(convertView, isMe);
            fileIcon = (ImageView) convertView
                    .findViewById(R.id.file_imageview);
            nameText = (TextView) convertView.findViewById(R.id.file_name);
            sizeText = (TextView) convertView.findViewById(R.id.file_size);
            barChart = (BarChart) convertView
                    .findViewById(R.id.chat_file_barchart);
            progressLayout = (RelativeLayout) convertView
                    .findViewById(R.id.progressRl);
            suffixText = (TextView) convertView
                    .findViewById(R.id.file_suffix);
            fileLayout = (LinearLayout) convertView
                    .findViewById(R.id.chat_file_ll);

            // The bar chart starts with a green segment and a grey one; bindFile later sets only
            // its percent.
            List<Pair<Integer, Long>> list = new ArrayList<>();
            list.add(new Pair<>(Color.rgb(60, 186, 54), 1L));
            list.add(new Pair<>(Color.rgb(204, 204, 204), 0L));
            barChart.setData(list);

            fileLayout.setOnClickListener(ChatAdapter.this);
            fileLayout.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void applyBackground(boolean selectMode) {
            int drawableId = isMine ? selectMode ? R.drawable.right_chat_doc_bg : R.drawable.selector_chat_me_file
                    : selectMode ? R.drawable.left_chat_doc_bg : R.drawable.selector_chat_other_file;
            fileLayout.setBackgroundResource(drawableId);
        }
    }

    /**
     * Text-and-image bubble with three text parts and two images, each wired to the adapter for
     * click and long click.
     */
    class TextImageHolder extends MessageHolder {

        AsyImageView image1;
        AsyImageView image2;
        TextView content1;
        TextView content2;
        TextView content3;
        LinearLayout textImageLayout;

        public TextImageHolder(View convertView, boolean isMe) {
            super(convertView, isMe);
            image1 = (AsyImageView) convertView.findViewById(R.id.img);
            image2 = (AsyImageView) convertView.findViewById(R.id.img1);
            content1 = (TextView) convertView.findViewById(R.id.content);
            content2 = (TextView) convertView.findViewById(R.id.content1);
            content3 = (TextView) convertView.findViewById(R.id.content2);
            textImageLayout = (LinearLayout) convertView
                    .findViewById(R.id.text_image_ll);

            image1.setOnClickListener(ChatAdapter.this);
            image1.setOnLongClickListener(ChatAdapter.this);
            image2.setOnClickListener(ChatAdapter.this);
            image2.setOnLongClickListener(ChatAdapter.this);
            content1.setOnLongClickListener(ChatAdapter.this);
            content1.setOnClickListener(ChatAdapter.this);
            content2.setOnLongClickListener(ChatAdapter.this);
            content2.setOnClickListener(ChatAdapter.this);
            content3.setOnLongClickListener(ChatAdapter.this);
            content3.setOnClickListener(ChatAdapter.this);
            textImageLayout.setOnClickListener(ChatAdapter.this);
            textImageLayout.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void applyBackground(boolean selectMode) {
            int drawableId = isMine ? selectMode ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me
                    : selectMode ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
            textImageLayout.setBackgroundResource(drawableId);
            
            // Links are switched off in select mode, so a tap selects the row instead.
            content1.setMovementMethod(selectMode ? null : LinkMovementMethod
                    .getInstance());
            content2.setMovementMethod(selectMode ? null : LinkMovementMethod
                    .getInstance());
            content3.setMovementMethod(selectMode ? null : LinkMovementMethod.getInstance());
        }
    }

    /**
     * Image bubble, rounded with a 1 px border, wired for click and long click.
     */
    class ImageHolder extends MessageHolder {

        AsyRoundedImageView imageView;
        TextView uploadText;

        public ImageHolder(View convertView, boolean isMe) {
            super(convertView, isMe);
            imageView = (AsyRoundedImageView) convertView.findViewById(R.id.img);
            uploadText = (TextView) convertView
                    .findViewById(R.id.upload_textview);
            imageView.setBorderWidth(1);
            imageView.setBorderColor(ResourceUtils.getColor(R.color.black_10));
            imageView.setCornerRadius(24);
            imageView.setOnClickListener(ChatAdapter.this);
            imageView.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void applyBackground(boolean selectMode) {
        }
    }

    /**
     * Reply bubble: a quoted header in referenceContent above the reply text inherited from
     * TextHolder. The select-mode background goes on the outer layout rather than on the text.
     */
    class ReferenceHolder extends TextHolder {
        LinearLayout contentLayout;
        ColorTextView referenceContent;

        public ReferenceHolder(View convertView, boolean isMe) {
            super(convertView, isMe);

            contentLayout = (LinearLayout) convertView
                    .findViewById(R.id.content_ll);
            referenceContent = (ColorTextView) convertView
                    .findViewById(R.id.reference_content);
            // Long clicks reach the menu from the text, the layout or the quote; a click on the
            // quote goes to onClick's R.id.reference_content branch.
            contentText.setOnLongClickListener(ChatAdapter.this);

            contentLayout.setOnLongClickListener(ChatAdapter.this);

            referenceContent.setOnLongClickListener(ChatAdapter.this);

            referenceContent.setOnClickListener(ChatAdapter.this);

        }

        @Override
        void applyBackground(boolean selectMode) {
            int drawableId = isMine ? selectMode ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me
                    : selectMode ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
            contentLayout.setBackgroundResource(drawableId);
            contentText.setMovementMethod(selectMode ? null : LinkMovementMethod
                    .getInstance());
        }
    }

    /**
     * Record bubble with title and content texts; its layout takes click and long click.
     */
    class RecordHolder extends MessageHolder {

        TextView recordText;
        LinearLayout recordLayout;

        TextView titleView;

        public RecordHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            recordText = (TextView) convertView
                    .findViewById(R.id.record_textview);
            recordLayout = (LinearLayout) convertView
                    .findViewById(R.id.chat_record_ll);
            titleView = (TextView) convertView
                    .findViewById(R.id.record_title);
            recordLayout.setOnClickListener(ChatAdapter.this);
            recordLayout.setOnLongClickListener(ChatAdapter.this);

        }

        @Override
        void applyBackground(boolean selectMode) {
            int drawableId = isMine ? selectMode ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me
                    : selectMode ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
            recordLayout.setBackgroundResource(drawableId);
        }
    }

    /**
     * Vote bubble shared by codes 20 and 22.
     */
    class VoteHolder extends MessageHolder {

        TextView deadlineView;
        TextView titleView;
        ImageView imageView;
        LinearLayout voteLayout;

        public VoteHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            deadlineView = (TextView) convertView
                    .findViewById(R.id.vote_deadline);
            imageView = (ImageView) convertView.findViewById(R.id.vote_imageview);
            titleView = (TextView) convertView.findViewById(R.id.vote_title);
            voteLayout = (LinearLayout) convertView
                    .findViewById(R.id.chat_vote_ll);
            voteLayout.setOnClickListener(ChatAdapter.this);

            voteLayout.setOnLongClickListener(ChatAdapter.this);
            voteLayout.setOnLongClickListener(ChatAdapter.this);

        }

        @Override
        void applyBackground(boolean selectMode) {
            int drawableId = isMine ? selectMode ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me
                    : selectMode ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
            voteLayout.setBackgroundResource(drawableId);
        }
    }

    /**
     * Call bubble built on TextHolder's layout. The text view gets no touch callback and no
     * clicks, so taps on it fall through to voipLayout.
     */
    class VoipHolder extends TextHolder {

        LinearLayout voipLayout;
        ImageView iconView;

        public VoipHolder(View convertView, boolean isMe) {
            super(convertView, isMe);
            voipLayout = (LinearLayout) convertView.findViewById(R.id.voip_ll);
            iconView = (ImageView) convertView.findViewById(R.id.icon);
            TouchBinder.bindTouchCallback(contentText, null);
            contentText.setClickable(false);
            contentText.setLongClickable(false);
            voipLayout.setOnLongClickListener(ChatAdapter.this);
            voipLayout.setOnClickListener(ChatAdapter.this);
        }

        @Override
        void applyBackground(boolean selectMode) {
            int drawableId = isMine ? selectMode ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me
                    : selectMode ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
            voipLayout.setBackgroundResource(drawableId);
        }
    }

    /**
     * A separate class for codes without a specific holder, matching the cast in bindMessage's
     * default branch.
     */
    class PlainTextHolder extends TextHolder {

        public PlainTextHolder(View convertView, boolean isMe) {
            super(convertView, isMe);
        }
    }

    /**
     * Text bubble: clicks and long clicks go to the adapter, and contentTouchCallback adds the
     * double-tap preview.
     */
    class TextHolder extends MessageHolder {

        TextView contentText;

        public TextHolder(View convertView, boolean isMe) {
            super(convertView, isMe);

            contentText = (TextView) convertView.findViewById(R.id.content);
            contentText.setOnClickListener(ChatAdapter.this);
            contentText.setOnLongClickListener(ChatAdapter.this);
            TouchBinder.bindTouchCallback(contentText, contentTouchCallback);
        }

        @Override
        void applyBackground(boolean selectMode) {
            int drawableId = isMine ? selectMode ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me
                    : selectMode ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
            contentText.setBackgroundResource(drawableId);
            contentText.setMovementMethod(selectMode ? null : LinkMovementMethod
                    .getInstance());

            // The callback is removed in select mode, so a double tap does not open the preview.
            TouchBinder.bindTouchCallback(contentText, selectMode ? null : contentTouchCallback);

        }
    }

    /**
     * Forwards plain clicks with capability value 0; used for avatars outside Chat type.
     */
    private TouchCallback clickTouchCallback = new TouchCallback() {

        @Override
        public void onClick(View v) {
            ChatAdapter.this.onClick(v);
        }

        @Override
        public int getCapabilities() {
            return 0;
        }

        @Override
        public void onDoubleClick(View v) {
        }

        @Override
        public void onPressStateChanged(View v, boolean press) {
        }
    };

    /**
     * Avatar handling in Chat type. Clicks go to onClick, and capability 1 is requested only when
     * ChatActivity.isSessionNotInter is true and select mode is off. Press changes act only for
     * other-side senders who are not deleted: pressing calls relocationAndShowKeyboard, and
     * releasing hands the sender's name and gid to handleHeadOnLongClick.
     */
    private TouchCallback avatarTouchCallback = new TouchCallback() {

        @Override
        public void onClick(View v) {
            ChatAdapter.this.onClick(v);
        }

        @Override
        public int getCapabilities() {
            return (((ChatActivity) context).isSessionNotInter() && !selectMode) ? 1 : 0;
        }

        @Override
        public void onDoubleClick(View v) {

        }

        @Override
        public void onPressStateChanged(View v, boolean press) {
            MessageItem item = (MessageItem) v.getTag(R.id.tag_first);
            if (item.isUploaded())
                return;

            UserInfo userInfo = AppRuntime.getModelManager().getOrgModel().getUser(item.getSendTime());
            if(userInfo.isDeleted()){
                return;
            }

            if (!press) {
                ContactInfo contact = MessageHelper
                        .toContactInfo(userInfo);
                ((ChatActivity) context).handleHeadOnLongClick(contact.name, contact.gid);
            } else {
                ((ChatActivity) context).relocationAndShowKeyboard();
            }
        }
    };


    /**
     * Attached to text views with capability value 2. onDoubleClick opens the single-message
     * preview for the session id and key. Single taps are left to the View.OnClickListener, so
     * onClick here is empty.
     */
    private TouchCallback contentTouchCallback = new TouchCallback() {

        @Override
        public void onPressStateChanged(View v, boolean press) {
        }

        @Override
        public void onDoubleClick(View v) {
            final MessageItem item = (MessageItem) v.getTag(R.id.tag_first);
            ActivityNavigator.previewSingleMessage(context,
                    item.getMsgId(), item.getFileSize());
        }

        @Override
        public int getCapabilities() {
            return 2;
        }

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Builds the selection key. A non-negative serverId, or one at most -10000, is used as is;
     * anything in between is multiplied by 10000 and localId is added. Examples: 7 gives 7, -20000
     * gives -20000, and -3 with local id 42 gives -30000 + 42 = -29958.
     */
    private long selectionKey(long serverId, long localId)
    {
        return serverId >= 0 ? serverId : serverId <= -10000 ? serverId : serverId * 10000 + localId;
    }

    /**
     * Codes 6, 4, 20, 21 and 22 never show a read receipt; onCreateViewHolder and bindMessage both
     * test this.
     */
    private static boolean isReceiptType(int type) {
        return type != 6
                && type != 4
                && type != 21
                && type != 22
                && type != 20;
    }

    /**
     * The position serves as the id, so an id follows the position rather than the message when
     * rows are inserted or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }


}
