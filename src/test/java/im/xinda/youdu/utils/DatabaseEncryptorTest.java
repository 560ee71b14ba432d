/*
 * Builds a plain database in an account folder, runs DatabaseEncryptor.scanAndEncrypt, and checks
 * that the file was replaced by one that opens with the account's key and keeps its row and
 * version.
 */
package im.xinda.youdu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.wcdb.DatabaseUtils;
import com.tencent.wcdb.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.testing.Screen;

@RunWith(RobolectricTestRunner.class)
public class DatabaseEncryptorTest {
	/**
	 * The file system's identity of the file (an inode on Unix) stays the same when a file is
	 * written in place and changes when a new file takes the same name.
	 */
	private static Object fileKey(String path) throws IOException {
		return Files.readAttributes(Paths.get(path), BasicFileAttributes.class).fileKey();
	}

	/** The launcher's migration: every database under buin_N_user_M is rewritten (a new file under the same name), rows and version kept. */
	@Test
	public void scanAndEncryptRewritesAccountDatabasesKeepingRowsAndVersion() throws IOException {
		String dir = FileUtils.dbDir + "/buin_707070_user_45";
		new File(dir).mkdirs();
		// A null key opens the database unencrypted, as it is before the migration.
		SQLiteDatabase plain = DbManager.openDatabase(dir, "old.db", null);
		plain.execSQL("CREATE TABLE t (a TEXT)");
		plain.execSQL("INSERT INTO t VALUES (?)", new Object[]{"kept"});
		plain.setVersion(7);
		plain.close();
		Object before = fileKey(dir + "/old.db");

		// A one-element array lets the callback lambda set the flag that waitFor polls.
		final boolean[] done = {false};
		DatabaseEncryptor.scanAndEncrypt(ok -> done[0] = ok);
		Screen.waitFor(() -> done[0]);

		assertFalse(before.equals(fileKey(dir + "/old.db")));
		assertFalse(DatabaseEncryptor.encryptAllDatabases());
		// buildKey(707070, 45) uses the same buin and user numbers as the folder name
		// buin_707070_user_45.
		SQLiteDatabase back = DbManager.openDatabase(dir, "old.db", DbManager.DbOptions.buildKey(707070, 45));
		assertEquals(7, back.getVersion());
		assertEquals("kept", DatabaseUtils.stringForQuery(back, "SELECT a FROM t", null));
		back.close();
		assertFalse(new File(dir, "encryptedold.db").exists());
		assertFalse(DatabaseEncryptor.encryptDatabase(dir, "missing.db", "k"));
		FileUtils.deleteRecursively(new File(dir));
	}
}
