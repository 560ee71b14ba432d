/*
 * Computes the app's storage layout and provides file helpers around it. A static block fixes
 * internal and external root paths once, from the app context. buildPathMap then gives each
 * PathType a per-account folder by rewriting the scope segment of the template paths. getPathFor
 * and getUserDir read the current user session, and they are used by the encryption, temp-copy and
 * delete helpers. The remaining methods cover path joining, copying, deletion, MIME detection and
 * size or date formatting.
 */
package im.xinda.youdu.lib.utils;

import im.xinda.youdu.lib.xutils.common.IOUtil;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import eu.medsea.mimeutil.MimeUtil2;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.storage.UserAccountInfo;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.TimeFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FileUtils {

    public static final String appFilesDir;
    public static final String appCacheDir;
    public static final String rootDir;
    public static final String dbDir;
    public static final String cacheDir;
    public static final String rootFilesDir;

    public static final String packageTag;
    public static final String externalRootDir;
    public static final String youduDir;
    public static final String logsDir;
    public static final String fileDir;
    public static final String webDir;
    public static final String statisticsDir;
    public static final String apksDir;

    public static final String userDataDir;

    public enum PathType {
        Image,
        File,
        Audio,
        Video,
        VideoPreview,
        Avatar,
        AppLogo,
        Tmp,
        Decryption,
        Thumbnail,
        Chat,
        Preview,
        Head,
        Sticker,
        StickerThumb,
        Backup,
        Background
    }

    static {
        // These values are read once when the class loads, so AppRuntime must already hold a
        // context at that point.
        appFilesDir = AppRuntime.instance.getContext().getFilesDir().getAbsolutePath();
        appCacheDir = AppRuntime.instance.getContext().getCacheDir().getAbsolutePath();
        rootDir = appFilesDir + "/youdu";
        dbDir = rootDir + "/db";
        cacheDir = rootDir + "/cache";
        rootFilesDir = rootDir + "/files";

        // packageTag names the external root folder, so different app builds keep separate
        // external trees.
        packageTag = resolvePackageTag();
        externalRootDir = Environment.getExternalStorageDirectory() + "/" + packageTag;
        youduDir = externalRootDir + "/YouDu";
        logsDir = externalRootDir + "/Logs";
        fileDir = externalRootDir + "/file";
        webDir = externalRootDir + "/web";
        // The statistics path lives under internal storage. getStatisticsPath rewrites its
        // trailing segment for the current account.
        statisticsDir = rootDir + "/stastics/00000000_00000";

        apksDir = AppRuntime.instance.getContext().getExternalFilesDir(null) + "/apks";
        // Template for per-account folders; substituteScope later replaces its 00000000_00000
        // segment with buin_gid.
        userDataDir = fileDir + "/00000000_00000";
    }

    /**
     * Packages outside the app family, or without a dot, get "im." in front of the full name;
     * three exact names have fixed tags. Any other name in the family keeps only its last segment.
     * For example, a name ending in ".beta" gives "im.beta". A null package name gives "im.null".
     */
    public static String resolvePackageTag() {
        String packageName = AppPackageInfo.getPackageName(AppRuntime.instance.getContext());
        if (packageName == null) return "im.null";
        final String ribbitPackageName = "im.example.youdu";
        final String ribbitInternalDebugPackageName = "im.example.youdu.internal.debug";
        final String ribbitInternalPackageName = "im.example.youdu.internal";
        int index = packageName.lastIndexOf(".");
        if (index == -1 || !packageName.startsWith(ribbitPackageName)) {
            return "im." + packageName;
        } else if (ribbitInternalDebugPackageName.equals(packageName)) {
            return "youdu.debug";
        } else if (ribbitInternalPackageName.equals(packageName)) {
            return "youdu.internal";
        } else if (ribbitPackageName.equals(packageName)) {
            return "youdu";
        }
        return "im" + packageName.substring(index);
    }

    /**
     * Resolved through the current user session, so it needs a logged-in session.
     */
    public static String getPathFor(PathType type) {
        return AppSessionManager.getUserSession().getPath(type);
    }

    public static String getUserDir() {
        return AppUtils.getAccountFileDir(AppSessionManager.getUserSession().getAccountInfo());
    }

    /**
     * The key user files are encrypted with: the same one encryptFile and decryptFile use.
     */
    public static String getCipherKey() {
        return getUserDir();
    }

    public static String getStatisticsPath(){
        // Scoped by the model manager's account, which is not necessarily the session that
        // getPathFor uses.
        return substituteScope(statisticsDir, AppRuntime.instance.getModelManager().getAccountInfo());
    }

    /**
     * These initializers rely on cacheDir and userDataDir, which the static block above sets; Java
     * runs static initializers in source order, so they must stay below that block.
     */
    public static final String imageCacheDir = cacheDir + "/image";
    public static final String mediaCacheDir = cacheDir + "/media";

    public static final String cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
    public static final String videoDir = Environment.getExternalStorageDirectory() + "/DCIM/Video";

    private static final String imagesDir = userDataDir + "/images";
    private static final String dataFilesDir = userDataDir + "/files";
    private static final String audiosDir = userDataDir + "/audios";
    private static final String videosDir = userDataDir + "/videos";
    private static final String videoPreviewDir = videosDir + "/preview";
    private static final String avatarDir = userDataDir + "/avatar";
    private static final String logoDir = userDataDir + "/logo";
    private static final String tmpDir = userDataDir + "/tmp";
    private static final String stickerDir = userDataDir + "/sticker";
    private static final String backgroundDir = userDataDir + "/background";
    private static final String decryptionDir = userDataDir + "/decryption";
    private static final String backupDir = userDataDir + "/backup";
    private static final String thumbnailDir = userDataDir + "/thumbnail";
    private static final String chatThumbDir = thumbnailDir + "/chat";
    private static final String previewThumbDir = thumbnailDir + "/preview";
    private static final String headThumbDir = thumbnailDir + "/head";
    private static final String stickerThumbDir = thumbnailDir + "/sticker";

    /**
     * Every PathType gets an entry. For example, buin 123 and gid 4 turn the Image template into
     * fileDir + "/123_4/images".
     */
    public static Map<PathType, String> buildPathMap(UserAccountInfo accountInfo) {

        Map<PathType, String> pathMap = new HashMap();

        pathMap.put(PathType.Image, substituteScope(imagesDir, accountInfo));
        pathMap.put(PathType.File, substituteScope(dataFilesDir, accountInfo));
        pathMap.put(PathType.Audio, substituteScope(audiosDir, accountInfo));
        pathMap.put(PathType.Video, substituteScope(videosDir, accountInfo));
        pathMap.put(PathType.VideoPreview, substituteScope(videoPreviewDir, accountInfo));
        pathMap.put(PathType.Avatar, substituteScope(avatarDir, accountInfo));
        pathMap.put(PathType.AppLogo, substituteScope(logoDir, accountInfo));
        pathMap.put(PathType.Sticker, substituteScope(stickerDir, accountInfo));
        pathMap.put(PathType.Background, substituteScope(backgroundDir, accountInfo));
        pathMap.put(PathType.Backup, substituteScope(backupDir, accountInfo));
        pathMap.put(PathType.Tmp, substituteScope(tmpDir, accountInfo));
        pathMap.put(PathType.Decryption, substituteScope(decryptionDir, accountInfo));

        pathMap.put(PathType.Thumbnail, substituteScope(thumbnailDir, accountInfo));
        pathMap.put(PathType.Chat, substituteScope(chatThumbDir, accountInfo));
        pathMap.put(PathType.Preview, substituteScope(previewThumbDir, accountInfo));
        pathMap.put(PathType.Head, substituteScope(headThumbDir, accountInfo));
        pathMap.put(PathType.StickerThumb, substituteScope(stickerThumbDir, accountInfo));

        return pathMap;
    }

    private static String substituteScope(String path, UserAccountInfo accountInfo) {
        // Replaces every occurrence of the segment, not only the first.
        return path.replace("00000000_00000", accountInfo.getBuin() + "_" + accountInfo.getGid());
    }

    /**
     * Only files under fileDir qualify. The parent directory below fileDir is checked, so fileDir
     * + "/123_4/files/a.doc" passes, while a file under "/123_4/tmp" does not.
     */
    public static boolean isUserFile(String path) {
        if (!path.startsWith(fileDir)) return false;
        // the folders below are the app's own, under fileDir (whose root may itself hold "/tmp")
        String dir = getParentPath(path).substring(fileDir.length());
        if (dir.contains("/decryption")) return false;
        if (dir.contains("/tmp")) return false;
        if (dir.contains("/apks")) return false;
        if (dir.contains("/web")) return false;

        return true;
    }

    public static String decryptFile(String path, String dstDir, String dstFileName) {
        ensureDirectory(dstDir);
        String dstFilePath = dstDir + "/" + dstFileName;
        File file = new File(dstFilePath);
        // An existing output is returned as is, without decrypting again, so repeated opens reuse
        // earlier output.
        if (file.exists()) return dstFilePath;
        boolean succ = CipherHttp.DecryptFile(path, dstFilePath, getUserDir());
        if (succ) return dstFilePath;
        return null;
    }

    public static String encryptFile(String path, String dstDir, String dstFileName) {
        ensureDirectory(dstDir);
        String dstFilePath = dstDir + "/" + dstFileName;
        // Unlike decryptFile, this always writes, overwriting any file already at the destination.
        boolean succ = CipherHttp.EncryptFile(path, dstFilePath, getUserDir());
        if (succ) return dstFilePath;
        return null;
    }

    public static String decryptToTemp(String path, String displayName) {
        if (isUserFile(path)) {
            String outputDir = getPathFor(FileUtils.PathType.Decryption);
            // A fresh UUID folder per call keeps two decryptions with the same display name from
            // colliding. The return value is that folder, not the file path.
            outputDir = outputDir + "/" + UUID.randomUUID().toString();
            String outputPath = FileUtils.decryptFile(path, outputDir, displayName);
            if (outputPath != null) return outputDir;
        }
        return null;
    }

    public static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // True only when mounted read-write; read-only media counts as not mounted.
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * 在SD卡的指定目录上创建文件夹
     */
    public static boolean createCacheDir(String dirName) {
        // Returns true when the directory already exists, even if the path points to a plain file.
        File file = new File(joinPath(getExternalStorageRoot(), dirName));
        if (file.exists() || file.mkdirs()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 把相对路径转换成绝对路径
     */
    public static String getCachePath(String path) {
        return joinPath(getExternalStorageRoot(), path);
    }

    /**
     * 组包路径
     */
    public static String joinPath(String parentPath, String subpath) {
        // Either part empty gives "", not the other part. Exactly one separator joins them, so
        // ("/sdcard/", "/a") and ("/sdcard", "a") both give "/sdcard/a".
        if (StringUtils.isEmpty(parentPath)) return "";
        if (StringUtils.isEmpty(subpath)) return "";
        if (!parentPath.endsWith(File.separator)) {
            parentPath += File.separator;
        }
        if (subpath.startsWith(File.separator)) {
            parentPath += subpath.substring(1);
        } else {
            parentPath += subpath;
        }
        return parentPath;
    }


    /**
     * 获取存储卡跟目录
     */
    public static String getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 检查文件是否存在
     *
     * @param filePath 文件的绝对路径
     * @return 如果文件存在返回true， 反之false
     */
    public static boolean fileExists(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * An existing file that is not empty.
     */
    public static boolean isValidFile(String path) {
        return fileExists(path) && new File(path).isFile() && new File(path).length() > 0;
    }

    public static String getAbsolutePath(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * Makes the parent directory and removes a file already at the path.
     */
    public static void prepareFile(String path) {
        ensureParentDirectory(path);
        // The delete result is ignored; a missing file is fine.
        new File(path).delete();
    }

    /**
     * Files outside the app's own storage are sent from a private copy, so moving or deleting the
     * original during the upload does no harm.
     */
    public static boolean needsTempCopy(String path) {
        return path != null && !path.startsWith(appFilesDir) && !path.startsWith(fileDir);
    }

    public static String getTempFileName(String path) {
        // Prefixing the current time in milliseconds keeps repeated copies of one file apart.
        // getFileName returns null for a missing path, and that null becomes part of the name as
        // text.
        return System.currentTimeMillis() + "_" + getFileName(path);
    }

    /**
     * Returns the copy's path, or null when copying failed.
     */
    public static String copyToTemp(String path, String dir, String name) {
        ensureDirectory(dir);
        String target = joinPath(dir, name);
        return copyFile(path, target) ? target : null;
    }

    /**
     * The directory of filePath when it also holds a file named name, else null.
     */
    public static String resolveDirectory(String filePath, String name) {
        String dir = getParentPath(filePath);
        return dir != null && fileExists(joinPath(dir, name)) ? dir : null;
    }

    public static long fileLength(String path) {
        // A null or missing path gives 0, the same as an empty file.
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        if (file.exists()) {
            return file.length();
        }
        return 0;
    }

    /**
     * 确定指定路径的目录存在，如果不存在就创建
     *
     * @return 如果目录存在或创建成功，返回true，反之false
     */
    public static boolean ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        // mkdirs also creates missing ancestors. If the path already exists as a plain file, the
        // result is false.
        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return dir.isDirectory();
        }
    }

    /**
     * 确保输出目录存在
     */
    public static boolean ensureParentDirectory(String filePath) {
        String parentPath = getParentPath(filePath);
        return ensureDirectory(parentPath);
    }

    /**
     * 获取文件的上级目录路径
     */
    public static String getParentPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        // Null when the path has no parent part, as with a bare name like "a.txt".
        return file.getParent();
    }

    /**
     * 获取文件路径的文件名
     */
    public static String getFileName(String filePath) {
        // Null for a missing file, even though the name could be taken from the string alone.
        if (filePath == null || !new File(filePath).exists()) return null;
        return new File(filePath).getName();
    }

    /**
     * 将流数据写入文件， 如果目录不存在会自动创建，如果文件存在会覆盖同名的文件
     *
     * @param inputStream 要读取的流
     * @param filePath    要写入的文件
     * @return 是否写入成功
     */
    public static boolean writeStream(InputStream inputStream, String filePath) {
        // filePath must have a parent directory. Both streams are always closed, including the
        // caller's input stream, and an existing file is overwritten.
        FileOutputStream outputStream = null;
        try {
            File file = new File(getParentPath(filePath));
            if (!file.isDirectory()) {
                if (!file.mkdirs()) return false;
            }
            file = new File(filePath);
            outputStream = new FileOutputStream(file);
            // Copies in 1 KB chunks until read signals end of stream.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            return true;
        } catch (IOException e) {
            LogUtils.logError("failed to copy file to " + filePath, e);
            return false;
        } finally {
            IOUtil.closeQuietly(outputStream);
            IOUtil.closeQuietly(inputStream);
        }
    }

    /**
     * 复制文件
     */
    public static boolean copyFile(String sourceFilePath, String destinationFilePath) {
        File sourceFile = new File(sourceFilePath);
        if (!sourceFile.exists()) return false;
        try {
            // The input stream is handed to writeStream, which closes it; a missing source is
            // reported as false before any stream opens.
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            return writeStream(fileInputStream, destinationFilePath);
        } catch (IOException e) {
            LogUtils.logError("failed to copy file to " + destinationFilePath, e);
            return false;
        }
    }

    /**
     * 重命名文件
     */
    public static boolean renameFile(String oldName, String newName) {
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        // The result comes from File.renameTo, which can fail, for example across mount points,
        // without throwing.
        return oldFile.renameTo(newFile);
    }

    /**
     * 删除文件
     *
     * @return 当路径为空、文件删除成功或文件不存在时返回true，其他情况返回false
     */
    public static boolean deleteFile(String path) {
        if (StringUtils.isEmpty(path)) return true;
        // Anything under the current user's sticker folder is never deleted here, and the result
        // is false.
        if (path.startsWith(getPathFor(PathType.Sticker))) return false;
        File file = new File(path);
        if (!file.exists()) return true;
        if (!file.delete()) return false;
        return true;
    }

    /**
     * 异步删除文件
     */
    public static void deleteAsync(String path) {
        if (StringUtils.isEmpty(path)) return;
        // The delete is put off until the file data model has processed the change; see
        // deleteWithCallback.
        deleteWithCallback(new File(path));
    }

    private static void deleteWithCallback(final File file) {
        if (!file.exists()) return;
        // The file is deleted when the refresh reports back, whatever Boolean it reports, so the
        // model hears of the path first.
        AppSessionManager.getUserSession().getFileDataModel().refreshChangedFile(file.getPath(), new Callback<Boolean>() {
            @Override
            public void onResult(Boolean ret) {
                file.delete();
            }
        });
    }

    /**
     * 递归删除文件在文件或文件夹都存在的情况
     */
    public static boolean deleteRecursively(final File file) {
        if (file.exists()) {
            // listFiles gives null for a non-directory or an unreadable directory, and that
            // returns true at once.
            File[] files = file.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Depth first: children are emptied before their directory; failures on
                    // children are ignored.
                    deleteRecursively(files[i]);
                } else {
                    if (LogUtils.isDebugBuild) {
                        LogUtils.debug("delete file " + files[i].getAbsolutePath());
                    }
                    files[i].delete();
                }
            }
        }
        // The result reflects only this final delete; a path that does not exist gives false.
        return file.delete();

    }

    /**
     * 递归删除文件在文件或文件夹都存在的情况
     */
    public static boolean deleteRecursivelyAsync(final File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursivelyAsync(files[i]);
                } else {
                    if (LogUtils.isDebugBuild) {
                        LogUtils.debug("delete file " + files[i].getAbsolutePath());
                    }
                    // Files are only queued here, so this directory's own delete below runs before
                    // they are removed.
                    deleteWithCallback(files[i]);
                }
            }
        }
        return file.delete();
    }

    /**
     * 获取路径指向的资源的虚拟名称
     *
     * @param filename 路径
     * @return 资源名称
     */
    public static String getBaseName(String filename) {
        if (filename == null) {
            return null;
        }
        int index = lastSeparatorIndex(filename);
        // Splits at whichever separator comes last, slash or backslash. For example, "a/b\\c.txt"
        // gives "c.txt", and a string with no separator comes back whole.
        return filename.substring(index + 1);
    }

    /**
     * Fallback used only when the platform's MimeTypeMap has no entry; keys are lower-case
     * extensions without the dot.
     */
    private static Map<String, String> extensionMimeTypes = new HashMap<>();

    static {
        extensionMimeTypes.put("wps", "application/vnd.ms-works");
        extensionMimeTypes.put("gz", "application/x-gzip");

        extensionMimeTypes.put("bz", "application/x-bzip2");
        extensionMimeTypes.put("bz2", "application/x-bzip2");
        extensionMimeTypes.put("tbz", "application/x-bzip2");

        extensionMimeTypes.put("7z", "application/x-7z-compressed");
        extensionMimeTypes.put("z", "application/x-compress");

        extensionMimeTypes.put("m4b", "audio/mp4a-latm");
        extensionMimeTypes.put("m4p", "audio/mp4a-latm");
        extensionMimeTypes.put("mp4a", "audio/mp4");

        extensionMimeTypes.put("tga", "image/x-targa");

        extensionMimeTypes.put("m4u", "video/vnd.mpegurl");
        extensionMimeTypes.put("mpg4", "video/mp4");

        extensionMimeTypes.put("mvk", "video/x-matroska");
        extensionMimeTypes.put("flv", "video/x-flv");
        extensionMimeTypes.put("rmvb", "video/vnd.rn-realvideo");

        extensionMimeTypes.put("sh", "text/x-shellscript");
        extensionMimeTypes.put("pl", "text/x-perl");
        extensionMimeTypes.put("sql", "text/x-sql");
        extensionMimeTypes.put("rb", "text/x-ruby");
        extensionMimeTypes.put("php", "text/x-php");

        extensionMimeTypes.put("js", "text/javascript");
        extensionMimeTypes.put("rtfd", "text/rtfd");
        extensionMimeTypes.put("py", "text/x-python");
        extensionMimeTypes.put("conf", "text/plain");
        extensionMimeTypes.put("xml", "text/xml");
        extensionMimeTypes.put("prop", "text/plain");
        extensionMimeTypes.put("rc", "text/plain");
        extensionMimeTypes.put("log", "text/plain");

        extensionMimeTypes.put("mpc", "application/vnd.mpohun.certificate");
        extensionMimeTypes.put("class", "application/octet-stream");
        extensionMimeTypes.put("exe", "application/octet-stream");
        extensionMimeTypes.put("msg", "application/vnd.ms-outlook");
        extensionMimeTypes.put("jar", "application/java-archive");
        extensionMimeTypes.put("", "*/*");
    }

    /**
     * Gets the mime-type of the resource at a given path. The mime type is determined based on the file extension of the
     * resource.
     *
     * @param filename The path of the resource that needs to have its mime type determined, must not be null.
     * @return the resource mimetype
     */
    public static String getMimeType(String filename) {
        String extension = "";
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            extension = filename.substring(index
                    + 1, filename.length()).toLowerCase(Locale.getDefault());

        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = extensionMimeTypes.get(extension);
        }
        if (mimeType == null) {
            mimeType = "*/*";
        }
        return mimeType;
    }

    private static int lastSeparatorIndex(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf(47);
        int lastWindowsPos = filename.lastIndexOf(92);
        return Math.max(lastUnixPos, lastWindowsPos);
    }


    /**
     * 判断文件是否在File文件夹
     */
    public static boolean isInFileDir(String path) {
        return !StringUtils.isEmpty(path) && path.startsWith(fileDir);
    }

    /**
     * 根据文件内容获取MimeType
     */
    public static String extractMediaMimeType(String path) {
        if (path != null) {
            String mimiType = "";
            // Media metadata is tried first; on error or an empty result, magic-number detection
            // by MimeUtil2 is used instead.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                mimiType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (Exception ex) {
                mimiType = "";
            } finally {
                try { retriever.release(); } catch (IOException ignored) { }
            }
            if (!StringUtils.isEmpty(mimiType)) return mimiType;
            try {
                final MimeUtil2 mimeUtil = new MimeUtil2();
                mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
                final Collection mimeTypes = mimeUtil.getMimeTypes(path);
                mimiType = MimeUtil2.getMostSpecificMimeType(mimeTypes).toString();
            } catch (Exception ex) {
                LogUtils.error(ex.toString());
            }
            // The result is lower-cased; a null path gives "".
            return mimiType.toLowerCase(Locale.getDefault());

        }
        return "";
    }

    /**
     * 判断该文件是否为Gif格式图片
     */
    public static boolean isGifFile(String localThumbnailPath) {
        // The suffix check is case-sensitive. Otherwise the content decides, and any video MIME
        // type also counts as GIF.
        if (localThumbnailPath.endsWith(".gif")) return true;
        String mimeType = extractMediaMimeType(localThumbnailPath);
        return mimeType != null && ("image/gif".equals(mimeType) || mimeType.startsWith("video"));
    }

    /**
     * 判断该文件是否为Png格式图片
     */
    public static boolean isPngFile(String localThumbnailPath) {
        // A ".png" suffix is trusted without reading the file; otherwise only the content-based
        // type "image/png" counts.
        if (localThumbnailPath.endsWith(".png")) return true;
        String mimeType = extractMediaMimeType(localThumbnailPath);
        return mimeType != null && "image/png".equals(mimeType);
    }

    /**
     * 获取文件后缀名
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) return "";
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            // The dot is kept, and only the last one counts, so "a.tar.gz" gives ".gz".
            return fileName.substring(index, fileName
                    .length());
        }

        return "";
    }

    public static String describeFile(File file) {
        return describeFileInfo(file.getName(), file.lastModified(), file.length());
    }

    public static String describeFileInfo(String path, long lastModified, long size) {
        String suffix = getFileExtension(path);
        // The dot is dropped and four spaces follow. For example, "report.pdf" of 2048 bytes gives
        // "pdf    2.0 KB    " followed by the formatted time; with no extension, the line starts
        // at the size.
        if (suffix.length() > 0)
            suffix = suffix.substring(1, suffix.length()) + "    ";
        String fileInfo = suffix + FileUtils.formatFileSize(size) +
                "    " + TimeFormatter.format(lastModified);
        return fileInfo;
    }

    /**
     * Units step by 1024. MB and KB values above 100 show no decimals: 1536 gives "1.5 KB", 153600
     * gives "150 KB", and 500 gives "500 B". The decimal mark follows the default locale.
     */
    public static String formatFileSize(long sizeInByte) {
        String sizeInString;
        if (sizeInByte >= 1024 * 1024 * 1024) {
            sizeInString = String.format("%.1f GB",
                    (float) sizeInByte / (1024 * 1024 * 1024));
        } else if (sizeInByte >= 1024 * 1024) {
            float sizeInMByte = (float) sizeInByte / (1024 * 1024);
            sizeInString = String.format((sizeInMByte > 100 ? "%.0f MB"
                    : "%.1f MB"), sizeInMByte);
        } else if (sizeInByte >= 1024) {
            float sizeInKByte = (float) sizeInByte / 1024;
            sizeInString = String.format((sizeInKByte > 100 ? "%.0f KB"
                    : "%.1f KB"), sizeInKByte);
        } else {
            sizeInString = String.format("%d B", sizeInByte);
        }
        return sizeInString;
    }

    public static String readTextFile(File file) {
        if (file == null || !file.exists()) return null;
        StringBuilder sb = new StringBuilder();
        String text = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            // Each line gets '\n' appended, so CRLF endings become LF and a final newline is
            // always present.
            while ((text = br.readLine()) != null) {
                sb.append(text);
                sb.append('\n');
            }
        } catch (Exception e) {
            // On a read error, the text read so far is returned, not null; only a null or missing
            // file gives null.
            LogUtils.logThrowable(e);
        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException e) {
                LogUtils.logThrowable(e);
            }
        }

        return sb.toString();

    }

    public static String getFileId(String path) {
        if (FileUtils.fileExists(path)) {
            // Null for a null, empty or missing path; otherwise the id comes from CipherHttp.
            return CipherHttp.FileId(path);
        }
        return null;
    }

    public static boolean isPathExisting(String path) {
        return path != null && path.length() != 0 && new File(path).exists();
    }
}
