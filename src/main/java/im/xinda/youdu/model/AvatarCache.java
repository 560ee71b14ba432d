/*
 * Abstract contract for avatar storage: loading an account's bitmap in large or small form,
 * clearing and querying cached files, queuing downloads and caching a decoded bitmap. Subclasses
 * supply all the behavior.
 */
package im.xinda.youdu.model;

import android.graphics.Bitmap;

import im.xinda.youdu.datastructure.tables.AvatarInfo;
import im.xinda.youdu.utils.Callback;

public abstract class AvatarCache {

    public abstract Bitmap loadBitmap(String account, boolean large);


    public abstract void clearCache(Callback<Boolean> callback);


    public abstract AvatarInfo getCachedFile(String account);


    public abstract void downloadImage(String account, boolean inPriority, boolean isGroup);

    public abstract String getCachedPath(String userid, boolean isCircle, boolean large);

    public abstract void cacheBitmap(Bitmap avatar);
}
