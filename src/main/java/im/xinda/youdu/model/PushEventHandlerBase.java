package im.xinda.youdu.model;

/**
 * Keeps which users are online, as push events report them.
 */
public abstract class PushEventHandlerBase {
    public abstract boolean isUserOnline(long uid);

    public abstract void setUserOnline(long uid);

    public abstract void setUserOffline(long uid);
}
