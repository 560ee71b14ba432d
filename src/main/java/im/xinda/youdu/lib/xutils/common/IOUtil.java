package im.xinda.youdu.lib.xutils.common;

import java.io.Closeable;

public class IOUtil {

    /**
     * Closes the resource, ignoring null and any exception from close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
