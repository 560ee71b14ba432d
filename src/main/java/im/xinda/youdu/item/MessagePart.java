package im.xinda.youdu.item;

/**
 * One text part of a message.
 */
public class MessagePart {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
