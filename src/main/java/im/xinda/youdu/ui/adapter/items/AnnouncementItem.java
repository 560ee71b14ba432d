/*
 * Holds an announcement's title and content as a row item, typed Announcement at construction;
 * create fills the row label from the string resource, and the setters let the same item be
 * updated in place.
 */
package im.xinda.youdu.ui.adapter.items;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.adapter.base.Item;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * The group announcement row: its label, then the announcement content and title.
 */
public class AnnouncementItem extends Item {
    private String title;
    private String content;

    public AnnouncementItem(String label, String title, String content) {
        super(label, true, true);
        this.title = title;
        this.content = content;
        setType(Type.Announcement);
    }

    /**
     * Callers pass only title and content; the label is the localised group-announcement string.
     */
    public static AnnouncementItem create(String title, String content) {
        return new AnnouncementItem(ResourceUtils.getString(R.string.group_announcement), title, content);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
