package im.xinda.youdu.item;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;

/**
 * A row of the system, broadcast or SMS message list. A loading item only marks the "loading
 * more" footer.
 */
public class SystemMessageItem {
    private String sessionId;
    private long msgId;
    private long sendTime;
    private long senderGid;
    private String title = "";
    private String content;
    private String mobile;
    private String receivers;
    private boolean unread;
    private boolean loadingItem;

    /**
     * The message content is a JSON object with title, content (or text), mobile and receivers
     * (text or list); plain text is taken as the content.
     */
    public static SystemMessageItem fromMessage(MessageInfo message) {
        SystemMessageItem item = new SystemMessageItem();
        item.sessionId = message.getSessionId();
        item.msgId = message.getMsgId();
        item.sendTime = message.getSendTime();
        item.senderGid = message.getSender();
        item.unread = !message.isRead();
        String text = message.getContent();
        JSONObject json = null;
        try {
            Object parsed = text == null ? null : JSON.parse(text);
            json = parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (Exception e) {
            json = null;
        }
        if (json == null) {
            item.content = text;
            return item;
        }
        item.title = json.containsKey("title") ? json.getString("title") : "";
        // a text message's "text" is its list of segments: the joined line the session list shows
        item.content = json.containsKey("content") ? json.getString("content") : json.get("text") instanceof JSONArray
                ? im.xinda.youdu.model.MessageHelper.getDetailText(message) : json.getString("text");
        item.mobile = json.getString("mobile");
        Object receivers = json.get("receivers");
        if (receivers instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (Object receiver : (JSONArray) receivers) {
                sb.append(sb.length() == 0 ? "" : ", ").append(receiver);
            }
            item.receivers = sb.toString();
        } else if (receivers != null) {
            item.receivers = receivers.toString();
        }
        return item;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getMsgId() {
        return msgId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public long getSenderGid() {
        return senderGid;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getMobile() {
        return mobile;
    }

    public String getReceivers() {
        return receivers;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isLoadingItem() {
        return loadingItem;
    }

    public void setLoadingItem(boolean loadingItem) {
        this.loadingItem = loadingItem;
    }
}
