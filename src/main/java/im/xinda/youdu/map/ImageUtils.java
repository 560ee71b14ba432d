/*
 * Loads, sizes, caches and writes Android bitmaps for chat images, avatars, previews, stickers,
 * chat backgrounds and video thumbnails. Most loaders hand a MapLocator to
 * loadScaledBitmapWithCache. That method first tries an encrypted cache file, then resolves the
 * source (decrypting it to a temp copy when needed), reads its bounds, asks the locator for a
 * target size, decodes with a sample size, applies EXIF rotation and scales. The sizing helpers
 * turn screen metrics into target dimensions, and the virtual screen area from getScreenSize caps
 * every sampled decode. Writing always goes to a plain temp file first, which is then encrypted
 * into the destination and deleted.
 */
package im.xinda.youdu.map;

import im.xinda.youdu.lib.xutils.common.IOUtil;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.utils.AesFileCrypto;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class ImageUtils
{
    public static Bitmap placeholderBitmap;

    /**
     * Uses quality 100 through the int overload, which in turn picks JPEG as the format.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, String name)
    {
        return saveBitmap(bitmap, path, name, 100);
    }

    /**
     * Keeps quality at 100 and lets the caller choose the format; for PNG, Bitmap.compress ignores
     * quality because the format is lossless.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, String name, Bitmap.CompressFormat format)
    {
        return saveBitmapWithQuality(bitmap, path, name, 100, format);
    }

    /**
     * Uses JPEG with the caller's quality, so any alpha in the bitmap is not kept in the written
     * file.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, String name, int quality)
    {
        return saveBitmapWithQuality(bitmap, path, name, quality, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Writes only while external storage reports MEDIA_MOUNTED; in any other state it returns
     * false without touching disk, even when path points to internal storage. True means the
     * stream opened and compress returned without throwing. A NullPointerException (for example a
     * null bitmap) or an IOException is logged and gives false.
     */
    public static boolean saveBitmapWithQuality(Bitmap bitmap, String path, String name, int quality, Bitmap.CompressFormat format)
    {
        File appdir;
        File filePath;
        FileOutputStream fos = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            appdir = new File(path);
            if (!appdir.exists())
            {
                // The mkdirs result is not checked; if the directory still cannot be made,
                // createNewFile or the stream constructor throws IOException, which leads to the
                // false result.
                appdir.mkdirs();
            }

            filePath = new File(path, name);
            try
            {
                if (!filePath.exists())
                {
                    filePath.createNewFile();
                }
                fos = new FileOutputStream(filePath);
                bitmap.compress(format, quality, fos);
                return true;
            }
            catch (NullPointerException ex)
            {
                LogUtils.logThrowable(ex);
            }
            catch (IOException ex)
            {
                LogUtils.logThrowable(ex);
            }
            finally
            {
                // Runs on the success path too, so the true result is returned only after the
                // stream is closed; a close failure is only logged and does not change that
                // result.
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException ex)
                    {
                        LogUtils.logThrowable(ex);
                    }
                }

            }

        }
        return false;
    }

    /**
     * Saves at quality 100 into temp/name, encrypts that plain file with AesFileCrypto into
     * dest/name under the same name, then removes the plain copy whether or not encryption worked.
     * The result is the encryption result, or false when the first save failed. isPng picks PNG so
     * alpha survives; otherwise the file is JPEG.
     */
    public static boolean saveAndCopyBitmap(Bitmap bitmap, String temp, String dest, String name, boolean isPng) {
        boolean suc = false;
        if (saveBitmap(bitmap, temp, name, isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG)) {
            FileUtils.ensureDirectory(dest);
            suc = AesFileCrypto.encryptFile(temp + "/" + name, dest + "/" + name);
        } else {
            suc = false;
        }
        // 清理残留的临时文件
        FileUtils.deleteAsync(temp + "/" + name);
        return suc;
    }

    /**
     * Like saveAndCopyBitmap but always JPEG and encrypted through CipherHttp against the user
     * directory. The plain temp file is removed only when needDel is set, so otherwise the caller
     * owns it.
     */
    public static boolean saveAndEncryptBitmap(Bitmap bitmap, String temp, String dest, String name, boolean needDel) {
        boolean suc = false;
        if (saveBitmap(bitmap, temp, name, Bitmap.CompressFormat.JPEG)) {
            FileUtils.ensureDirectory(dest);
            suc = CipherHttp.EncryptFile(temp + "/" + name,
                    dest + "/" + name,
                    FileUtils.getUserDir());
        } else {
            suc = false;
        }
        if (needDel)
            FileUtils.deleteAsync(temp + "/" + name);
        return suc;
    }

    /**
     * Directories also count as existing, because only File.exists is checked.
     */
    public static boolean fileExists(String path)
    {
        File file = new File(path);
        if (!file.exists())
        {
            return false;
        }
        return true;
    }

    /**
     * Returns null for a null path or one that does not exist on disk, so it also works as an
     * existence check for callers. Otherwise the last dot splits off the extension: "photo.v1.jpg"
     * gives "photo.v1" and "README" stays "README". Several loaders use this name as the cache
     * file key.
     */
    public static String getFileNameWithoutExtension(String path)
    {
        if (path == null || !fileExists(path))
        {
            return null;
        }
        File file = new File(path);
        String fileName = file.getName();
        int end = fileName.lastIndexOf(".");

        if (end != -1)
        {
            return fileName.substring(0, end);
        } else
        {
            return fileName;
        }
    }

    /**
     * Chooses the long side of the virtual screen used as the decode budget. Widths below 720 get
     * 720, widths from 720 to 1079 get 1600 when the heap limit is at least 128 MiB and 1080
     * otherwise, and widths of 1080 and up get 1600.
     */
    private static int pickMaxSideLength(int screenWidth)
    {
        if (screenWidth < 720)
        {
            return 720;
        }

        if (screenWidth < 1080)
        {
            int maxMem = (int) Runtime.getRuntime().maxMemory() / 1024 / 1024;
            if (maxMem >= 128)
            {
                return 1600;
            } else
            {
                return 1080;
            }
        }
        // 最大边长度按1600
        return 1600;
    }

    /**
     * Builds a virtual screen whose width is the chosen maximum side and whose height keeps the
     * real screen's aspect ratio. For a 1080x2340 screen this gives 1600x3466, an area of
     * 5,545,600 pixels, which exceedsScreen and loadPreviewBitmap use as the pixel budget.
     */
    private static Point getScreenSize()
    {
        Context context = AppRuntime.instance.getContext();
        int screenWidth = AppUtils.getScreenWidth(context);
        int screenHeight = AppUtils.getScreenHeight(context);

        int maxSideLength = pickMaxSideLength(screenWidth);

        int w;
        int h;

        w = maxSideLength;
        // Multiplying before dividing keeps integer precision: 1600*2340/1080 is 3466, while
        // 2340/1080 alone would truncate to 2.
        h = (int) (w * screenHeight / screenWidth);


        Point size = new Point(w, h);
        return size;
    }

    /**
     * Cache files are encrypted, so decodeFile decrypts the whole file before decoding. isPng
     * selects ARGB_8888 instead of RGB_565. A cache entry that exists but gives no bitmap or an
     * empty one is deleted so the next load rebuilds it.
     */
    public static Bitmap loadCachedBitmap(String cacheAddress, String imageName, boolean isPng) {
        if (FileUtils.fileExists(cacheAddress + "/" + imageName)) {
            Bitmap bitmap = decodeFile(cacheAddress + "/" + imageName, isPng);

            // 缓存的图片是否正确, 不正确就删除掉这个缓存
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                return bitmap;
            }
            FileUtils.deleteAsync(cacheAddress + "/" + imageName);
        }
        return null;
    }

    /**
     * Same as loadScaledBitmapWithCache with needsAlpha false, so PNG sources are flattened onto
     * white and cached as JPEG.
     */
    public static Bitmap loadScaledBitmap(String imagePath, MapLocator locator) throws OutOfMemoryError {
        return loadScaledBitmapWithCache(imagePath, false, locator);
    }

    /**
     * Main loading pipeline. The cache key is the source name without extension; the locator
     * supplies both the cache directory and the target size. Returns null when the source is
     * missing, has no valid size, or cannot be decoded. OutOfMemoryError from decoding or scaling
     * is not caught and reaches the caller.
     */
    public static Bitmap loadScaledBitmapWithCache(String imagePath,
                                                   boolean needsAlpha,
                                                   MapLocator locator) throws OutOfMemoryError {
        String imageName = getFileNameWithoutExtension(imagePath);
        if (imageName == null) {
            return null;
        }

        // A null address turns off reading and writing the cache, and also turns off removing the
        // decrypted temp copy further down.
        String cacheAddress = locator.getAddress();
        boolean canCache = cacheAddress != null;
        if (canCache) {
            Bitmap bitmap = loadCachedBitmap(cacheAddress, imageName, needsAlpha);
            if (bitmap != null) {
                return bitmap;
            }
        }

        // 文件没缓存
        Pair<String, Point> pair = resolveImageFile(imagePath, imageName);

        // 处理图片尺寸不正常
        if (pair.second == null) {
            return null;
        }

        String path = pair.first;
        Point size = pair.second;
        // 图片大小
        int originalWidth = size.x;
        int originalHeight = size.y;

        // size already has width and height swapped for EXIF 90/270 rotation by getImageSize, so
        // the locator works in displayed orientation.
        Point targetSize = locator.convertPoint(size);
        BitmapFactory.Options options = new BitmapFactory.Options();

        // 判断图片是否为png, 如果为png类型，用RGBA，其他类型一律用RGB
        boolean isPng = !needsAlpha ? FileUtils.isPngFile(path) : needsAlpha;
        // This is only a first estimate; decodeSampledCropped raises inSampleSize further until
        // the target fits the screen budget, and raises it again on decode retries.
        options.inSampleSize = calcSampleSize(originalWidth, originalHeight, targetSize.x, targetSize.y);
        Bitmap bitmap = decodeSampled(path, options, targetSize.x, targetSize.y);

        // A PNG loaded without needsAlpha is composited onto white. It is cached as JPEG
        // (needsAlpha false picks JPEG in saveAndCopyBitmap), so transparent areas become white
        // instead of being dropped.
        if (isPng && !needsAlpha) {
            Bitmap bitmap2 = flattenAlpha(bitmap);
            bitmap = bitmap2;
        }

        // A new UUID subdirectory is used for each call, so two loads of images with the same name
        // never write the same plain temp file.
        String tempPath = FileUtils.getPathFor(FileUtils.PathType.Decryption);

        if (bitmap != null && canCache) {
            // The save result is ignored: the decoded bitmap is returned even if caching fails.
            // Alpha callers get a PNG cache file, the others a JPEG one.
            saveAndCopyBitmap(bitmap,
                    tempPath + "/" + UUID.randomUUID().toString(),
                    cacheAddress,
                    imageName,
                    needsAlpha);
        }

        // A path under the Decryption directory means resolveImageFile made a plaintext copy,
        // which is deleted here. When caching is off this branch is skipped and the copy stays in
        // place.
        if (canCache && path.startsWith(tempPath)) {
            FileUtils.deleteAsync(path);
        }

        return bitmap;
    }

    /**
     * Returns the same instance when every pixel is fully opaque. Otherwise it returns a new
     * RGB_565 bitmap with translucent pixels blended onto white, and the input is not recycled. A
     * null or zero-sized input gives null. It holds a full int[width*height] copy of the pixels
     * while working.
     */
    public static Bitmap flattenAlpha(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean changed = false;
        // Only pixels with alpha below 255 are rewritten; the changed flag lets fully opaque
        // bitmaps skip allocating a new bitmap.
        for (int i = 0; i < pixels.length; i++) {
            int alpha = Color.alpha(pixels[i]);
            if (alpha < 255) {
                pixels[i] = blendWithWhite(pixels[i], alpha);
                changed = true;
            }
        }

        if (!changed) {
            return bitmap;
        }
        // 透明像素已与白色混合, 不再需要alpha通道
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Composites one ARGB colour over opaque white channel by channel and returns an opaque
     * colour. The colour's own alpha byte is ignored in favour of the alpha argument.
     */
    public static int blendWithWhite(int color, int alpha) {
        return Color.rgb(blendChannel(Color.red(color), alpha),
                blendChannel(Color.green(color), alpha),
                blendChannel(Color.blue(color), alpha));
    }

    /**
     * Integer alpha-over-white: alpha 255 keeps the channel and alpha 0 gives 255. For channel 100
     * and alpha 128, 100 + 155*127/255 = 100 + 77 = 177.
     */
    private static int blendChannel(int channel, int alpha) {
        return channel + (255 - channel) * (255 - alpha) / 255;
    }

    /**
     * The target fits the virtual screen's pixel area, and neither side may exceed 4096. For a
     * 4000x3000 image on a 1080x2340 screen the budget is 5,545,600, so both sides are divided by
     * sqrt(12,000,000/5,545,600) ≈ 1.471, which gives 2719x2039. hasCache false makes this an
     * uncached load.
     */
    public static Bitmap loadPreviewBitmap(String imagePath,
                                           boolean hasCache) {
        return loadScaledBitmap(imagePath, new MapLocator() {
            @NotNull
            @Override
            public Point convertPoint(@NotNull Point point) {
                // getScreenSize reads the current screen on every call, so rotating the device
                // changes the budget between loads.
                Point screenSize = getScreenSize();
                // 屏幕最大像素数
                int screenPixels = screenSize.x * screenSize.y;
                return computeFitSize(point.x, point.y, screenPixels, 4096, 4096);
            }
            @Override
            public String getAddress() {
                return hasCache ? FileUtils.getPathFor(FileUtils.PathType.Preview) : null;
            }
        });
    }

    /**
     * 载入预览图
     **/
    public static Bitmap loadPreview(String imagePath) throws OutOfMemoryError {
        return loadPreviewBitmap(imagePath, true);
    }

    /**
     * Removes derived cache entries for a source, never the source itself; entries are matched by
     * the name without extension. Sources under the Avatar directory only have a Head entry. For
     * other sources the Chat entry is always removed, and with cleanLevel 1 or more the Preview
     * entry and the decrypted gif copy are removed as well.
     */
    public static void deleteCachedImage(String imagePath, int cleanLevel) {
        String imageName = getFileNameWithoutExtension(imagePath);
        if (imageName == null) {
            return;
        }

        if (imagePath.startsWith(FileUtils.getPathFor(FileUtils.PathType.Avatar))) {
            deleteFile(FileUtils.getPathFor(FileUtils.PathType.Head) + "/" + imageName);
        } else {
            deleteFile(FileUtils.getPathFor(FileUtils.PathType.Chat) + "/" + imageName);
            if (cleanLevel >= 1) {
                deleteFile(FileUtils.getPathFor(FileUtils.PathType.Preview) + "/" + imageName);
                deleteFile(FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/gif/" + imageName);
            }
        }
    }

    /**
     * Only regular files are deleted; missing paths and directories are ignored, and the delete
     * result is discarded.
     */
    private static void deleteFile(String path) {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * Recursively deletes every regular file under dir, but the directories themselves, including
     * dir, are left in place. listFiles returns null for a non-directory or an I/O error, which
     * ends that branch.
     */
    public static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();

        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            } else {
                deleteDirectory(files[i]);
            }
        }
    }

    /**
     * getAvatarSize gives the target, and the result is cached in the Head directory. needsAlpha
     * keeps transparency and caches as PNG; without it, PNG avatars are flattened onto white and
     * cached as JPEG.
     */
    public static Bitmap loadHeadBitmap(String imagePath, boolean needsAlpha) throws OutOfMemoryError {
        return loadScaledBitmapWithCache(imagePath, needsAlpha, new MapLocator() {
            @NotNull
            @Override
            public Point convertPoint(@NotNull Point point) {
                // Avatar sizing bounds the result to 24–64 dp and makes it square, then converts
                // it to pixels.
                return getAvatarSize(point.x,  point.y);
            }
            @Override
            public String getAddress() {
                return FileUtils.getPathFor(FileUtils.PathType.Head);
            }
        });
    }

    /**
     * Asks for the original size with no cache. decodeSampledCropped still raises the sample size
     * until the image fits the screen budget, so very large images come back smaller than the
     * original.
     */
    public static Bitmap loadRawBitmap(String imagePath) throws OutOfMemoryError {
        return loadScaledBitmap(imagePath, new MapLocator() {
            @NotNull
            @Override
            public Point convertPoint(@NotNull Point point) {
                return new Point(point.x, point.y);
            }
            @Override
            public String getAddress() {
                // 不做缓存
                return null;
            }
        });
    }

    /**
     * Returns the path of an encrypted first-frame JPEG in the VideoPreview directory, keyed by
     * the video name without extension. An existing entry is reused without decoding it. Returns
     * null when the video is missing, no frame is produced, or saving or encryption fails.
     */
    public static String getVideoPreviewPath(String videoPath) throws OutOfMemoryError {
        String videoName = getFileNameWithoutExtension(videoPath);
        if (videoName == null) {
            return null;
        }

        String previewPath = FileUtils.getPathFor(FileUtils.PathType.VideoPreview);
        if (FileUtils.fileExists(previewPath + "/" + videoName)) {
            return previewPath + "/" + videoName;
        }

        Bitmap bitmap;
        // User files are stored encrypted, so a plaintext copy goes into Decryption/video for the
        // retriever to read and is deleted once the frame has been taken.
        if (FileUtils.isUserFile(videoPath)) {
            String prePath = FileUtils.decryptFile(videoPath, FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/video", videoName);
            bitmap = extractVideoFrame(prePath);
            FileUtils.deleteAsync(prePath);
        } else {
            bitmap = extractVideoFrame(videoPath);
        }

        // 当解密的 bitmap 不为空时，截取第一帧作为视频缩略图，并加密存储
        if (bitmap != null) {
            String tmpPath = FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/video_preview";
            // Stays true unless both the plain save and the CipherHttp encryption succeed, and a
            // true value makes the method return null.
            boolean errorVideo = true;
            String cacheImageName = videoName;
            if (saveBitmap(bitmap, tmpPath, cacheImageName, Bitmap.CompressFormat.JPEG)) {
                FileUtils.ensureDirectory(previewPath);
                boolean encOk = CipherHttp.EncryptFile(tmpPath + "/" + cacheImageName,
                        previewPath + "/" + cacheImageName,
                        FileUtils.getUserDir());
                if (encOk) {
                    errorVideo = false;
                }
            }
            FileUtils.deleteAsync(tmpPath + "/" + cacheImageName);
            // Only the path is returned, so the frame bitmap is recycled here once it has been
            // written.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            if (errorVideo) {
                return null;
            }
        } else {
            return null;
        }
        return previewPath + "/" + videoName;
    }

    /**
     * Loads through loadPreview, so the preview cache is also read and filled.
     */
    public static Bitmap loadDecodedBitmap(String imagePath) throws OutOfMemoryError {
        return loadPreview(imagePath);
    }

    /**
     * Returns a bubble-sized thumbnail cached as "video_" plus the name in the Chat directory. A
     * cache file that decodes to nothing is not deleted here; it is overwritten by the rebuild
     * below. The source is decoded as an image through the preview pipeline, then scaled to
     * getThumbnailSize.
     */
    public static Bitmap loadVideoThumbnail(String videoPath) throws OutOfMemoryError {
        String imageName = getFileNameWithoutExtension(videoPath);
        if (imageName == null) {
            return null;
        }
        String cacheImageName = "video_" + imageName;
        String cacheAddress = FileUtils.getPathFor(FileUtils.PathType.Chat);
        //文件存在
        if (FileUtils.fileExists(cacheAddress + "/" + cacheImageName)) {
            Bitmap uploadBitmap = decodeFile(cacheAddress + "/" + cacheImageName, false);
            // 缓存的图片是否正确
            if (uploadBitmap != null && uploadBitmap.getHeight() > 0 && uploadBitmap.getWidth() > 0) {
                return uploadBitmap;
            }
        }

        Bitmap originalBitmap = loadDecodedBitmap(videoPath);

        //返回的原图为空
        if (originalBitmap == null) {
            return null;
        }
        //原图的长宽
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        //长宽不正常
        if (isInvalidSize(originalWidth, originalHeight)) {
            return null;
        }
        //获取显示的缩略图大小
        Point size = getThumbnailSize(originalWidth, originalHeight);
        int sizeWidth = size.x;
        int sizeHeight = size.y;
        //目标图片长宽
        int targetWidth = sizeWidth;
        int targetHeight = sizeHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        //根据当前手机当前大小设备处理的采样率
        options.inSampleSize = calcSampleSize(originalWidth, originalHeight, targetWidth, targetHeight);

        // The non-tight scaleBitmap returns the bitmap unchanged when it already fits; otherwise
        // it scales it by the ratio of the limiting side.
        Bitmap decodeBitmap = scaleBitmap(originalBitmap, targetWidth, targetHeight, false);
        if (decodeBitmap != null) {
            //临时目录
            String tmpPath = FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/chat";
            // Cached as JPEG through Decryption/chat; a failed save still returns the scaled
            // bitmap.
            saveAndCopyBitmap(decodeBitmap, tmpPath, cacheAddress, cacheImageName, false);
        }

        return decodeBitmap;
    }

    /**
     * Returns the frame at time 0 (the time argument is in microseconds), or null when the data
     * source cannot be set or no frame exists. Runtime exceptions are logged rather than thrown,
     * and the retriever is always released.
     */
    public static Bitmap extractVideoFrame(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {
            mmr.setDataSource(videoPath);
            bitmap = mmr.getFrameAtTime(0);  // 如果是10秒,则是10 * 1000L * 1000L
        } catch (RuntimeException ex) {
            LogUtils.error(ex.toString());
        } finally {
            try { mmr.release(); } catch (java.io.IOException ignored) { }
        }
        return bitmap;
    }

    // 获取视频尺寸、时长
    public static Pair<Point, Integer> getVideoSizeAndDuration(String videoPath) {
        int width = 0;
        int height = 0;
        int duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        boolean isHandled = false;
        String sDuration = null;
        // 先试用MediaMetadataRetriever获取, 如果获取失败使用extractVideoFrame
        try {
            mmr.setDataSource(videoPath);
            sDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String sWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String sHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            if (LogUtils.isDebugBuild) {
                LogUtils.debug("width:" + sWidth + ",height:" + sHeight + ",duration:" +  sDuration
                        + ",rotation:" + rotate);
            }

            width = Integer.parseInt(sWidth);
            height = Integer.parseInt(sHeight);
            duration = Integer.parseInt(sDuration);

            // Swaps with XOR, without a temporary, when the rotation is 90 or 270: 1920x1080 with
            // rotation 90 becomes 1080x1920. A non-numeric or missing rotation leaves the order
            // unchanged.
            if (AppUtils.isDigits(rotate) && (Integer.parseInt(rotate) % 180 == 90)) {
                width = width ^ height;
                height = height ^ width;
                width = width ^ height;
            }

            isHandled = true;
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
        } finally {
            try { mmr.release(); } catch (java.io.IOException ignored) { }
        }

        if (!isHandled) {
            Bitmap frame = extractVideoFrame(videoPath);
            // sDuration may already have been read before the failure, for example when the width
            // is absent and parseInt(null) throws, so a valid duration is still kept.
            if (AppUtils.isDigits(sDuration)) {
                duration = Integer.parseInt(sDuration);
            }
            if (frame != null) {
                width = frame.getWidth();
                height = frame.getHeight();
            }
        }

        // Converts milliseconds to seconds with truncation: 12500 becomes 12 and 999 becomes 0.
        duration /= 1000;
        if (width != 0 && height != 0) {
            return new Pair<>(new Point(width, height), duration);
        } else {
            return null;
        }
    }

    /**
     * Decodes an encrypted file: AesFileCrypto decrypts the whole file into memory, then it is
     * decoded from the byte array. RGB_565 uses two bytes per pixel and has no alpha, so only PNG
     * callers get ARGB_8888. Any Exception gives null, but OutOfMemoryError is an Error and passes
     * through.
     */
    public static Bitmap decodeFile(String fileName, boolean isPng) {
        try {
            // 文件不存在or其他异常->不处理该图片
            byte[] bytes = AesFileCrypto.decryptFile(fileName);
            if (bytes == null) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // 判断图片是否为png, 如果为png类型，用RGBA，其他类型一律用RGB
            options.inPreferredConfig = isPng ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            // inInputShareable and inPurgeable are ignored by BitmapFactory since Android
            // Lollipop.
            options.inInputShareable = true;
            options.inPurgeable = true;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception ex) {
            // 解码失败返回空
            return null;
        }
    }

    /**
     * Returns a path that can be decoded directly (the decrypted temp copy, or the original path
     * when decryptToTemp returns null) together with its size. The size is null when width or
     * height is not positive; in that case a source under the user directory or the app directory
     * is also deleted. Callers must check second before using the size.
     */
    public static Pair<String, Point> resolveImageFile(String imagePath, String imageName) {
        // 文件可能是加密的，需要解密后才能获取size
        String path = FileUtils.decryptToTemp(imagePath, imageName);
        String localPath = path != null ? path + "/" + imageName : imagePath;
        Point size = getImageSize(localPath);

        // 处理图片尺寸不正常
        if (isInvalidSize(size.x, size.y)) {
            // Takes the app file directory, replaces the first match of the package tag (treated
            // as a regex by replaceFirst) with "youdu", and uses the result as a prefix for
            // app-owned files.
            String packageName = FileUtils.fileDir;
            packageName = packageName.replaceFirst(FileUtils.resolvePackageTag(), "youdu");
            // 用户目录或应用目录下的文件要删除
            if (FileUtils.isUserFile(imagePath) || imagePath.startsWith(packageName)) {
                FileUtils.deleteAsync(imagePath);
            }
            return new Pair<>(localPath, null);
        } else {
            return new Pair<>(localPath, size);
        }
    }

    /**
     * Targets the chat bubble size, never wider than the original, and caches the result in the
     * Chat directory.
     */
    public static Bitmap loadChatBitmap(String imagePath) throws OutOfMemoryError {
        return loadScaledBitmap(imagePath, new MapLocator() {
            @NotNull
            @Override
            public Point convertPoint(@NotNull Point point) {
                return fitWithinSize(point.x, point.y);
            }
            @NotNull
            @Override
            public String getAddress() {
                return FileUtils.getPathFor(FileUtils.PathType.Chat);
            }
        });
    }

    /**
     * Rejects a zero, negative or -1 bounds result in either dimension; debug builds also log the
     * pair.
     */
    private static boolean isInvalidSize(int originalWidth, int originalHeight) {
        if (originalHeight <= 0 || originalWidth <= 0){
            if (LogUtils.isDebugBuild) {
                LogUtils.debug(
                        "isNullImage(" + originalWidth + "," + originalHeight + ") " +
                                "height <= 0 || width <= 0");
            }
            return true;
        }
        return false;
    }

    /**
     * Compares pixel areas, not sides, so a very tall strip passes as long as its area is under
     * the budget. The budget is 5,545,600 on a 1080x2340 screen.
     */
    private static boolean exceedsScreen(int sizeX, int sizeY) {
        Point screenSize = getScreenSize();
        return (sizeX * sizeY) > (screenSize.x * screenSize.y);
    }

    /**
     * Bubble limits in dp: width from 1/10 to 10/27 of screen width, height from 45 up to 2/9 of
     * screen height, with the aspect capped at 3:1. A 360x780 dp screen gives widths 36–133 and
     * heights 45–173. The result is in pixels.
     */
    public static Point getBubbleSize(int originalWidth, int originalHeight) {
        // 拿到聊天框的最大尺寸
        Context context = AppRuntime.instance.getContext();
        int screenDpWidth = AppUtils.px2dp(context, AppUtils.getScreenWidth(context));
        int screenDpHeight = AppUtils.px2dp(context, AppUtils.getScreenHeight(context));

        int maxWidth = screenDpWidth * 10 / 27;
        int minWidth = screenDpWidth / 10;

        int maxHeight = screenDpHeight * 2 / 9;
        int minHeight = 45;

        return fitSize(new Point(maxWidth, maxHeight),
                new Point(minWidth, minHeight),
                new Point(originalWidth, originalHeight),
                3);
    }

    public static Point getThumbnailSize(int originalWidth, int originalHeight){
        Context context = AppRuntime.instance.getContext();
        int screenDpWidth = AppUtils.px2dp(context, AppUtils.getScreenWidth(context));
        int screenDpHeight = AppUtils.px2dp(context, AppUtils.getScreenHeight(context));

        int maxWidth = screenDpWidth * 50 / 100;
        int minWidth = screenDpWidth * 28 / 100;

        int maxHeight = screenDpHeight * 2 / 9;
        int minHeight = screenDpHeight * 166 / 1000;

        return fitSize(new Point(maxWidth, maxHeight),
                new Point(minWidth, minHeight),
                new Point(originalWidth, originalHeight),
                2);
    }

    /**
     * First caps the aspect so neither side exceeds factor times the other. It then keeps that
     * ratio while clamping height to the maximum, height to the minimum, width to the maximum and
     * width to the minimum, in that order, so a later clamp can undo an earlier one. The result is
     * converted from dp to px.
     */
    public static Point fitSize(Point maxSize, Point minSize, Point originSize, int factor) {
        Context context = AppRuntime.instance.getContext();
        int maxWidth = maxSize.x;
        int maxHeight = maxSize.y;

        int minWidth = minSize.x;
        int minHeight = minSize.y;

        int originalHeight = originSize.y;
        int originalWidth = originSize.x;

        int targetWidth = originalWidth;
        // Example with the bubble limits above and factor 3: 1000x200 becomes 600x200 here, then
        // 519x173 after the height cap, then 133x44 after the width cap. The height ends below the
        // 45 minimum because the width clamps run last.
        if (targetWidth > factor * originalHeight) {
            targetWidth = factor * originalHeight;
        }

        int targetHeight = originalHeight;
        if (targetHeight > factor * targetWidth) {
            targetHeight = factor * targetWidth;
        }

        // imgHW holds width divided by height and is fixed here, so every clamp below keeps the
        // aspect after the factor cap.
        float imgHW = ((float) targetWidth) / ((float) targetHeight);
        if (targetHeight > maxHeight) {
            targetWidth = (int) (maxHeight * imgHW);
            targetHeight = maxHeight;
        }

        if (targetHeight < minHeight) {
            targetWidth = (int) (minHeight * imgHW);
            targetHeight = minHeight;
        }

        if (targetWidth > maxWidth) {
            targetHeight = (int) (maxWidth / imgHW);
            targetWidth = maxWidth;
        }

        if (targetWidth < minWidth) {
            targetHeight = (int) (minWidth / imgHW);
            targetWidth = minWidth;
        }

        return new Point(AppUtils.dp2px(context, targetWidth), AppUtils.dp2px(context, targetHeight));
    }

    /**
     * Starts from the bubble size, but when the bubble is wider than the original, it uses the
     * original width and recomputes the height from the original aspect. This keeps small images
     * from being widened.
     */
    public static Point fitWithinSize(int originalWidth, int originalHeight) {
        Point limitSize = getBubbleSize(originalWidth, originalHeight);
        if (limitSize.x > originalWidth) {
            float hwRatio = ((float)originalWidth) / originalHeight;
            limitSize.x = originalWidth;
            limitSize.y = (int)(((float)limitSize.x) / hwRatio);
        }
        return limitSize;
    }

    /**
     * Factor 1 forces a square: width is capped by height and height by width, so 300x200 becomes
     * 200x200 before the 24–64 dp clamps. Both inputs are converted from px to dp first, using the
     * Application context.
     */
    public static Point getAvatarSize(int originalWidth, int originalHeight) {
        Application app = AppRuntime.appImpl.getApplication();

        return fitSize(new Point(64, 64),
                new Point(24, 24),
                new Point(AppUtils.px2dp(app, originalWidth), AppUtils.px2dp(app, originalHeight)),
                1);
    }

    /**
     * Non-tight variant: scaleBitmap shrinks the image toward the target without centring a crop.
     */
    public static Bitmap decodeSampled(String imagePath, BitmapFactory.Options options,
                                       int width, int height) throws OutOfMemoryError{
        return decodeSampledCropped(imagePath, options, width, height, false);
    }

    /**
     * Mutates the caller's options. inSampleSize rises until target/sample fits the screen budget,
     * and again with each decode attempt. EXIF rotation is applied after decoding, and a null or
     * empty result gives null. Otherwise the bitmap is scaled to width x height, and tightly
     * selects the crop mode of scaleBitmap.
     */
    public static Bitmap decodeSampledCropped(String imagePath, BitmapFactory.Options options,
                                              int width, int height, boolean tightly) throws OutOfMemoryError{
        // This divides the target size, not the original, by the sample. A 4000x3000 target under
        // a 5,545,600 budget goes from 1 to 2 (2000x1500 = 3,000,000).
        while (exceedsScreen(width / options.inSampleSize, height / options.inSampleSize)) {
            options.inSampleSize++;
        }

        // 读取图片的旋转角度
        int degree = getExifRotation(imagePath);

        int retryCount = 0;
        Bitmap bitmap;
        // Makes up to three decode attempts, each with a coarser sample. The increment also runs
        // after a success, so the caller's options end one above the sample actually used.
        do {
            bitmap = decodeFileSafely(imagePath, options);
            options.inSampleSize++;
            retryCount++;

        } while (bitmap == null && retryCount < 3);

        // 根据degree旋转bitmap
        bitmap = rotateBitmap(bitmap, degree);

        // 这里处理图片尺寸不正常
        if (bitmap == null || isInvalidSize(bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }

        return scaleBitmap(bitmap, width, height, tightly);
    }

    /**
     * Returns the same instance when it already fits. Otherwise the relatively larger side is
     * scaled by the other side's ratio, and a region of the source is cut. Non-tight: 2000x1000
     * into 500x500 scales by 0.5 and keeps the left 1000 source columns, giving 500x500. A
     * 2000x100 source into the same target has scale 5, so it is copied at 2000x100 unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height,
                                     boolean tightly) throws OutOfMemoryError {
        int bitmapW = bitmap.getWidth();
        int bitmapH = bitmap.getHeight();

        if (bitmapW <= width && bitmapH <= height) {
            // 不需要调整大小
            return bitmap;
        }

        Matrix matrix = new Matrix();

        int x = 0;
        int y = 0;

        // Cross-multiplying compares aspect ratios without division: bitmapW/bitmapH >=
        // width/height selects the branch that scales by height.
        if (bitmapW * height >= bitmapH * width) {
            float scale = ((float)height) / bitmapH;

            if (scale < 1.0f) {
                bitmapW = (int)(width / scale);
                matrix.setScale(scale, scale);
            } else {
                if (tightly) {
                    width = (int)(width / scale);
                    height = (int)(((float)height) / scale);
                }
            }

            // With tightly set, the source region starts at half the difference between bitmapW
            // and the target width; the vertical branch does the same with y and heights.
            if (tightly) {
                x = Math.max(0, (bitmapW - width) / 2);
            }
        } else {
            float scale = ((float)width) / bitmapW;

            if (scale < 1.0f) {
                bitmapH = (int)(height / scale);
                matrix.setScale(scale, scale);
            } else {
                if (tightly) {
                    width = (int)(((float)width) / scale);
                    height = (int)(height / scale);
                }
            }

            if (tightly) {
                y = Math.max(0, (bitmapH - height) / 2);
            }
        }

        Bitmap bitmapTemp;
        if (tightly) {
            bitmapTemp = Bitmap.createBitmap(bitmap,
                    x, y, width, height,
                    matrix, true);
        } else {
            bitmapTemp = Bitmap.createBitmap(bitmap,
                    0, 0, bitmapW, bitmapH,
                    matrix, true);
        }

        return bitmapTemp;
    }

    /**
     * Reads only the bounds, swapped when EXIF rotation is 90 or 270. A missing file gives (0,0),
     * as does a failed bounds read whose MIME type is absent or not an image. BitmapFactory
     * reports -1 when it cannot decode, and isInvalidSize rejects both cases.
     */
    public static Point getImageSize(String imagePath) {
        int degree = getExifRotation(imagePath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        int originalHeight;
        int originalWidth;
        // 为true时不分配空间, 只读取尺寸
        options.inJustDecodeBounds = true;
        options.inInputShareable = true;
        options.inPurgeable = true;
        // BitmapFactory解码并保存options信息
        InputStream is = null;
        try {
            is = new FileInputStream(imagePath);
            BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException ex) {
            LogUtils.error(ex.toString());
            return new Point(0, 0);
        } finally {
            IOUtil.closeQuietly(is);
        }

        originalHeight = options.outHeight;
        originalWidth = options.outWidth;
        if (degree % 180 == 90) {
            originalHeight = options.outWidth;
            originalWidth = options.outHeight;
        }
        // options 的信息就是所谓原始图片信息
        if (originalWidth <= 0 || originalHeight <= 0) {
            if (options.outMimeType == null || !options.outMimeType.contains("image")) {
                // 非图片文件, 尺寸按0处理
                originalWidth = 0;
                originalHeight = 0;
            }
        }

        return new Point(originalWidth, originalHeight);
    }

    /**
     * Starts from the smaller of the floor ratios on the two sides, at least 1, so that side still
     * decodes at or above its target. It then rises until original/sample fits the screen budget.
     * For 4000x3000 into 1000x1000: min(3, 4) = 3, and 1333x1000 fits. BitmapFactory rounds a
     * non-power-of-two sample down, so 3 decodes at half size.
     */
    public static int calcSampleSize(int originalWidth, int originalHeight,
                                     int targetWidth, int targetHeight) {
        // 当前图片大小与目标 view容器 大小的比例
        int sampleSize = Math.max(Math.min((int) Math.floor(originalHeight * 1.0 / targetHeight), (int) Math.floor(originalWidth * 1.0 / targetWidth)), 1);
        // 根据采样率压缩图片
        while (exceedsScreen(originalWidth / sampleSize, originalHeight / sampleSize)) {
            sampleSize++;
        }

        return sampleSize;
    }

    /**
     * Full-resolution decode of a plain file, with no sample size or screen-budget limit.
     */
    public static Bitmap decodeFileDefault(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return decodeFileSafely(fileName, options);
    }

    /**
     * Decodes a plain (not encrypted) file and sets the deprecated sharing flags on the caller's
     * options. Any Exception is logged and gives null; OutOfMemoryError passes through to
     * decodeSampledCropped's callers.
     */
    public static Bitmap decodeFileSafely(String fileName, BitmapFactory.Options options) {
        // 解码图片
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            options.inInputShareable = true;
            options.inPurgeable = true;
            is = new FileInputStream(fileName);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    LogUtils.error(ex.toString());
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns a new rotated, filtered bitmap and does not recycle the input; a null bitmap or a
     * zero angle returns the input itself.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        matrix.setRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * A picture chosen as a chat background, with its mean colour; null when it cannot be decoded.
     */
    public static Pair<String, Integer> parseBackground(String path) {
        // Decoding at 1/16 per side cuts a 4000x3000 picture to about 250x187 pixels, so the
        // colour average touches only a few tens of thousands of pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 16;
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // The sums use long so they cannot overflow for any bitmap that fits in memory; each
        // channel mean is then the truncated quotient.
        long r = 0, g = 0, b = 0;
        int count = bitmap.getWidth() * bitmap.getHeight();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
            }
        }
        // Only the path and the averaged colour are returned, so the small bitmap is freed right
        // away.
        bitmap.recycle();
        return new Pair<>(path, Color.rgb((int) (r / count), (int) (g / count), (int) (b / count)));
    }

    /**
     * 0xf sets all four corner bits, so every corner is rounded.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float corner) {
        return roundCornersMasked(bitmap, corner, 0xf);
    }

    /**
     * Draws an opaque rounded rectangle as the mask, then fills back the square of each corner
     * whose bit is clear: 0x1 top-left, 0x2 bottom-left, 0x4 top-right, 0x8 bottom-right. SRC_IN
     * then draws the source only where the mask exists. The mask colour's alpha shapes the output
     * and its RGB is replaced by the source. The input is not recycled.
     */
    public static Bitmap roundCornersMasked(Bitmap bitmap, float corner, int mask) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // 遮罩层颜色从资源获取
        int color = ResourceUtils.getColor(AppResources.ColorRes2.spilt_line);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        paint.setColor(color);

        canvas.drawRoundRect(rectF, corner, corner, paint);

        if ((mask & 0x1) == 0) {
            canvas.drawRect(new RectF(0, 0, corner, corner), paint);
        }

        if ((mask & 0x2) == 0) {
            canvas.drawRect(new RectF(0, bitmap.getHeight() - corner, corner, bitmap.getHeight()), paint);
        }

        if ((mask & 0x4) == 0) {
            canvas.drawRect(new RectF(bitmap.getWidth() - corner, 0, bitmap.getWidth(), corner), paint);
        }

        if ((mask & 0x8) == 0) {
            canvas.drawRect(new RectF(bitmap.getWidth() - corner, bitmap.getHeight() - corner, bitmap.getWidth(),
                    bitmap.getHeight()), paint);
        }

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return result;
    }

    /**
     * The rounded rectangle always uses a 24 px corner radius; radius only sets the circle size.
     * Drawing the black circle with XOR clears the pixels where both shapes are opaque, which
     * punches a transparent hole centred offset pixels right of the middle.
     */
    public static Bitmap createBubbleMask(int width, int height, float radius, int offset, int color)
    {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);

        Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(ret);
        // The rectangle stops at width-1 and height-1, so the last column and row stay
        // transparent.
        canvas.drawRoundRect(new RectF(0, 0, width - 1, height - 1), 24.0f, 24.0f, paint);

        paint.setColor(Color.BLACK);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        canvas.drawCircle(width / 2 + offset, height / 2, radius, paint);

        return ret;
    }

    /**
     * Maps only the three pure rotation orientations to 90, 180 or 270. Normal, mirrored and
     * transposed orientations, unreadable EXIF and missing files all give 0.
     */
    public static int getExifRotation(String imagePath) {
        if (!FileUtils.fileExists(imagePath)) {
            return 0;
        }
        int digress = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int type = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (type) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    digress = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    digress = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    digress = 270;
                    break;
            }
        } catch (Exception ex) {
            LogUtils.logThrowable(ex);
        }
        return digress;
    }

    /**
     * Uses the image's own size as the target, so the cached copy is at most the original size and
     * still bounded by the screen budget.
     */
    public static String getScaledImagePath(String imagePath) {
        Point size = getImageSize(imagePath);
        return getScaledCachePath(imagePath, size.x, size.y);
    }

    /**
     * Writes a scaled JPEG (quality 80) of a plaintext image into the Tmp directory, keyed by base
     * name, and returns its path. An existing entry is returned without checking its dimensions.
     * The target is shrunk to the original while keeping the target's aspect: 800x600 with target
     * 1600x900 (ratio 1.78) becomes 800x450.
     */
    public static String getScaledCachePath(String imagePath, int targetWidth, int targetHeight) throws OutOfMemoryError
    {
        // 该缓存功能是：缓存图片缩放后的临时路径
        // 加密的用户文件不做处理
        if (FileUtils.isUserFile(imagePath))
        {
            return null;
        }

        // 通过图片路径拿到图片名字
        String imageName = FileUtils.getBaseName(imagePath);
        if (imageName == null)
        {
            return null;
        }
        String cacheAddress = FileUtils.getPathFor(FileUtils.PathType.Tmp);
        File destFile = new File(cacheAddress, imageName);

        // 如果已经存在
        if (destFile.exists())
        {
            return destFile.getAbsolutePath();
        }

        // 如果不存在就从原图生成
        Point size = getImageSize(imagePath);
        int originalWidth = size.x;
        int originalHeight = size.y;

        if (isInvalidSize(originalWidth, originalHeight))
        {
            // 这里处理图片尺寸不正常
            return null;
        }

        float imageRatio = ((float)targetWidth) / ((float)targetHeight);

        // 如果指定宽度大于原图宽度
        if (targetWidth > originalWidth)
        {
            targetWidth = originalWidth;
            targetHeight = (int)(((float)targetWidth) / imageRatio);
        }

        // 如果指定高度大于原图高度
        if (targetHeight > originalHeight)
        {
            targetHeight = originalHeight;
            targetWidth = (int)(((float)targetHeight) * imageRatio);
        }
        // 创建BitmapFactory所需要的option选项
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 当前图片大小与目标 view容器 大小的比例
        options.inSampleSize = calcSampleSize(originalWidth, originalHeight, targetWidth, targetHeight);

        Bitmap bitmap = decodeSampled(imagePath, options, targetWidth, targetHeight);

        return bitmap != null && saveBitmap(bitmap, cacheAddress, imageName, 80) ?
                cacheAddress + "/" + imageName : null;
    }

    /**
     * needsAlpha true with a null address: no flattening, an ARGB_8888 decode, no cache, and the
     * target equals the original, still bounded by the screen budget.
     */
    public static Bitmap loadOriginalBitmap(String imagePath) throws OutOfMemoryError {
        return loadScaledBitmapWithCache(imagePath, true, new MapLocator() {
            @NotNull
            @Override
            public Point convertPoint(@NotNull Point point) {
                return new Point(point.x, point.y);
            }

            @Override
            public String getAddress() {
                return null;
            }
        });
    }

    /**
     * The target is at most a sixth of the screen width on each side, with that square as the area
     * budget. On a 1080 px wide screen a 512x512 sticker becomes about 180x180. Results are cached
     * in the StickerThumb directory.
     */
    public static Bitmap loadStickerThumbnail(String imagePath) throws OutOfMemoryError {
        return loadScaledBitmap(imagePath, new MapLocator() {
            @NotNull
            @Override
            public Point convertPoint(@NotNull Point point) {
                // 根据屏幕尺寸计算表情分页的缩略图大小
                Context context = AppRuntime.instance.getContext();
                int screenWidth = AppUtils.getScreenWidth(context);
                int targetFace = screenWidth / 6;
                int targetPixels = targetFace * targetFace;

                return computeFitSize(point.x, point.y, targetPixels, targetFace, targetFace);
            }

            @NotNull
            @Override
            public String getAddress() {
                return FileUtils.getPathFor(FileUtils.PathType.StickerThumb);
            }
        });
    }

    /**
     * The width is always 200 dp in pixels, and the height scales 190 dp by the image aspect. At
     * density 3, a 1000x500 image gives 600x285. point.x is never zero here because
     * resolveImageFile rejects non-positive sizes first.
     */
    public static Bitmap loadThumbnail(String imagePath) throws OutOfMemoryError {
        return loadScaledBitmap(imagePath, new MapLocator() {
            @NotNull
            @Override
            public Point convertPoint(@NotNull Point point) {
                Context context = AppRuntime.instance.getContext();
                int width = AppUtils.dp2px(context, 200.0F);
                int height = point.y * AppUtils.dp2px(context, 190.0F) / point.x;
                return new Point(width, height);
            }

            @NotNull
            @Override
            public String getAddress() {
                return FileUtils.getPathFor(FileUtils.PathType.Thumbnail);
            }
        });
    }

    /**
     * Returns the temp file's name without extension and the path of the encrypted copy in the
     * Sticker directory, which is named by CipherHttp.FileId of the compressed file. The name must
     * be read before the temp file is deleted, since getFileNameWithoutExtension returns null for
     * files that no longer exist.
     */
    public static Pair<String, String> importSticker(String fullPath) {
        // 压缩
        String tmpPath = compressStickerToTmp(fullPath);

        if (tmpPath == null) {
            return null;
        }

        String stickerName = getFileNameWithoutExtension(tmpPath);

        // 拷贝到userdata
        String dstPath = CipherHttp.FileId(tmpPath);
        String stickerPath = FileUtils.encryptFile(tmpPath,
                FileUtils.getPathFor(FileUtils.PathType.Sticker),
                dstPath);
        FileUtils.deleteAsync(tmpPath);

        return new Pair<>(stickerName, stickerPath);
    }

    /**
     * The temp file is named by CipherHttp.FileId of the source, so repeat imports of the same
     * source reuse it. GIFs are copied byte for byte. Other images are fitted within 360,000
     * pixels and 600x600, then saved as JPEG at quality 70: 2000x1000 shrinks to 848x424 by area,
     * then to 600x300 by width.
     */
    public static String compressStickerToTmp(String imagePath) throws OutOfMemoryError {
        // 返回临时压缩后的表情文件

        String stickerName = CipherHttp.FileId(imagePath);
        if (stickerName == null) {
            return null;
        }
        String tmpPath = FileUtils.getPathFor(FileUtils.PathType.Tmp);
        File tmpSticker = new File(tmpPath, stickerName);

        if (tmpSticker.exists()) {
            return tmpSticker.getAbsolutePath();
        }

        if (FileUtils.isGifFile(imagePath)) {
            if (FileUtils.copyFile(imagePath, tmpSticker.getAbsolutePath())) {
                return tmpSticker.getAbsolutePath();
            } else {
                return null;
            }
        } else {
            // 静态表情压缩到600x600以内
            Point size = getImageSize(imagePath);
            int imgWidth = size.x;
            int imgHeight = size.y;

            if (isInvalidSize(imgWidth, imgHeight)) {
                return null;
            }

            int maxSize = 360000;
            int maxWidth = 600;
            int maxHeight = 600;

            Point fitSize = computeFitSize(size.x, size.y, maxSize, maxWidth, maxHeight);
            int targetWidth = fitSize.x;
            int targetHeight = fitSize.y;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calcSampleSize(imgWidth, imgHeight, targetWidth, targetHeight);
            Bitmap bitmap = decodeSampled(imagePath, options, targetWidth, targetHeight);

            if (bitmap != null) {
                boolean ok = saveBitmap(bitmap, tmpPath, stickerName, 70);

                // The save has finished, so the decoded bitmap is no longer needed; only the file
                // path is returned.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                if (ok) {
                    return tmpSticker.getAbsolutePath();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Crops an image to the screen width by the screen height minus 122 dp, saves it as JPEG at
     * quality 80, and moves it into the Background directory under CipherHttp.FileId of that file.
     * It returns that id and the mean brightness (0–255). A stale temp file that cannot be
     * deleted, a bad size, a failed decode or a failed rename all give null.
     */
    public static Pair<String, Integer> compressBackgroundImage(String imagePath) throws OutOfMemoryError
    {
        String tmpName = CipherHttp.FileId(imagePath);
        if (tmpName == null) {
            return null;
        }
        String tmpPath = FileUtils.getPathFor(FileUtils.PathType.Tmp);
        File tmpFile = new File(tmpPath, tmpName);
        if (tmpFile.exists() && !tmpFile.delete()) {
            return null;
        }

        Point size = getImageSize(imagePath);
        int imgWidth = size.x;
        int imgHeight = size.y;

        if (isInvalidSize(imgWidth, imgHeight))
        {
            // 这里处理图片尺寸不正常
            return null;
        }

        Context context = AppRuntime.instance.getContext();
        int targetWidth = AppUtils.getScreenWidth(context);
        int targetHeight = AppUtils.getScreenHeight(context) - AppUtils.dp2px(context, 122.0F);
        // 剪裁后的边长

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calcSampleSize(imgWidth, imgHeight, targetWidth, targetHeight);
        Bitmap bitmap = decodeSampledCropped(imagePath, options, targetWidth, targetHeight, true);

        if (bitmap != null) {
            boolean ok = saveBitmap(bitmap, tmpPath, tmpName, 80);
            int brightness = 0;

            if (ok) {
                // Brightness is taken before recycling, because averageBrightness returns 0 for a
                // recycled bitmap.
                brightness = averageBrightness(bitmap);
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            if (ok) {
                String hash = CipherHttp.FileId(tmpFile.getPath());
                if (hash != null) {
                    String backgroundPath = FileUtils.getPathFor(FileUtils.PathType.Background);
                    FileUtils.ensureDirectory(backgroundPath);

                    // renameTo moves the file instead of copying it; when it fails the method
                    // returns null and the temp file stays.
                    if (tmpFile.renameTo(new File(backgroundPath, hash))) {
                        return new Pair<>(hash, brightness);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shrinks in three steps, each keeping the current aspect: area first, by the square root of
     * the area ratio, then width, then height. Integer truncation can leave the result a pixel or
     * two smaller than the exact fit. Inputs already inside all limits are returned unchanged.
     */
    public static Point computeFitSize(int inWidth,
                                       int inHeight,
                                       int maxArea,
                                       int maxWidth,
                                       int maxHeight) {
        float ratio;
        int inArea = inWidth * inHeight;

        if (maxArea < inArea) {
            float scale = (float)Math.sqrt(((inArea * 1.0) / maxArea));
            inWidth = (int)(((float)inWidth) / scale);
            inHeight = (int)(((float)inHeight) / scale);
        }

        ratio = ((float)inWidth) / inHeight;
        if (inWidth > maxWidth) {
            inWidth = maxWidth;
            inHeight = (int)(((float)inWidth) / ratio);
        }

        if (inHeight > maxHeight) {
            inHeight = maxHeight;
            inWidth = (int)(((float)inHeight) * ratio);
        }

        return new Point(inWidth, inHeight);
    }

    /**
     * The result is the mean over all pixels of (r+g+b)/3, from 0 to 255; null, recycled or empty
     * bitmaps give 0. Each pixel is read with getPixel.
     */
    public static int averageBrightness(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }

        int sum = 0;
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                int pixel = bitmap.getPixel(i, j);
                int brightness = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                sum += brightness;
            }
        }

        return sum / (bitmap.getWidth() * bitmap.getHeight());
    }

    /**
     * Reads the URI twice: once for the bounds, then to decode, because the first stream is
     * consumed and closed. Above 1024 px on a side, the sample is a power of two:
     * 2^round(log0.5(1024/maxSide)). A 4000 px side gives log0.5(0.256) ≈ 1.97, so the exponent is
     * 2, the sample 4, and the result 1000 px. Rotation is read from uri.getPath() as a file path.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        InputStream inputStream;
        Bitmap bitmap = null;
        BitmapFactory.Options options;
        int screenWidth = 1024;
        int screenHeight = 1024;
        int sampleSize = 1;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);

            inputStream.close();

            if (options.outHeight > screenWidth || options.outWidth > screenHeight) {
                // 如果实际高宽超过限定高宽
                double sampleRate = 0.5;
                double aspectRatio = Math.max(options.outHeight, options.outWidth);
                double w = screenWidth / aspectRatio;
                // 计算缩小到限定尺寸的采样率
                sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(w) / Math.log(sampleRate)));
            }

            // 采样率取2的幂
            BitmapFactory.Options optionNew = new BitmapFactory.Options();
            optionNew.inSampleSize = sampleSize;

            // 流读取一次就关闭 所以再读一次
            InputStream inputStreamNew = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStreamNew, null, optionNew);

            inputStreamNew.close();

            // 获取旋转角度
            String path = uri.getPath();
            int digress = getExifRotation(path);

            return rotateBitmap(bitmap, digress);
        } catch (FileNotFoundException e) {
            LogUtils.logThrowable(e);
        } catch (IOException e) {
            LogUtils.logThrowable(e);
        }

        return null;
    }

    /**
     * PNG keeps every pixel exactly, and NO_WRAP leaves line breaks out of the encoded string. The
     * whole encoded image is held in memory twice, as bytes and as the string.
     */
    public static String encodeToBase64(Bitmap bitmap) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }
}
