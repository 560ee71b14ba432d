/*
 * Holds clearTarget, whose body does nothing with the target.
 */
package im.xinda.youdu.ui.loader;

public abstract class ImageTargetUtils {
    public static void clearTarget(ImageTarget target) {
    }
}
