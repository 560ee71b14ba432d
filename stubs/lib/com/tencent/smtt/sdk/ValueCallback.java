/*
 * Stand-in for Tencent TBS (X5) ValueCallback (the served TBS SDK tries to download its browser
 * core from the vendor's servers at start-up, which this host neither allows nor needs).
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
    @Override
    void onReceiveValue(T value);
}
