package im.xinda.youdu.item;

/**
 * The banner of the workspace screen, as the screen shows it (a StatusItem): its picture file is
 * the title, its text the subtitle and its kind the state (3 hides the banner). updated is false
 * when it came from the local store.
 */
public class WorkPanelItem extends StatusItem {
    private boolean updated = true;

    public void setText(String text) {
        setSubtitle(text);
    }

    public void setFileId(String fileId) {
        setTitle(fileId);
    }

    public void setType(int type) {
        setState(type);
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
