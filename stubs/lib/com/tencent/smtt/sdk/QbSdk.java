/*
 * Stand-in for Tencent TBS (X5) QbSdk (the served TBS SDK tries to download its browser core from
 * the vendor's servers at start-up, which this host neither allows nor needs). The X5 core is a
 * browser engine that is not here: initialisation reports that the system WebView is used, no
 * file type can be opened by the X5 reader, and opening one answers that another app must be used.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

import java.util.HashMap;

public class QbSdk {

    /** openFileReader's answer when the X5 reader can't show the file. */
    public static final int OPEN_FILE_UNSUPPORTED = 3;

    public interface PreInitCallback {
        void onCoreInitFinished();

        /** @param isX5 whether the X5 core serves the web views; false means the system WebView */
        void onViewInitFinished(boolean isX5);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        preInit(context, callback);
    }

    public static void preInit(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    public static boolean isTbsCoreInited() {
        return false;
    }

    public static boolean isSuportOpenFile(String fileExtension, int mode) {
        return false;
    }

    public static int openFileReader(Context context, String filePath, HashMap<String, String> params,
                                     ValueCallback<String> callback) {
        return OPEN_FILE_UNSUPPORTED;
    }
}
