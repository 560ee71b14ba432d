package im.xinda.youdu.ui.adapter.items;

import im.xinda.youdu.ui.adapter.base.Item;

/**
 * A row showing a user's avatar and name, with the connection state when online.
 */
public class ListLoginItem extends Item {
    private final long userId;
    private final boolean online;

    public ListLoginItem(String label, long userId, boolean online) {
        super(label, true, true);
        this.userId = userId;
        this.online = online;
        setType(Type.Login);
    }

    public long getUserId() {
        return userId;
    }

    public boolean isOnline() {
        return online;
    }
}
