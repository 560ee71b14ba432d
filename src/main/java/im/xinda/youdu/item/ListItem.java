package im.xinda.youdu.item;

/**
 * An option of a popup menu: its icon (0 for none) and title.
 */
public class ListItem {
    public final int iconRes;
    public final String title;

    public ListItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }
}
