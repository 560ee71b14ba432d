package im.xinda.youdu.utils;

import im.xinda.youdu.model.MessageHelper;

/**
 * A picture or video of the device's media store. time is in seconds, as the store keeps it.
 */
public class Image {
    public final long id;
    public final String path;
    public final int size;
    public final long time;
    public final String dir;
    /**
     * 1 for a video (mp4), 0 for a picture.
     */
    public final int type;

    public Image(long id, String path, int size, long time, String dir) {
        this.id = id;
        this.path = path;
        this.size = size;
        this.time = time;
        this.dir = dir;
        this.type = path != null && path.endsWith(".mp4") ? 1 : 0;
    }

    /**
     * A row without a picture titles the group of images after it.
     */
    public boolean isSectionHeader() {
        return path == null;
    }

    public int getTimeType() {
        return MessageHelper.getTimeType(time * 1000L);
    }
}
