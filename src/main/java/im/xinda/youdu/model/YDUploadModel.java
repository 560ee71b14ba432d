package im.xinda.youdu.model;

import android.util.Pair;

import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadOptions;

/**
 * Where files are uploaded: the server itself (YOUDU) or the Qiniu cloud, as the server tells.
 */
public abstract class YDUploadModel {
    public enum UPLOAD_API_TYPE {
        YOUDU,
        QINIU
    }

    public abstract UPLOAD_API_TYPE getUploadApiType();

    /**
     * The pair holds success and (file key, upload token).
     */
    public abstract Pair<Boolean, Pair<String, String>> getUploadToken(String fileId);

    public abstract boolean recordUpload(String fileId, long size, String name, String enKey);

    public abstract Pair<String, String> getDownloadUrl(String fileId);

    public abstract void uploadFile(String fileId, String localPath, String uploadToken, UpCompletionHandler handler, UploadOptions options);

    public abstract void moveToSessionSpace(String bucketId, String fileId, String fileName);
}
