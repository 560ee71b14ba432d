/*
 * Resolves app logo and banner URIs to local files and starts their downloads, acting as the
 * ImageSource that ImageDisplayLoader queries. getLoadInfo picks a lookup by mode and tryLoad
 * starts the matching download; both give up (null or false) for modes outside 0 to 3. It treats
 * every path as current, never skips and supplies no placeholder.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.drawable.Drawable;
import android.util.Pair;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.loader.ResourceDownloader;

public class AppIconSource implements ImageSource {

    @Override
    public Pair<String, Boolean> getLoadInfo(String uri, int mode) {
        // The second Pair element is always false here, so the loader reaches tryLoad only when
        // decoding the returned path yields nothing.
        if (mode == 0 || mode == 1) {
            String logoPath = AppRuntime.instance.getModelManager().getAttachmentModel().getCachedPath(uri, false, false);
            return new Pair<>(logoPath, false);
        } else if (mode == 2 || mode == 3) {
            String logoId = uri;
            // In mode 2 the uri is an app id mapped to its logo id; a missing app or empty logo id
            // passes null to resolveFileName. Mode 3 uses the uri itself as the id.
            if (mode == 2) {
                AppInfo appInfo = AppRuntime.instance.getModelManager().getFileModel().getApp(uri, false);
                if (appInfo == null || StringUtils.isEmpty(appInfo.getLogoId()))
                    logoId = null;
                else
                    logoId = appInfo.getLogoId();
            }
            return new Pair<>(AppRuntime.instance.getModelManager().getFileDataModel().resolveFileName(logoId, false), false);
        }
        return null;
    }

    @Override
    public boolean tryLoad(String uri, int mode) {
        if (mode == 0 || mode == 1) {
            AppRuntime.instance.getModelManager().getAttachmentModel().downloadImage(uri, false, true);
            return true;
        } else if (mode == 2) {
            ResourceDownloader.downloadAppIcon(uri);
            return true;
        } else if (mode == 3) {
            ResourceDownloader.downloadBanner(uri);
            return true;

        }
        return false;
    }

    @Override
    public boolean isCurrent(String path) {
        return true;
    }

    @Override
    public boolean shouldSkip(String uri) {
        return false;
    }

    @Override
    public Drawable getPlaceholder(int resourceType) {
        return null;
    }
}
