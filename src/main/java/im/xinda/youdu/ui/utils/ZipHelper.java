/*
 * Packs a list of files into one zip archive in a given directory. Each regular file becomes a
 * flat entry named after the file, and on any I/O failure the partial archive is deleted and false
 * is returned.
 */
package im.xinda.youdu.ui.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive.
 */
public final class ZipHelper {

    private ZipHelper() {
    }

    /**
     * Writes destDir/name.zip holding each readable file of files under its own name (a repeated
     * name gets a numbered prefix). Returns false when the archive could not be written.
     */
    public static boolean compressFiles(List<File> files, String destDir, String name) {
        File dir = new File(destDir);
        // If the directory is missing and cannot be created, the call ends before any file is
        // read.
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        File zip = new File(dir, name + ".zip");
        Set<String> names = new HashSet<>();
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                // Null entries, directories and paths that do not exist are skipped without
                // failing the call.
                if (file == null || !file.isFile()) {
                    continue;
                }
                String entryName = file.getName();
                // names.add fails for a name already used, so the loop tries 1_name, 2_name and so
                // on. Two files called a.txt become a.txt and 1_a.txt.
                for (int i = 1; !names.add(entryName); i++) {
                    entryName = i + "_" + file.getName();
                }
                out.putNextEntry(new ZipEntry(entryName));
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            // A failure on any file discards the whole archive, including entries that were
            // already written.
            zip.delete();
            return false;
        }
    }
}
