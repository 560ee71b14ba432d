/*
 * Holds a card's title, description and status. The status is a boxed Integer that the setter
 * keeps from being null.
 */
package im.xinda.youdu.item;

/**
 * A leave-request or vote card: title, description (its deadline) and status (1 done).
 */
public class MapInfo2 {
    private String title;
    private String description;
    private Integer status = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        // A null status is stored as 0, so getStatus never returns null, and an unknown status
        // reads as not done.
        this.status = status == null ? 0 : status;
    }
}
