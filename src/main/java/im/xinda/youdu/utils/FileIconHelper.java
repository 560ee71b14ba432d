/*
 * Maps a file extension to the drawable resource id of its icon. The suffix is lower-cased, one
 * leading dot is dropped, and a switch groups extensions into image, video, audio, document,
 * spreadsheet, slide, PDF, archive, text and package icons, with a fallback icon for anything
 * else.
 */
package im.xinda.youdu.utils;

import im.xinda.youdu.cqzhyd.R;

import java.util.Locale;

/**
 * The icon of a file by its extension (with or without the dot).
 */
public class FileIconHelper {

    public static int getIconResId(String suffix) {
        // A null suffix becomes "", which falls to the unknown icon; Locale.US makes "JPG" give
        // "jpg" whatever the device language.
        String ext = suffix == null ? "" : suffix.toLowerCase(Locale.US);
        // Only one dot is removed: ".png" gives "png", but "..png" leaves ".png", which matches no
        // case.
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return R.drawable.file_icon_image;
            case "mp4":
            case "3gp":
            case "mov":
            case "avi":
            case "mkv":
                return R.drawable.file_icon_video;
            case "mp3":
            case "wav":
            case "amr":
            case "aac":
            case "m4a":
                return R.drawable.file_icon_audio;
            case "doc":
            case "docx":
                return R.drawable.file_icon_doc;
            case "xls":
            case "xlsx":
                return R.drawable.file_icon_xls;
            case "ppt":
            case "pptx":
                return R.drawable.file_icon_ppt;
            case "pdf":
                return R.drawable.file_icon_pdf;
            case "zip":
            case "rar":
            case "7z":
            case "gz":
                return R.drawable.file_icon_zip;
            case "txt":
            case "log":
                return R.drawable.file_icon_txt;
            case "apk":
                return R.drawable.file_icon_apk;
            default:
                return R.drawable.file_icon_unknown;
        }
    }
}
