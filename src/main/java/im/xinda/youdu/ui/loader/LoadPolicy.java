/*
 * Fixed answers whatever the source or path: allowLoad always returns true, while allowLoadForType
 * and deferLoad always return false.
 */
package im.xinda.youdu.ui.loader;

public abstract class LoadPolicy {
    public static boolean allowLoad(ImageSource source, String path) {
        return true;
    }

    public static boolean allowLoadForType(ImageSource source, String path, int resourceType) {
        return false;
    }

    public static boolean deferLoad(ImageSource source, String path) {
        return false;
    }
}
