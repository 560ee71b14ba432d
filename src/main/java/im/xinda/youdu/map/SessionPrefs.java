/*
 * Stores one boolean under "session" in the private "share_session" SharedPreferences; apply
 * updates memory at once and writes to disk asynchronously.
 */
package im.xinda.youdu.map;

import android.content.Context;
import android.content.SharedPreferences;

import im.xinda.youdu.app.AppRuntime;

public class SessionPrefs {

    public static void setSession(boolean session) {
        SharedPreferences pref = AppRuntime.instance.getContext().getSharedPreferences("share_session", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean("session", session);
        prefEditor.apply();
    }

}
