package im.xinda.youdu.model;

/**
 * The hot contacts list: the load posts its result as a notification.
 */
public abstract class BaseHotListModel {
    public abstract void loadHotList();
}
