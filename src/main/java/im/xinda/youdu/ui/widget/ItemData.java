/*
 * Holds one item's code, title resource, text and enabled flag; the four-argument constructor sets
 * them and they are only read afterwards, while the empty constructor leaves zero, null and false.
 */
package im.xinda.youdu.ui.widget;

public class ItemData {

    private int code;
    private int titleRes;
    private String text;
    private boolean enabled;

    public ItemData(int code, int titleRes, String text, boolean enabled) {
        this.code = code;
        this.titleRes = titleRes;
        this.text = text;
        this.enabled = enabled;
    }

    public ItemData() {
    }

    public int getCode() {
        return code;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
