/*
 * Holds an announcement's title, text, author and time in final fields. The constructor sets all
 * four, and the getters only read them back, so an instance never changes once built.
 */
package im.xinda.youdu.item;

/**
 * A group session's announcement: its text, who wrote it (gid) and when.
 */
public class Announcement {
    private final String title;
    private final String content;
    private final long author;
    private final long time;

    public Announcement(String title, String content, long author, long time) {
        this.title = title;
        this.content = content;
        this.author = author;
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getAuthor() {
        return author;
    }

    public long getTime() {
        return time;
    }
}
