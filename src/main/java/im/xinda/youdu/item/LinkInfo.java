/*
 * Holds a link message's title, summary and URL in mutable fields with plain getters and setters.
 * No field has a default, so each reads null until it is set.
 */
package im.xinda.youdu.item;

/**
 * A shared link message.
 */
public class LinkInfo {
    private String title;
    private String summary;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * The link's URL.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
