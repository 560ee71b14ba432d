/*
 * Maps a row of the msgindex table, which indexes one message by session id and message id along
 * with its searchable key text, time, sender and collect time. keyIndexOf searches that key text
 * without regard to case. A pair of integers can be attached with setRange for callers to read
 * back.
 */
package im.xinda.youdu.datastructure.tables;

import android.util.Pair;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

import java.util.Locale;

@Table(name = "msgindex")
public class MessageIndex {
    @Id(column = "id")
    private long id;

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "msgId")
    private long msgId;

    @Column(column = "collectTime")
    private long collectTime;

    @Column(column = "key")
    private String key;

    @Column(column = "time")
    private long time;

    @Column(column = "sender")
    private long sender;

    /**
     * Has no column annotation, and nothing in this class computes or reads it apart from the
     * plain setter and getter.
     */
    private Pair<Integer, Integer> range;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(final long msgId) {
        this.msgId = msgId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public long getTime() {
        return time;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(final long sender) {
        this.sender = sender;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(final long collectTime) {
        this.collectTime = collectTime;
    }

    /**
     * Leaves out collectTime and range.
     */
    @Override
    public String toString() {
        return "id:" + this.id + ",sessionId:" + this.sessionId + ",msgId:" + this.msgId + ",key:" + this.key + ",sender:" + this.sender + ",time:" + this.time;
    }

    public void setRange(Pair<Integer, Integer> range) {
        this.range = range;
    }

    public Pair<Integer, Integer> getRange() {
        return range;
    }

    /**
     * Lowercases both the stored key and the query with the default locale and returns the offset
     * of the first match, or -1. Example: stored key "Hello World" with query "WORLD" gives 6. The
     * stored key must be set, since it is dereferenced.
     */
    public int keyIndexOf(String key) {
        return this.key.toLowerCase(Locale.getDefault()).indexOf(key.toLowerCase(Locale.getDefault()));
    }
}
