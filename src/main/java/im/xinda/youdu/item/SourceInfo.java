/*
 * Holds a chat tip's text, tip type, status and links in mutable fields. Nothing here interprets
 * the type or status codes.
 */
package im.xinda.youdu.item;

/**
 * A system tip in a chat: its text, kind (0 time, 3 recall, …), status and optional links.
 */
public class SourceInfo {
    private String text;
    private int tipType;
    private int status;
    /**
     * Null until set. Nothing here creates an empty SelfDefineInfo in its place, so a tip may have
     * no links object at all.
     */
    private SelfDefineInfo selfDefineInfo;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTipType() {
        return tipType;
    }

    public void setTipType(int tipType) {
        this.tipType = tipType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public SelfDefineInfo getSelfDefineInfo() {
        return selfDefineInfo;
    }

    public void setSelfDefineInfo(SelfDefineInfo selfDefineInfo) {
        this.selfDefineInfo = selfDefineInfo;
    }
}
