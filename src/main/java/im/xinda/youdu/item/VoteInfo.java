/*
 * Plain holder for a vote message's title and deadline, filled through setters; nothing here
 * checks or converts either value.
 */
package im.xinda.youdu.item;

/**
 * A vote message: its title and deadline (seconds).
 */
public class VoteInfo {
    private String title;
    private long deadline;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }
}
