/*
 * A plain mapped holder for t_temp_msg. Each field becomes a column of the same name, id is the
 * primary key, and every field has both a getter and a setter. The row key id and msgId are two
 * separate longs.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

/**
 * A message not yet accepted by the server: a row of t_temp_msg. msgId is the negative temporary
 * id from MessageDb.getMinTempMsgId.
 */
@Table(name = "t_temp_msg")
public class TempMessage {
    /**
     * The row key, separate from msgId; a new object reads 0 until setId is called.
     */
    @Id(column = "id")
    private long id;

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "sender")
    private long sender;

    /**
     * The content string is kept exactly as given, with no format checked here; type is stored
     * beside it as an int.
     */
    @Column(column = "content")
    private String content;

    @Column(column = "msgId")
    private long msgId;

    @Column(column = "type")
    private int type;

    /**
     * A long, like ChatMessage.msgTime. It stays 0 until setSendTime is called.
     */
    @Column(column = "sendTime")
    private long sendTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
