package im.xinda.youdu.item;

/**
 * An event shown at once as an in-app banner: a colleague came online, or someone mentioned or
 * replied to the user.
 */
public class ImmediateEventInfo {
    public enum Type {
        At, Online, Reference
    }

    private Type type;
    private String sessionId;
    private long msgId;
    private long gid;
    private String content;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    /**
     * The user the event is about.
     */
    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
