package im.xinda.youdu.app;

import android.app.Activity;
import android.app.Application;

import im.xinda.youdu.utils.Callback;

/**
 * What the application hands to AppRuntime.init: its name, the Application and the activity in
 * front.
 */
public interface AppBridge {
    String getAppKey();

    Application getApplication();

    Activity getCurrentActivity();

    /**
     * The callback receives the current activity as soon as there is one.
     */
    void addActivityCallback(Callback<Activity> callback);

    void removeActivityCallback(Callback<Activity> callback);
}
