package im.xinda.youdu.item;

/**
 * What the notifier remembers of a session: the last message id seen, how many messages came
 * after it and the id of the notification showing them.
 */
public class SessionRecord {
    private Long lastMsgId;
    private Integer msgCount = 0;
    private Integer notificationId;

    public Long getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(Long lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public Integer getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(Integer msgCount) {
        this.msgCount = msgCount;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
    }
}
