package im.xinda.youdu.utils;

/**
 * A file as a row of a file list: a local file, or a file sent in a session with the message it
 * came in. Rows marked as section headers only carry a time type.
 */
public class File {
    public int index;
    public String path;
    /**
     * A file picked on the device, tracked by its path rather than as a sent file.
     */
    public boolean nativeFile;
    public boolean isFile;
    public long len;
    public long time;

    private String name;
    private String fileId;
    private String sessionId;
    private long msgId;
    private long messageAttachmentId;
    private int timeType;
    private boolean sectionHeader;
    private boolean collected;

    public File(int index, String path, long len, long time) {
        this(path);
        this.index = index;
        this.len = len;
        this.time = time;
    }

    public File(String path) {
        this.path = path;
        this.name = new java.io.File(path).getName();
    }

    /**
     * Takes the size and time from the file on disk.
     */
    public File(java.io.File file, boolean isFile) {
        this(file.getAbsolutePath());
        this.isFile = isFile;
        this.len = file.length();
        this.time = file.lastModified();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getAbsolutePath() {
        return new java.io.File(path).getAbsolutePath();
    }

    public long length() {
        return len;
    }

    /**
     * The extension of the name without the dot, "" when there is none.
     */
    public String getSuffix() {
        String text = name != null ? name : path;
        int dot = text == null ? -1 : text.lastIndexOf('.');
        return dot < 0 ? "" : text.substring(dot + 1);
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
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

    public long getMessageAttachmentId() {
        return messageAttachmentId;
    }

    public void setMessageAttachmentId(long messageAttachmentId) {
        this.messageAttachmentId = messageAttachmentId;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public boolean isSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(boolean sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public boolean isCollected() {
        return collected;
    }
}
