/*
 * Persists the soft keyboard height and an input-method-changed flag in the private "Keyboard"
 * SharedPreferences. Writes are posted to the global executor while reads run synchronously, so a
 * read made right after a save may still return the old value.
 */
package im.xinda.youdu.map;

import android.content.Context;
import android.content.SharedPreferences;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.utils.AppUtils;

public class KeyboardPrefs {

    public static void saveKeyboardHeight(final int height) {
        // Accepts only heights strictly between 0 and half the screen height; e.g. on a 1920 px
        // screen, 1 to 959 are stored and any other value is dropped without notice.
        if (height <= 0 ||
                height >= AppUtils.getScreenHeight(AppRuntime.instance.getContext()) / 2) {
            return;
        }
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SharedPreferences pref = AppRuntime.instance.getContext().getSharedPreferences("Keyboard", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("height", height);
                editor.apply();
            }
        });
    }

    public static int getKeyboardHeight() {
        SharedPreferences pref = AppRuntime.instance.getContext().getSharedPreferences("Keyboard", Context.MODE_PRIVATE);
        // Returns 0 until a valid height has been saved.
        return pref.getInt("height", 0);
    }

    public static void saveInputMethodChanged(final boolean changed) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SharedPreferences pref = AppRuntime.instance.getContext().getSharedPreferences("Keyboard", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("inputMethodChanged", changed);
                editor.apply();
            }
        });
    }

    public static boolean isInputMethodChanged() {
        SharedPreferences pref = AppRuntime.instance.getContext().getSharedPreferences("Keyboard", Context.MODE_PRIVATE);
        // Defaults to true when no flag has ever been saved.
        return pref.getBoolean("inputMethodChanged", true);
    }

}
