/*
 * Holds a title, subtitle, integer state and flag for one status row. State and flag are
 * write-only here, and state is read back only through hasValidState.
 */
package im.xinda.youdu.item;

@SuppressWarnings("unused")
public class StatusItem {
    private String title;
    private String subtitle;
    private int state;
    private boolean flag;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The default state 0 counts as valid; only 3 returns false.
     */
    public boolean hasValidState() {
        return state != 3;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setState(int state) {
        this.state = state;
    }
}
