package im.xinda.youdu.item;

/**
 * The banner of the workspace screen: its text, picture file and kind. updated is false when it
 * came from the local store.
 */
public class WorkPanelItem {
    private String text;
    private String fileId;
    private int type;
    private boolean updated = true;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
