/*
 * Abstract contract for caches that can be switched on or off, cleared and flushed.
 */
package im.xinda.youdu.cache;

public abstract class BaseCache {

    public abstract void setEnabled(boolean enabled);

    public abstract void clearData();

    public abstract void flush();
    
}
