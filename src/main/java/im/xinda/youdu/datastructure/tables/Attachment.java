/*
 * Maps one file record to t_attachment through the xutils annotations. Each @Column field becomes
 * the named column and fileId is the primary key, while thumbMode is @Transient and is never
 * stored. The state field keeps an AttachmentState as its int value. isDownloaded combines that
 * state with a check on disk of the stored path.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;

/**
 * A downloaded or uploaded file, keyed by its file id: a row of t_attachment in attachment.db.
 * path is where the (possibly encrypted) file lies on the device.
 */
@Table(name = "t_attachment")
public class Attachment {

    /**
     * Constants are stored through getValue, not ordinal; the two happen to agree here (0 to 3).
     * setState accepts any int, so a value outside 0 to 3 matches no constant.
     */
    public enum AttachmentState {
        READY(0),
        FAILED(1),
        NOT_EXIST_IN_SVR(2),
        PENDING(3);

        private final int value;

        AttachmentState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Id(column = "fileId")
    private String fileId;

    @Column(column = "filePath")
    private String path;

    @Column(column = "fileName")
    private String name;

    /**
     * The column name is spelled attachmenType, and the mapping follows the annotation rather than
     * the field name, so renaming the Java field leaves the stored column unchanged.
     */
    @Column(column = "attachmenType")
    private int contentType;

    /**
     * Starts as PENDING (3), so an object saved without setState does not count as downloaded.
     */
    @Column(column = "state")
    private int state = AttachmentState.PENDING.getValue();

    @Column(column = "fileState")
    private int fileState;

    @Column(column = "cipherType")
    private int cipherType;

    @Column(column = "quality")
    private int quality;

    @Column(column = "imageType")
    private int imageType;

    @Column(column = "size")
    private long size;

    /**
     * Excluded from the table, so the value set here is lost once the row is loaded again, and it
     * reads 0.
     */
    @Transient
    private int thumbMode;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setFileState(int fileState) {
        this.fileState = fileState;
    }

    public void setCipherType(int cipherType) {
        this.cipherType = cipherType;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setThumbMode(int thumbMode) {
        this.thumbMode = thumbMode;
    }

    /**
     * READY and the file is still on the device.
     */
    public boolean isDownloaded() {
        // The check short-circuits, so the file system is touched only when state is READY (0). A
        // READY row whose file was later deleted still returns false.
        return state == AttachmentState.READY.getValue() && FileUtils.fileExists(path);
    }
}
