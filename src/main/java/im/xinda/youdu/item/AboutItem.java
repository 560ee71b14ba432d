package im.xinda.youdu.item;

/**
 * A row of a simple menu list: icon, title, whether it can be chosen and its badges.
 */
public class AboutItem {
    public int iconRes;
    public String title;
    public boolean enabled;
    public boolean unread;
    public boolean unreadSecond;

    public AboutItem(int iconRes, String title, boolean enabled) {
        this.iconRes = iconRes;
        this.title = title;
        this.enabled = enabled;
    }
}
