package im.xinda.youdu.item;

/**
 * An enterprise app's badge: how many items wait and the tip to show. Kept as JSON.
 */
public class AppNotice {
    private String appId;
    private int count;
    private String tip;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
