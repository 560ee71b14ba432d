/*
 * Follows the app's start from the DefaultActivity launcher. The first test follows each started
 * screen, waiting at the migration screen whenever it appears, until the tampered-edition screen
 * shows or nothing more is started. The second writes an unencrypted database into a login folder
 * under FileUtils.dbDir so that the migration screen appears and then hands over to
 * LaunchActivity. The third starts LoginActivity directly and checks its login form.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.tencent.wcdb.database.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.testing.Screen;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherReachesTamperedScreen() {
		Activity screen = Screen.start(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
		// The loop stops when the tampered screen is reached or when follow gives null, and the
		// assertion after the loop reports the null case.
		while (screen != null && !(screen instanceof TamperedShowActivity)) {
			Activity from = screen;
			// with databases of an earlier login, the migration screen opens the splash once its scan is done
			if (from instanceof DBMigrationActivity)
				Screen.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
			screen = Screen.follow(from);
		}
		assertNotNull("the signature check stops the start", screen);
		assertTrue(Screen.text(screen).contains(screen.getString(R.string.current_edition_is_not_genuine)));
	}

	@Test
	public void databasesOfAnEarlierLoginAreEncryptedBehindTheMigrationScreen() {
		String dir = FileUtils.dbDir + "/buin_707070_user_45";
		new File(dir).mkdirs();
		// A table is created so the file under the login folder is an actual database that the
		// start has to encrypt.
		SQLiteDatabase plain = DbManager.openDatabase(dir, "old.db", null);
		plain.execSQL("CREATE TABLE t (a TEXT)");
		plain.close();
		Activity migration = Screen.follow(Screen.start(DefaultActivity.class, new Intent(Intent.ACTION_MAIN)));
		assertTrue(migration instanceof DBMigrationActivity);
		assertEquals(migration.getString(R.string.data_encrypting), ((TextView) migration.findViewById(R.id.textHint)).getText().toString());
		Screen.waitFor(() -> shadowOf(migration).peekNextStartedActivity() != null);
		assertEquals(LaunchActivity.class.getName(), shadowOf(migration).getNextStartedActivity().getComponent().getClassName());
		// Deletes the login folder so the next start finds no earlier databases.
		FileUtils.deleteRecursively(new File(dir));
	}

	@Test
	public void loggedOutStartBehindTheCheckShowsLogin() {
		Activity login = Screen.start(LoginActivity.class, new Intent());
		assertEquals(login.getString(R.string.login), Screen.texts(login.findViewById(R.id.toolbar)).get(0));
		assertNotNull(login.findViewById(R.id.app_login_user));
		assertNotNull(login.findViewById(R.id.app_login_password));
	}
}
