package im.xinda.youdu.datastructure.retry;

/**
 * What a retry queue needs to know of an item: its key and when it was created.
 */
public interface RetryInfo {
	String getKey();

	long getTime();
}
