package im.xinda.youdu.utils;

/**
 * A user whose signature can be requested.
 */
public interface Signable {
    long getGid();
}
