package im.xinda.youdu.utils;

/**
 * The result of an asynchronous call, handed back to its caller.
 */
public interface Callback<T> {
	void onResult(T result);
}
