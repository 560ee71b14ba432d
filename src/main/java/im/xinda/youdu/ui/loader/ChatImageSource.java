/*
 * Serves the images of a chat photo preview to ImageDisplayLoader, matching each uri against the
 * file ids of a list the caller sets. getLoadInfo and tryLoad only act on uris found in that list;
 * when ChatPhotoPreviewActivity.isChat is false the local path is returned as is and no download
 * is started. isCurrent makes the loader drop results for every image but the one at currentIndex.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.drawable.Drawable;
import android.util.Pair;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.loader.ResourceDownloader;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;

import java.util.List;

public class ChatImageSource implements ImageSource {
    private List<ChatImageInfo> images;
    /**
     * Set with no bounds check; isCurrent treats an index at or past the list size as no match.
     */
    private int currentIndex;

    @Override
    public boolean shouldSkip(String uri) {
        return false;
    }

    @Override
    public Drawable getPlaceholder(int resourceType) {
        return null;
    }

    public void setImages(final List<ChatImageInfo> images) {
        synchronized (this) {
            this.images = images;
        }
    }

    public List<ChatImageInfo> getImages() {
        return images;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public boolean isCurrent(String path) {
        // Only the image at currentIndex counts, so decoded results for its neighbours fail the
        // loader's validity check and are discarded.
        return images != null && currentIndex < images.size() && images.get(currentIndex).getImageInfo().getFileId().equals(path);
    }

    @Override
    public Pair<String, Boolean> getLoadInfo(String uri, int mode) { //返回path和isPerform
        int index = indexOf(uri);
        if (index == -1)
            return null;

        UIImageInfo image = images.get(index).getImageInfo();
        // Thumbnail images always resolve at mode 2, whatever mode was asked for.
        if (image.isThumbnail())
            mode = 2;
        if (!ChatPhotoPreviewActivity.isChat)
            return new Pair<>(image.getLocalPath(), false);

        Pair<String, Integer> info = AppSessionManager.getUserSession().getFileDataModel().resolveFilePath(uri, mode, false);
        // A download is wanted when the resolved level is below the requested mode, or when the
        // server reports the file missing. Example: mode 2 resolved at level 1 gives true.
        boolean isPerform = info.second < mode || "FILE_NOT_IN_SERVER".equals(info.first);
        return new Pair<>(info.first, isPerform);
    }

    @Override
    public boolean tryLoad(String uri, int mode) {
        int index = indexOf(uri);
        if (index == -1)
            return false;

        UIImageInfo image = images.get(index).getImageInfo();
        if (!ChatPhotoPreviewActivity.isChat)
            return false;

        // Thumbnails download at level 2, matching the mode forced in getLoadInfo.
        if(image.isThumbnail()){
            ResourceDownloader.downloadImage(uri, 2);
        }else{
            ResourceDownloader.downloadImage(uri, mode);
        }
        return true;
    }

    /**
     * Linear scan by file id returning the first match, or -1 when the list is unset or has no
     * match; uri must not be null.
     */
    public int indexOf(String uri) {
        if (images == null)
            return -1;
        for (int i = 0; i < images.size(); i++) {
            if (uri.equals(images.get(i).getImageInfo().getFileId())) {
                return i;
            }
        }
        return -1;
    }
}
