/*
 * Tests the clear-storage screen opened from Settings. Files are written into the image cache and
 * the temporary folder with backdated modification times; the screen's cleanup then deletes the
 * expired ones, reports their count and total size, and shows the app's storage size. Each wait
 * advances the main looper clock so the timed progress steps can run to the end.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Settings → clear storage. */
@RunWith(RobolectricTestRunner.class)
public class FileCacheClearJobTest {

	/**
	 * Writes size zero bytes, creating any missing parent folders, then backdates the modification
	 * time by ageMillis; the assert fails if the file system refuses the new time.
	 */
	static File file(String dir, String name, int size, long ageMillis) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		assertTrue(f.setLastModified(System.currentTimeMillis() - ageMillis));
		return f;
	}

	@Test
	public void expiredCacheFilesAreDeletedAndStorageIsShown() throws IOException {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		// The temporary folder is per login, so its path is asked of the logged-in data manager.
		String tmp = alice.getDataManager().getPath(FileUtils.PathType.Tmp);
		long hour = TimeUnit.HOURS.toMillis(1);
		// cached images and media are kept three days, temporary files two hours
		File oldImage = file(FileUtils.imageCacheDir, "old.jpg", 1000, 10 * 24 * hour);
		// Three hours is within the image limit, so this image stays, while oldTmp, also three
		// hours old, exceeds the temporary limit.
		File recentImage = file(FileUtils.imageCacheDir, "recent.jpg", 10, 3 * hour);
		File oldTmp = file(tmp, "old.tmp", 500, 3 * hour);
		File freshTmp = file(tmp, "fresh.tmp", 10, 0);

		// The SettingJobsTest helpers open Settings from the Me tab and tap the clear-storage
		// entry.
		Activity clear = SettingJobsTest.tap(SettingJobsTest.openFromMe(R.string.setting), R.string.clear_storage);
		TextView result = (TextView) clear.findViewById(R.id.file_clear_result_textview);
		TextView appSize = (TextView) clear.findViewById(R.id.clear_youdu_textivew);
		// the progress bar moves in 17 ms steps until the cleanup reports its result; then the storage is measured again
		Screen.waitFor(() -> {
			// Each poll moves the main looper clock on by 100 ms, letting the timed progress steps
			// run.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return result.isShown() && appSize.getText().length() > 0;
		});
		// Two files are deleted, 1000 + 500 = 1500 bytes, and the result shows the formatted size
		// without spaces.
		assertEquals(clear.getString(R.string.fs2_deleting_temple_files, "2", FileUtils.formatFileSize(1500).replace(" ", "")), result.getText().toString());
		assertFalse(oldImage.exists());
		assertFalse(oldTmp.exists());
		assertTrue(recentImage.exists());
		assertTrue(freshTmp.exists());

		// The size is shown split over a number view and a unit view, so they are joined with a
		// space before comparing.
		String shown = FileUtils.formatFileSize(alice.getFileDataModel().getCacheSize());
		assertEquals(shown, appSize.getText() + " "
				+ ((TextView) clear.findViewById(R.id.clear_youdu_unit_textivew)).getText());
		// the app's share of the storage varies; the advice around it is the one for a small share
		String[] advice = clear.getString(R.string.fs2_current_ocupation_no_clearing_advise, "Youdu", "\n").split("\n");
		assertTrue(Screen.text(clear), Screen.text(clear).contains(advice[0]) && Screen.text(clear).contains(advice[1]));
	}

	@Test
	public void aCleanupThatFindsNothingExpiredSaysSo() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Activity clear = SettingJobsTest.tap(SettingJobsTest.openFromMe(R.string.setting), R.string.clear_storage);
		TextView result = (TextView) clear.findViewById(R.id.file_clear_result_textview);
		Screen.waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return result.isShown();
		});
		// With nothing expired, the result shows 0 files and a formatted size of zero.
		assertEquals(clear.getString(R.string.fs2_deleting_temple_files, "0", FileUtils.formatFileSize(0).replace(" ", "")), result.getText().toString());
	}
}
