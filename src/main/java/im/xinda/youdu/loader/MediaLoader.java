/*
 * Queries the Android MediaStore for gallery pictures and videos and gathers them into ImageList
 * collections. getMediaList rebuilds the shared imageList field from scratch with pictures and,
 * when includeVideos is set, MP4 videos, then sorts it. getGroupedImages reads that same field,
 * running a picture scan first only if none has run, and splits it into per-folder groups.
 * loadAsync runs getMediaList on the global executor and hands the field to the callback on the
 * main executor, while the find methods separately look up the newest item modified after a
 * timestamp.
 */
package im.xinda.youdu.loader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.Image;
import im.xinda.youdu.utils.ImageList;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaLoader {
    private static final String[] imageProjection = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_ADDED
    };
    private static final String[] videoProjection = new String[]{
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE};
    /**
     * Static, so every constructor resets it to 20 for all instances; checks divide bytes by 1024
     * with integer division, so 20479 bytes gives 19 and is dropped while 20480 gives 20 and is
     * kept.
     */
    private static int minSizeKb;// 20kb以下的图数据量过少不显示
    private Context context;
    private ImageList imageList;
    /**
     * Set to true only at the end of loadPictures; getGroupedImages uses it to skip a second
     * picture scan.
     */
    private boolean scanned;
    private boolean includeVideos;


    public MediaLoader(Context context) {
        this.context = context;
        scanned = false;
        imageList = new ImageList();
        imageList.setName(ResourceUtils.getString(AppResources.StringRes.all_pictures));
        minSizeKb = 20;
    }

    public void setIncludeVideos(boolean includeVideos) {
        this.includeVideos = includeVideos;
        imageList.setName(ResourceUtils.getString(includeVideos ? AppResources.StringRes.pictures_and_videos : AppResources.StringRes.all_pictures));
    }

    /**
     * 获取图库中的最新图片与视频.
     *
     * @param since 起始时间
     */
    public Image getLatestMedia(long since) {
        // The filter in both lookups is on modification time, but the time compared below comes
        // from the DATE_ADDED column.
        Image image1 = findLatestPicture(since);
        Image image2 = findLatestVideo(since);
        if (image1 == null) {
            return image2;
        }
        if (image2 == null) {
            return image1;
        }
        // Strict comparison, so when both times are equal the video is returned.
        if (image1.time > image2.time) {
            return image1;
        } else {
            return image2;
        }
    }

    public Image findLatestPicture(long since) {
        // Rows come newest-modified first, so only the first row is read; column indices follow
        // imageProjection order: path, id, bucket name, size, date added.
        Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageProjection,
                MediaStore.Images.Media.DATE_MODIFIED + ">" + since,
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (null == cursor) {
            return null;
        }
        Image image = null;
        if (cursor.moveToNext()) {
            String path = cursor.getString(0);
            long id = cursor.getLong(1);
            String dir = cursor.getString(2);
            int size = cursor.getInt(3);
            long time = cursor.getLong(4);
            image = new Image(id, path, size, time, dir);
        }
        cursor.close();
        return image;
    }

    public Image findLatestVideo(long since) {
        // videoProjection puts size before bucket name, so indices 2 and 3 are swapped compared
        // with the picture queries.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection,
                MediaStore.Video.Media.DATE_MODIFIED + "> " + since,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");

        if (null == cursor) {
            return null;
        }

        Image image = null;
        // Rows are skipped until the first path ending in .mp4, which is the newest such video.
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            long id = cursor.getLong(1);
            int size = cursor.getInt(2);
            String name = cursor.getString(3);
            long time = cursor.getLong(4);
            if (path.endsWith(".mp4")) {
                image = new Image(id, path, size, time, name);
                break;
            }
        }
        cursor.close();

        return image;
    }

    public void loadVideos() {
        Cursor c = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection,
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");

        if (null == c) {
            return;
        }

        // Rows are walked by count from the first row, with moveToNext at the end of each pass.
        int count = c.getCount();
        c.moveToFirst();

        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();

        for (int i = 0; i < count; i++) {
            String path = c.getString(0);
            long id = c.getInt(1);
            int size = c.getInt(2);
            String name = c.getString(3);
            long time = c.getLong(4);
            String mineType = c.getString(5);

            // A video is kept only if it has a path, MIME type video/mp4, an .mp4 suffix, lies
            // under the external storage root, and its recorded size reaches minSizeKb.
            if (path != null && "video/mp4".equals(mineType) && path.endsWith(".mp4") && path.startsWith(sdcard) && (size / 1024 >= minSizeKb)) {
                imageList.add(new Image(id, path, size, time, name));
            }
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Returns true once the image has been inserted into the MediaStore and a media-scan broadcast
     * for the original file has been sent; any exception is logged and yields false.
     */
    public boolean saveImageToGallery(String path) {
        try {
            String fileName = FileUtils.getFileName(path);
            MediaStore.Images.Media.insertImage(context.getContentResolver(), path, fileName, LanguageUtil.getAppName());
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(path));
            scanIntent.setData(uri);
            context.sendBroadcast(scanIntent);
            return true;
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
        return false;
    }

    private void loadPictures() {
        Cursor c = MediaStore.Images.Media.query(context.getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageProjection,
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (null == c) {
            return;
        }

        while (c.moveToNext()) {
            String path = c.getString(0);

            if (path == null) {
                continue;
            }

            long id = c.getLong(1);
            String name = c.getString(2);
            int size = c.getInt(3);
            long time = c.getLong(4);
            // Both the size recorded in the MediaStore and the file's actual length on disk must
            // reach the threshold; a file that no longer exists has length 0 and is left out.
            if ((size / 1024 >= minSizeKb) && (new File(path).length() / 1024 >= minSizeKb)) {
                imageList.add(new Image(id, path, size, time, name));
            }
        }
        c.close();
        scanned = true;
    }

    public ImageList getMediaList() {
        // A fresh list each call, so repeated calls do not pile up duplicates from earlier scans.
        imageList = new ImageList();
        imageList.setName(ResourceUtils.getString(includeVideos ? AppResources.StringRes.pictures_and_videos : AppResources.StringRes.all_pictures));
        loadPictures();
        if (includeVideos) {
            loadVideos();
            // Sorting is needed only after videos are appended; pictures alone keep the query's
            // newest-modified-first order.
            imageList.sort();
        }
        return imageList;
    }

    public Map<String, ImageList> getGroupedImages() {
        if (!scanned) {
            loadPictures();
        }
        Map<String, ImageList> groupedMediaLists = new HashMap<>();
        // The whole list is stored under the same label getMediaList gives it, alongside the
        // folder groups built below.
        groupedMediaLists.put(ResourceUtils.getString(includeVideos ? AppResources.StringRes.pictures_and_videos : AppResources.StringRes.all_pictures), imageList);
        for (int i = 0; i < imageList.size(); i++) {
            String groupName = imageList.get(i).dir;
            // MP4 items go into one shared video group whatever folder they sit in.
            if (imageList.get(i).path.endsWith(".mp4")) {
                groupName = ResourceUtils.getString(AppResources.StringRes.all_video); // group all videos together
            }

            // The first item seen for a folder creates a list named after it; later items from
            // that folder are appended to it.
            if (groupedMediaLists.containsKey(groupName)) {
                groupedMediaLists.get(groupName).add(imageList.get(i));
            } else {
                ImageList list = new ImageList();
                list.setName(groupName);
                list.add(imageList.get(i));
                groupedMediaLists.put(groupName, list);
            }
        }
        return groupedMediaLists;
    }

    public void loadAsync(final Callback<ImageList> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The callback later receives the imageList field, which this call has just
                // replaced with the freshly loaded list.
                getMediaList();
                if (callback != null) {
                    // The result is posted to the main executor so the callback runs there instead
                    // of on the background thread.
                    TaskExecutors.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(imageList);
                        }
                    });
                }
            }
        });
    }
}
