package im.xinda.youdu.item;

/**
 * One text part of a message, with the ranges its link segments cover.
 */
public class MessagePart {
    private String text = "";
    private final SelfDefineInfo links = new SelfDefineInfo();

    public SelfDefineInfo getLinks() {
        return links;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
