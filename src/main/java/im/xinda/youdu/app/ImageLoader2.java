package im.xinda.youdu.app;

/**
 * The UI's loader hooks: the sync that stops when the push channel is set up, and the download
 * of an upgrade package.
 */
public interface ImageLoader2 {
    void onSyncStop();

    void onDownloadUpdate(String path, String ver);
}
