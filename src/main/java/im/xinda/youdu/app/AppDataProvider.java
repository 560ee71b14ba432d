package im.xinda.youdu.app;

import android.graphics.Bitmap;

import im.xinda.youdu.item.AppSetting;
import im.xinda.youdu.item.UserNameInfo;

/**
 * Settings that the build brings: the default server and the push channels' credentials
 * (primary Xiaomi, secondary Huawei, fallback Meizu).
 */
public interface AppDataProvider {
    Bitmap getIcon();

    UserNameInfo getDetail();

    AppSetting getPrimaryCredentials();

    AppSetting getSecondaryCredentials();

    AppSetting getFallbackCredentials();

    boolean isReady();

    boolean isActive();
}
