package im.xinda.youdu.app;

import android.app.Activity;

import im.xinda.youdu.item.WipeInfo;

import java.util.ArrayList;

/**
 * The navigation bridge: the models ask the UI to open a screen or show a message through it.
 */
public interface AppEventListener {
    /**
     * wipeInfo is null when a wipe that was already in progress is resumed.
     */
    void onWipeData(ArrayList<WipeInfo> wipeInfo);

    void onEnterPassword();

    void onLogoutDialog(Activity activity, String tips);

    void onError(int code, String str, String tips);

    void onCreatePassword();

    void onClearCaches();

    void onHint(String message);

    /**
     * key is the avatar key (a gid or a session key) whose cached bitmap is out of date.
     */
    void onRemoveBitmap(String key);
}
