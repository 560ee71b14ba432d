package im.xinda.youdu.item;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.MessageTextParser;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * Row model for the session list. compareTo puts sticky rows first, then sorts by the newest of
 * the row's timestamps.
 */
public class SessionItem implements Comparable {

    private String sessionKind;
    private long createTime;
    private String avatarUrl;
    private String senderName;
    private String lastMessage;
    private long lastTime;
    private int unreadCount;
    private boolean top;
    private long stickyTime;
    private boolean mentioned;
    private long readTime;
    private boolean hasReply;
    private SpannableStringBuilder summary;
    private SpannableStringBuilder draftSpan;
    private String draft;
    private boolean unread;
    private int type;
    private long msgTime;
    /**
     * Setters run in this order on purpose: senderName is set before lastMessage, so the summary
     * built in setLastMessage gets the "name: " prefix.
     */
    public SessionItem(String sessionKind, long readTime, String avatarUrl, long createTime, String senderName, String lastMessage, long lastTime, int unreadCount, boolean top, boolean mentioned, int type, long msgTime) {
        this.setSessionKind(sessionKind);
        this.setReadTime(readTime);
        this.setAvatarUrl(avatarUrl);
        this.setCreateTime(createTime);
        this.setSenderName(senderName);
        this.setLastMessage(lastMessage);
        this.setLastTime(lastTime);
        this.setUnreadCount(unreadCount);
        this.setTop(top);
        this.setMentioned(mentioned);
        this.setType(type);
        this.setMsgTime(msgTime);
    }

    public boolean isSticky() {
        return stickyTime > 0;
    }

    public void setStickyTime(long stickyTime) {
        this.stickyTime = stickyTime;
    }

    /**
     * The largest of the three timestamps wins. For example, msgTime 100, stickyTime 300 and
     * lastTime 200 sort as 300.
     */
    public long getSortTime() {
        return Math.max(msgTime, Math.max(stickyTime, lastTime));
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setHasReply(boolean hasReply) {
        this.hasReply = hasReply;
    }

    public boolean isUnread() {
        return unread;
    }

    public void markUnread() {
        unread = true;
    }

    public void refreshSummary(String lastMessage) {
        markUnread();
        setLastMessage(lastMessage);
    }

    public void updateLastMessage(String lastMessage) {
        setLastMessage(lastMessage);
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * A draft always wins. With unread messages, top rows show the unread count and reply rows
     * show a highlighted prefix before the summary. Any other case shows the plain summary.
     */
    public SpannableStringBuilder getDisplayText() {
        if (draftSpan == null){
            if (!hasNoUnread()) {
                if(top) {
                    return new SpannableStringBuilder(ResourceUtils.getString(AppResources.StringRes.fs_new_msg_amount, "" + getUnreadCount()));
                }
                else if(hasReply) {
                    String replyInfo = String.format("[%s] ", ResourceUtils.getString(AppResources.StringRes.you_have_a_new_reply));
                    // The highlight covers the whole "[...] " prefix, from 0 to its length. The
                    // summary is appended unhighlighted after it.
                    return AppUtils.ellipsizeHighlight(replyInfo, new Pair<>(0, replyInfo.length()), 100, Color.argb(255, 255, 119,0)).append(summary);
                }
            }
            return summary;
        }
        else {
            return draftSpan;
        }
    }

    public boolean hasMention() {
        // A mention only counts while the unread count is non-zero.
        return mentioned && !hasNoUnread();
    }

    public void setMentioned(boolean mentioned) {
        this.mentioned = mentioned;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getSessionKind() {
        return sessionKind;
    }

    public void setSessionKind(String sessionKind) {
        this.sessionKind = sessionKind;
    }

    /**
     * A lastTime of 0 falls back to msgTime.
     */
    public long getLastTime() {
        return lastTime == 0 ? msgTime : lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Rebuilds the summary from the current senderName on every call. The combined text is cut to
     * its first 100 characters, so 130 characters keep 100.
     */
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
        String summaryText = (getSenderName() == null ? "" : (getSenderName() + ": ")) + getLastMessage();
        if (summaryText.length() > 100) {
            summaryText = summaryText.substring(0, 100);
        }

        summary = new SpannableStringBuilder(summaryText);
        MessageTextParser messageTextParser = new MessageTextParser();
        messageTextParser.parse(AppRuntime.instance.getContext(), summaryText, summary);
    }

    /**
     * The sender is cleared first so the placeholder text has no "name: " prefix. Only the unread
     * flag is reset; unreadCount is left as it is.
     */
    public void resetSummary() {
        setSenderName(null);
        unread = false;
        if (SessionInfo.isBroadcastSession(sessionKind)) {
            setLastMessage(ResourceUtils.getString(AppResources.StringRes.no_broadcast_msg));
        } else if (SessionInfo.isSmsSession(sessionKind)) {
            setLastMessage(ResourceUtils.getString(AppResources.StringRes.no_sms_msg));
        } else {
            if (SessionInfo.isSystemSession(sessionKind)) {
                setLastMessage(ResourceUtils.getString(AppResources.StringRes.no_system_msg));
            } else {
                if (SessionInfo.isTypeSix(type)) {
                    setLastMessage(ResourceUtils.getString(AppResources.StringRes.no_msgs));
                } else {
                    setLastMessage(ResourceUtils.getString(AppResources.StringRes.no_msgs_in_session));
                }
            }
        }
    }

    /**
     * Same choice of text as resetSummary, but the unread flag is kept and type 6 gets empty text.
     */
    public void setNewGroupSummary() {
        setSenderName(null);
        if (SessionInfo.isBroadcastSession(sessionKind)) {
            setLastMessage(ResourceUtils.getString(AppResources.StringRes.no_broadcast_msg));
        } else if (SessionInfo.isSystemSession(sessionKind)) {
            setLastMessage(ResourceUtils.getString(AppResources.StringRes.no_system_msg));
        } else if (type == 6) {
            setLastMessage("");
        } else {
            setLastMessage(ResourceUtils.getString(AppResources.StringRes.you_have_create_a_new_group));

        }
    }

    /**
     * Assigns lastMessage directly, so there is no 100-character cut and no MessageTextParser
     * spans. Only the trailing message part is highlighted. With sender "Ann", the highlight
     * starts at 5, after "Ann: ".
     */
    public void setVoiceSummary() {
        lastMessage = ResourceUtils.getString(AppResources.StringRes.voice);
        String summaryText = (getSenderName() == null ? "" : (getSenderName() + ": ")) + getLastMessage();
        summary = AppUtils.ellipsizeHighlight(summaryText,
                new Pair<>(summaryText.length() - lastMessage.length(),
                summaryText.length()), 100, Color.argb(255, 239, 68, 80));
    }

    /**
     * The 100-character cut includes the draft label and its space. Only that label is
     * highlighted. Text spans are applied afterwards to the same builder.
     */
    public void setDraft(String draft) {
        this.draft = draft;
        String draftHead = ResourceUtils.getString(AppResources.StringRes.draft) + " ";
        String fullDraft = draftHead + draft;
        if (fullDraft.length() > 100) {
            fullDraft = fullDraft.substring(0, 100);
        }

        draftSpan = AppUtils.ellipsizeHighlight(fullDraft,
                new Pair<>(0, draftHead.length()),
                100, Color.argb(255, 239, 68, 80));

        MessageTextParser messageTextParser = new MessageTextParser();
        messageTextParser.parse(AppRuntime.instance.getContext(), fullDraft, draftSpan);
    }

    public String getDraft() {
        return draft;
    }

    /**
     * With draftSpan null, getDisplayText falls back to the summary.
     */
    public void clearDraft() {
        this.draft = null;
        this.draftSpan = null;
    }

    public boolean hasNoUnread() {
        return unreadCount == 0;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Zero or negative gives an empty badge. 1 to 99 show the number, and 100 or more shows three
     * middle dots.
     */
    public String getUnreadBadge() {
        if (unreadCount <= 0) {
            return "";
        } else if (unreadCount > 99) {
            return "\u00b7\u00b7\u00b7";
        }
        return "" + unreadCount;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    @Override
    public int compareTo(Object another) {
        SessionItem anotherItem = (SessionItem)another;

        // XOR is true when exactly one side is sticky. The sticky one sorts first.
        if (isSticky() ^ anotherItem.isSticky()) { // one sticky and not the other
            if (isSticky()) {
                return -1;
            } else {
                return 1;
            }
        } else {
            // Both sticky or both not: the later sort time comes first, so the order is
            // descending.
            long this_ex = this.getSortTime();
            long another_ex = anotherItem.getSortTime();

            if (this_ex > another_ex) {
                return -1;
            } else if (this_ex == another_ex) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
