package im.xinda.youdu.ui.adapter.items;

import im.xinda.youdu.ui.adapter.base.Item;

/**
 * A row with a label and the avatar of a user.
 */
public class ListHeadItem extends Item {
    private final long userId;

    public ListHeadItem(String label, long userId) {
        super(label, true, true);
        this.userId = userId;
        setType(Type.Head);
    }

    public long getUserId() {
        return userId;
    }
}
