package im.xinda.youdu.model;

/**
 * Result handler of a CipherHttpClient / YDRedirectHttp request. The request helpers call exactly
 * one of the two methods and return what it returns.
 */
public interface DownloadCallback<T> {

    T onSuccess(YDHttpResponse response);

    T onFailure(YDHttpResponse response);
}
