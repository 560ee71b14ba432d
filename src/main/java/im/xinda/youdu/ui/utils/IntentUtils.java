package im.xinda.youdu.ui.utils;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import im.xinda.youdu.utils.File;

/**
 * Result intents of the picker screens.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * The gallery's result: the selected paths ("list"), the image shown last ("index") and
     * whether the user pressed send ("send").
     */
    public static Intent buildResultIntent(ArrayList<String> selectedPaths, int currentIndex, boolean send) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", selectedPaths == null ? new ArrayList<>() : selectedPaths);
        intent.putExtra("index", currentIndex);
        intent.putExtra("send", send);
        return intent;
    }

    /**
     * The file picker's result: "pathSize" and "path0", "path1", ..., local paths first, then the
     * paths of the chosen message files.
     */
    public static Intent createResultIntent(List<String> selectedPaths, List<File> selectedFiles) {
        Intent intent = new Intent();
        int count = 0;
        if (selectedPaths != null) {
            for (String path : selectedPaths) {
                intent.putExtra("path" + count++, path);
            }
        }
        if (selectedFiles != null) {
            for (File file : selectedFiles) {
                intent.putExtra("path" + count++, file.getPath());
            }
        }
        intent.putExtra("pathSize", count);
        return intent;
    }
}
