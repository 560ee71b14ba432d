package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

@Table(name = "t_local_msg")
public class LocalMessage {

    // The id has the form "sessionId://msgId".
    @Id(column = "id")
    private String id;

    @Column(column = "sender")
    private long sender;

    @Column(column = "content")
    private String content;

    @Column(column = "sendTime")
    private long sendTime;

    @Column(column = "type")
    private int type;

    public LocalMessage(MessageInfo messageInfo) {
        setContent(messageInfo.getContent());
        setSender(messageInfo.getSender());
        setSendTime(messageInfo.getSendTime());
        setType(messageInfo.getType());
        setIdFromSessionAndGid(messageInfo.getSessionId(), messageInfo.getMsgId());
    }

    /**
     * The id must hold "://" followed by a valid long, because getIdNumber's result is unboxed
     * directly and a null there throws. The show id is set equal to the recovered msgId.
     */
    public MessageInfo toMessageInfo() {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setContent(content);
        messageInfo.setType(type);
        messageInfo.setSessionId(getScheme());
        messageInfo.setMsgId(getIdNumber().longValue());
        messageInfo.setSendTime(sendTime);
        messageInfo.setSender(sender);
        messageInfo.setShowMsgId(messageInfo.getMsgId());
        return messageInfo;
    }

    public static String buildId(String type, long mid) {
        return type + "://" + mid;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setIdFromSessionAndGid(String sessionId, long mid) {
        setId(buildId(sessionId, mid));
    }

    /**
     * Returns everything before the first "://", or null when the separator is missing; id itself
     * must be set.
     */
    public String getScheme() {
        int index = id.indexOf("://");
        if (index == -1) {
            return null;
        }
        return id.substring(0, index);
    }

    public void setSender(final long sender) {
        this.sender = sender;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public Long getIdNumber() {
        int index = id.indexOf("://");
        if (index == -1) {
            return null;
        }
        try {
            return Long.parseLong(id.substring(index + "://".length(), id.length()));
        } catch (Exception e) {
        }
        return null;
    }

    public void setSendTime(final long sendTime) {
        this.sendTime = sendTime;
    }

    public void setType(final int type) {
        this.type = type;
    }
}
