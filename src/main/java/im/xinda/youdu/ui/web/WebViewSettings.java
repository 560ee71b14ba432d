/*
 * Applies one fixed WebView configuration to the given settings. It turns on JavaScript, pinch
 * zoom without on-screen controls, a wide viewport with overview fit, DOM storage, an app cache,
 * popup windows and geolocation. It blocks cross-origin access from file URLs, and tags the user
 * agent with the app version.
 */
package im.xinda.youdu.ui.web;

import android.content.Context;
import android.webkit.WebSettings;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.utils.AppPackageInfo;

public class WebViewSettings {
    public static void configure(Context context, WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Appends to the platform default instead of replacing it, so pages see the normal agent
        // plus a " Youdu/<version>" suffix.
        settings.setUserAgentString(settings.getUserAgentString() + " Youdu/" + AppPackageInfo.getVersionName(context));
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");

        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // The cache directory comes from the process-wide runtime context, not from the context
        // passed in.
        settings.setAppCachePath(AppRuntime.instance.getContext().getCacheDir().getAbsolutePath());

        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
    }
}
