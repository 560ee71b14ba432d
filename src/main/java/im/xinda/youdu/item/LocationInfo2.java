/*
 * Holds a quoted message's session, id, sender, sender's name, time and text in mutable fields.
 * Its toJson copies all six into a fastjson object under keys equal to the field names, for
 * callers that pass the quote on as JSON.
 */
package im.xinda.youdu.item;

import com.alibaba.fastjson.JSONObject;

/**
 * A quoted message: who sent it, when, where and its text.
 */
public class LocationInfo2 {
    private String sessionId;
    private long msgId;
    private long sender;
    private String senderName;
    private long time;
    private String text;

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

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Each key is the field's own name. Unset strings are put in as null and unset numbers as
        // 0.
        json.put("sessionId", sessionId);
        json.put("msgId", msgId);
        json.put("sender", sender);
        json.put("senderName", senderName);
        json.put("time", time);
        json.put("text", text);
        return json;
    }
}
