/*
 * Migrates plaintext SQLite databases under the app's database folder into SQLCipher-encrypted
 * copies using WCDB. encryptAllDatabases decides whether migration is still due. scanAndEncrypt
 * walks the folder on the global executor and derives each file's key from the buin and user
 * numbers in its path. Each migration runs on encryptionExecutor while the scanning thread waits.
 * A migration exports into a new encrypted file, then replaces the original with it. The local
 * cache's upgraded mark is set once a scan finishes or no databases are found, which stops later
 * checks.
 */
package im.xinda.youdu.utils;

import android.util.Pair;

import com.tencent.wcdb.DatabaseUtils;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.io.File;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutor;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;

public class DatabaseEncryptor {
    public static TaskExecutor encryptionExecutor = TaskExecutors.newSerialExecutor("encryptionTaskExecutor");

    public static boolean encryptDatabase( final String dir, final String name, final String key) {
        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                File f = new File(dir, name);
                // A missing file yields false without touching anything.
                return f.exists() && migrateDatabase(f.getPath(), dir, "encrypted" + name, key);
            }
        });
        DatabaseEncryptor.encryptionExecutor.executeFuture(task);
        // Blocks the caller until the migration finishes; a null result counts as failure.
        Boolean result = task.get();
        boolean success = result != null && result;
        LogUtils.info("encrypt database " + name + ", result:" + success);
        return success;
    }

    public static boolean migrateDatabase(String oldPath, String dir, String newName, String key) {
        final String newPath = dir + "/" + newName;
        // Opens or creates the target file with the key, so everything exported below is stored
        // encrypted.
        SQLiteDatabase newDatabase = DbManager.openDatabase(dir, newName, key);
        long main_start = System.currentTimeMillis();
        boolean result = true;
        try {
            if(LogUtils.isDebugBuild){
                LogUtils.debug("DBMigrationModel attach " + oldPath + " start at:" + main_start);
            }
            // An empty key attaches the old file as unencrypted, under the schema name old.
            newDatabase.execSQL(String.format("ATTACH DATABASE %s AS old KEY '';", DatabaseUtils.sqlEscapeString(oldPath)));
            newDatabase.beginTransaction();

            // sqlcipher_export copies the schema and rows of old into main, inside a transaction
            // committed by setTransactionSuccessful and endTransaction.
            DatabaseUtils.stringForQuery(newDatabase, "SELECT sqlcipher_export('main', 'old');", null);
            newDatabase.setTransactionSuccessful();
            newDatabase.endTransaction();
            // The old file's user_version is read and set on the new file, so version-based
            // upgrade checks see the same number.
            int user_version = (int)DatabaseUtils.longForQuery(newDatabase, "PRAGMA old.user_version;", null);
            newDatabase.execSQL("DETACH DATABASE old;");
            newDatabase.setVersion(user_version);
        }
        catch (Exception e) {
            LogUtils.error("export data encounter error");
            LogUtils.logThrowable(e);
            result = false;
        }

        finally {
            newDatabase.close();
        }
        if(LogUtils.isDebugBuild){
            LogUtils.debug("DBMigrationModel detach " + oldPath + " end at" + System.currentTimeMillis());
            LogUtils.debug("DBMigrationModel encrypt takes " +  (System.currentTimeMillis() - main_start));
        }

        // The original is deleted and replaced only after a successful export; if the rename
        // fails, the bytes are copied instead.
        if (result) {
            new File(oldPath).delete();
            if (!FileUtils.renameFile(newPath, oldPath)) {
                FileUtils.copyFile(newPath, oldPath);
            }
        }
        // Runs on every outcome: after a failure it removes the partial encrypted file, and after
        // a copy it removes the leftover.
        FileUtils.deleteAsync(newPath);

        return result;
    }

    /**
     * Recursively counts files whose extension matches .db in any case, and calls callback for
     * each one when callback is not null. listFiles returns null for a non-directory or an
     * unreadable folder, which counts as zero.
     */
    private static int countDatabases(File dir, Callback<File> callback) {
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            File child = files[i];
            if (child.isDirectory()) {
                count += countDatabases(child, callback);
            }
            else if (child.isFile() && FileUtils.getFileExtension(child.getName()).equalsIgnoreCase(".db")) {
                count += 1;
                if (callback != null) {
                    callback.onResult(child);
                }
            }
        }
        return count;
    }

    public static boolean encryptAllDatabases() {
        // Returns true only when the upgrade is not yet marked and at least one .db file exists; a
        // scan error leaves count at 0, which marks the upgrade as done.
        if (AppSessionManager.getUserSession().getDataManager().getLocalCache().isDbUpgraded()) {
            return false;
        }
        int count = 0;
        try {
            count = countDatabases(new File(FileUtils.dbDir), null);
        }
        catch (Exception e) {
            LogUtils.logThrowable(e);
        }
        if (count == 0) {
            AppSessionManager.getUserSession().getDataManager().getLocalCache().markDbUpgraded();
            return false;
        }
        return true;
    }

    /**
     * Reads the numbers after the first /buin_ and _user_ markers. Example:
     * .../buin_12_user_345/msg.db takes 12 from between the markers and 345 from up to the next
     * slash, returning (12, 345). A missing marker, no slash after the user number, or a
     * non-numeric part returns null.
     */
    public static Pair<Integer, Integer> parseBuinUser(String filePath) {
        try {
            int buinIndex = filePath.indexOf("/buin_");
            int userIndex = filePath.indexOf("_user_");
            if (buinIndex != -1 && userIndex != -1) {
                int internalIndex = filePath.substring("_user_".length() + userIndex).indexOf("/");
                if (internalIndex != -1) {
                    internalIndex += "_user_".length() + userIndex;
                    int buin = Integer.parseInt(filePath.substring("/buin_".length() + buinIndex, userIndex));
                    int user = Integer.parseInt(filePath.substring("_user_".length() + userIndex, internalIndex));
                    return new Pair<>(buin, user);
                }
            }
        } catch (Exception err) {
            LogUtils.logThrowable(err);
        }
        return null;
    }

    public static void scanAndEncrypt(final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task(){
            @Override
            public void run() throws Exception {
                int size = countDatabases(new File(FileUtils.dbDir), new Callback<File>() {
                    @Override
                    public void onResult(File file) {
                        Pair<Integer,Integer > pair = parseBuinUser(file.getPath());
                        // Files whose path lacks both numbers are counted but left unencrypted.
                        if(pair != null){
                            String codedKey = DbManager.DbOptions.buildKey(pair.first, pair.second);
                            encryptDatabase(file.getParent(),file.getName(),codedKey);
                        }
                    }
                });
                LogUtils.info("scanDbsAndEncrypt size:"+size);
                // Marked after every scan, whatever each migration returned, and the callback
                // always receives true on the main thread.
                AppSessionManager.getUserSession().getDataManager().getLocalCache().markDbUpgraded();
                if(callback != null){
                    TaskExecutors.getMainExecutor().execute(new Task(){
                        @Override
                        public void run() throws Exception {
                            callback.onResult(true);
                        }
                    });
                }
            }
        });
    }

}
