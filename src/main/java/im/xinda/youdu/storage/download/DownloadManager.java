package im.xinda.youdu.storage.download;

import im.xinda.youdu.utils.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain HTTP(S) download of a URL into a file, on the calling thread.
 */
public class DownloadManager {
    private static OkHttpClient client;

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Writes url to dir/name (through a ".part" file, so a failed download leaves no partial
     * file). progressCallback gets the percentage when the size is known; callback gets whether
     * the file was written. headers and both callbacks may be null.
     */
    public static void download(String url, String dir, String name, Callback<Boolean> callback,
                                Callback<Integer> progressCallback, Headers headers) {
        boolean success = false;
        File target = new File(dir, name);
        File part = new File(dir, name + ".part");
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                builder.headers(headers);
            }
            try (Response response = getClient().newCall(builder.build()).execute()) {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    long total = body.contentLength();
                    long done = 0;
                    int lastPercent = -1;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0 && progressCallback != null) {
                                int percent = (int) (done * 100 / total);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    progressCallback.onResult(percent);
                                }
                            }
                        }
                    }
                    target.delete();
                    success = part.renameTo(target);
                }
            }
        } catch (Exception e) {
            success = false;
        } finally {
            part.delete();
        }
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
