package im.xinda.youdu.utils;

import im.xinda.youdu.model.MessageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of the open screens, oldest first. Screens push their tag when created and remove it
 * when destroyed.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    private final List<String> tags = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void push(String tag) {
        tags.add(tag);
    }

    /**
     * Removes the newest entry of the tag.
     */
    public synchronized void remove(String tag) {
        int index = tags.lastIndexOf(tag);
        if (index >= 0) {
            tags.remove(index);
        }
    }

    public synchronized boolean hasActivity(Class<?> activityClass) {
        return tags.contains(MessageHelper.getSimpleClassName(activityClass));
    }
}
