package im.xinda.youdu.model;

/**
 * The request result handler under the name the redirect helpers use; see DownloadCallback.
 */
public interface ResponseCallback<T> extends DownloadCallback<T> {
}
