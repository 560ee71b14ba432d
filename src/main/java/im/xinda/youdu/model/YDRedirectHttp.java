/*
 * Sends requests through RedirectHttp objects made by ApiManager and returns whatever the supplied
 * DownloadCallback returns. Both entry points build a YDHttpResponse first, which forces them onto
 * a worker thread. Setup problems are recorded with fail() and passed to onFailure without a
 * network call. Otherwise the blocking call is timed and parsed, and the result goes to onSuccess
 * or onFailure. sendRequest also reports each result and its duration to FileCache.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.cache.FileCache;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.lib.log.LogUtils;

public class YDRedirectHttp {

    public enum Type{
        Helper,
        Upgrade,
        Statis,
        Analytics
    }

    /**
     * Returns null when the chosen ApiManager factory returns null; callers treat that as
     * RedirectHttpIsNull.
     */
    private static RedirectHttp createRedirectHttp(Type type, String url ) {
        RedirectHttp redirectHttp = null;

        switch ( type) {
            case Helper:
                redirectHttp = ApiManager.getInstance().createHelperHttp(url);
                break;
            case Upgrade:
                redirectHttp = ApiManager.getInstance().createUpgradeHttp(url);
                break;
            case Statis:
                redirectHttp = ApiManager.getInstance().createStatisHttp(url);
                break;
            case Analytics:
                redirectHttp = ApiManager.getInstance().createStatisDataHttp(url);
                break;
            default:
        }
        return redirectHttp;
    }

    /**
     * Uploads to a full URL instead of a typed endpoint, and uses isValidResponse to choose the
     * callback.
     */
    public static<T> T uploadFile( String url, String field, String filePath, DownloadCallback<T> callback ) {

        if( LogUtils.isDebugBuild )
            LogUtils.debug("YDRedirectHttp- upload " + url );
        YDHttpResponse response = new YDHttpResponse( url );

        RedirectHttp redirectHttp = ApiManager.getInstance().createFullUrlHttp(url);

        if ( redirectHttp == null ){
            response.fail(YDHttpResponse.HttpError.RedirectHttpIsNull);
            return callback.onFailure( response );
        }
        // The file part is attached under the form field before posting; PostFile is then called
        // with an empty string.
        redirectHttp.AddMultiFilePart( field, filePath );

        if( LogUtils.isDebugBuild )
            LogUtils.debug("YDRedirectHttp- " + url + " path:" + filePath );
        // Only the blocking PostFile call is timed, and the duration is used only in the debug
        // log.
        long startRequestTime = System.currentTimeMillis();

        HttpResp httpResp = redirectHttp.PostFile( "" );

        long endRequestTime = System.currentTimeMillis();

        if( LogUtils.isDebugBuild )
            LogUtils.debug( "YDRedirectHttp- " + url + " spend time:" + (endRequestTime - startRequestTime ) + "ms");

        response.parseResponse( httpResp );

        if( response.isValidResponse() )
            return callback.onSuccess( response);
        else
            return callback.onFailure( response );
    }

    /**
     * Checks run in this order: a null callback throws, a missing RedirectHttp or a null request
     * go to onFailure, and only then is the request posted.
     */
    public static<T> T sendRequest(Type type, YDURL.EndpointUrl endpointUrl, String request,
                                   DownloadCallback<T> rootHttpCallback) {
        if(LogUtils.isDebugBuild)
            LogUtils.debug("YDRedirectHttp fetch " + endpointUrl.getUrl());
        YDHttpResponse ydHttpResponse = new YDHttpResponse(endpointUrl.getUrl());

        if(rootHttpCallback == null){
            ydHttpResponse.fail(YDHttpResponse.HttpError.CallbackIsNull);
            // With no callback there is nothing to return a result through, so the failure is
            // logged and an exception is thrown instead.
            throw new NullPointerException("YDHttpCallback is null");
        }

        RedirectHttp redirectHttp = createRedirectHttp( type, endpointUrl.getUrl());
        if ( redirectHttp == null ){
            ydHttpResponse.fail(YDHttpResponse.HttpError.RedirectHttpIsNull);
            T result = rootHttpCallback.onFailure( ydHttpResponse );
            return result;
        }

        if ( request == null ) {
            ydHttpResponse.fail(YDHttpResponse.HttpError.RequestIsNull);
            T result = rootHttpCallback.onFailure( ydHttpResponse );
            return result;
        }

        long startRequestTime = System.currentTimeMillis();
        HttpResp httpResp = redirectHttp.Post( request );
        long endRequestTime = System.currentTimeMillis();

        ydHttpResponse.parseResponse( httpResp );
        if( LogUtils.isDebugBuild )
            LogUtils.debug( "YDRedirectHttp(" + endpointUrl.getUrl() + ") spend time:" + (endRequestTime - startRequestTime ) + "ms");

        if ( ydHttpResponse.isSuccessful() ) {
            // The elapsed milliseconds are cast to int, and the true flag marks success in the
            // FileCache report.
            FileCache.getInstance().onResponse(request,ydHttpResponse,true,(int)(endRequestTime - startRequestTime));
            T result = rootHttpCallback.onSuccess( ydHttpResponse );
            return result;
        } else {
            // Logs the RedirectHttp's own request id, because sendRequest never calls setRequestId
            // on the response.
            LogUtils.error("http request failed with requestId : " + redirectHttp.RequestId());
            FileCache.getInstance().onResponse(request,ydHttpResponse, false, (int)(endRequestTime - startRequestTime));
            T result = rootHttpCallback.onFailure( ydHttpResponse );
            return result;
        }
    }

}
