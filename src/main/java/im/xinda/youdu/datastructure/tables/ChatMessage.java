/*
 * Maps one message file to t_msg_attachment through the xutils annotations. id is the primary key,
 * and every other field becomes a column, mostly of the same name. Each row pairs the message it
 * belongs to (session, message id, sender, time) with the file's id, name, size and type, plus
 * image or media measures and two flags. The class has only the implicit no-argument constructor,
 * and most fields have a getter and setter pair.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

/**
 * One file carried by a message (image, video, audio or file): a row of t_msg_attachment, with
 * one row per (sessionId, msgId) through the unique index AttachmentStorage creates.
 */
@Table(name = "t_msg_attachment")
public class ChatMessage {
    /**
     * No setter is declared in this class, so a newly built object reads 0 here.
     */
    @Id(column = "id")
    private long id;

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "msgId")
    private long msgId;

    @Column(column = "sender")
    private long sender;

    @Column(column = "msgTime")
    private long msgTime;

    @Column(column = "fileId")
    private String fileId;

    @Column(column = "fileName")
    private String fileName;

    /**
     * Kept as a long, so sizes above Integer.MAX_VALUE bytes (about 2 GB) fit without overflow.
     */
    @Column(column = "fileSize")
    private long fileSize;

    /**
     * A plain int code; this class defines no constants for it.
     */
    @Column(column = "fileType")
    private int fileType;

    @Column(column = "width")
    private int width;

    @Column(column = "height")
    private int height;

    @Column(column = "duration")
    private int duration;

    /**
     * Stored in its own column beside the file fields; isThumbnail and setThumbnail are its only
     * accessors here.
     */
    @Column(column = "thumbnail")
    private boolean thumbnail;

    /**
     * The column is named isGif although the field is gif; the mapping follows the annotation, so
     * the field name can change without touching stored rows.
     */
    @Column(column = "isGif")
    private boolean gif;

    public long getId() {
        return id;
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

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(boolean thumbnail) {
        this.thumbnail = thumbnail;
    }
}
