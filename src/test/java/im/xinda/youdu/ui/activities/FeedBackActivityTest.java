package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/**
 * Suggestions from the About screen: a description, attachments and the app's log, zipped, go to the feedback service.
 * The log writer keeps the storage path of the test that ran first, so the test that sends the day's log runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedBackActivityTest {
	/**
	 * Path of the feedback service; it selects feedback requests from the server's report log and
	 * names the endpoint to cut off.
	 */
	private static final String FEEDBACK = "/v3/api/jghelper/feedback";

	@After
	public void close() {
		Screen.closeAll();
	}

	/** Logged in, the phone's storage (where the app keeps its logs) there, at Me > About > Suggestions. */
	static FeedBackActivity open() {
		// Reports external storage as mounted, where the app writes its logs, before logging in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Screen.grantPermissions();
		StandInLogin.as("alice");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		Screen.click(main.findViewById(R.id.main_tab_ll), main.getString(R.string.me));
		assertTrue(Screen.click(main.findViewById(R.id.main_viewpager), main.getString(R.string.about)));
		// follow opens the activity that the previous screen just started.
		Activity about = Screen.follow(main);
		assertTrue(Screen.click(about.getWindow().getDecorView(), about.getString(R.string.suggestions)));
		return (FeedBackActivity) Screen.follow(about);
	}

	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog has been shown or the latest one is no longer showing, so
		// waits on this helper poll until a dialog appears.
		return d == null || !d.isShowing() ? null : Screen.text(d.getWindow().getDecorView());
	}

	static List<JSONObject> sent() {
		List<JSONObject> out = new ArrayList<>();
		// Keeps only requests to the feedback path, in the order they were recorded.
		for (JSONObject r : StandInServer.get().reports())
			if (FEEDBACK.equals(r.getString("path")))
				out.add(r);
		return out;
	}

	static List<String> zipped(JSONObject report) throws Exception {
		List<String> names = new ArrayList<>();
		// The zipped bytes are the report's files upload; entry names are cut to the part after
		// the last slash, so folder paths inside the zip don't affect the comparison.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(report.getJSONObject("uploads").getBytes("files")))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; )
				names.add(e.getName().replaceAll(".*/", ""));
		}
		return names;
	}

	/** The user picks a file (made here with that name) as attachment. */
	static void attach(FeedBackActivity feedback, String name) throws Exception {
		assertTrue(Screen.click(feedback.getWindow().getDecorView(), feedback.getString(R.string.attachment)));
		Screen.choose(feedback.getString(R.string.file));
		// The picker never runs: its request intent is taken, and a result with pathSize 1 and
		// path0 set to the new file is fed back as if the user had chosen one file.
		Intent picker = shadowOf(feedback).getNextStartedActivityForResult().intent;
		File file = new File(feedback.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("what " + name + " holds").getBytes());
		}
		shadowOf(feedback).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("pathSize", 1).putExtra("path0", file.getPath()));
		Screen.idle();
		// The file name must appear on the screen, which shows that the result was accepted as an
		// attachment.
		assertTrue(Screen.text(feedback), Screen.text(feedback).contains(name));
	}

	/** Submits while the feedback service cannot be reached, until the failure is shown. */
	static void submitWhileUnreachable(FeedBackActivity feedback) {
		// The finally block restores the endpoint even if the wait fails, so later submits and
		// tests reach the service.
		StandInServer.get().withoutEndpoints(FEEDBACK);
		try {
			submit(feedback);
			Screen.waitFor(() -> dialog() != null && dialog().contains(feedback.getString(R.string.feedback_failed_hint)));
		} finally {
			StandInServer.get().withoutEndpoints();
		}
	}

	static void submit(FeedBackActivity feedback) {
		assertTrue(Screen.click(feedback.getWindow().getDecorView(), feedback.getString(R.string.submit)));
	}

	@Test
	public void aDescriptionWithAnAttachmentAndTheLogIsSent() throws Exception {
		FeedBackActivity feedback = open();
		// The log file is written after login, so the test waits until it exists before expecting
		// it in the zip.
		Screen.waitFor(() -> new File(LogUtils.getLogFilePath()).isFile());
		assertEquals(String.join(" | ", feedback.getString(R.string.suggestions), "*" + feedback.getString(R.string.problem_description),
				feedback.getString(R.string.please_descript_your_problem), feedback.getString(R.string.attachment),
				feedback.getString(R.string.optional_attachment_hint), feedback.getString(R.string.upload_log), feedback.getString(R.string.submit)),
				Screen.text(feedback));
		((EditText) feedback.findViewById(R.id.feedback_edtx)).setText("The chat list freezes after a call");
		attach(feedback, "screen.txt");

		int before = sent().size();
		submit(feedback);
		Screen.waitFor(() -> dialog() != null && dialog().contains(feedback.getString(R.string.feedback_send_success_hint)));
		// The first report after the noted count is the one this submit produced.
		JSONObject report = sent().get(before);
		assertEquals("The chat list freezes after a call", report.getString("content"));
		assertEquals(10001, report.getLongValue("gid"));
		// The zip holds the attachment first, then the log file under the name LogUtils gives.
		assertEquals("the attachment and the day's log, zipped", "[screen.txt, " + new File(LogUtils.getLogFilePath()).getName() + "]", zipped(report).toString());
		assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), feedback.getString(R.string.confirm_and_back)));
		// Confirming the success dialog closes the screen.
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void nothingGoesWithoutADescriptionAndAFailedSendCanBeRepeated() throws Exception {
		FeedBackActivity feedback = open();
		int before = sent().size();
		submit(feedback);
		// Without a description nothing is sent, and the screen's text ends with the prompt asking
		// for one.
		assertTrue(Screen.text(feedback).endsWith(feedback.getString(R.string.please_descript_your_problem)));
		assertEquals(before, sent().size());

		// the log is left out, and the service cannot be reached at first
		assertTrue(Screen.click(feedback.getWindow().getDecorView(), feedback.getString(R.string.upload_log)));
		((EditText) feedback.findViewById(R.id.feedback_edtx)).setText("Where is the dark mode?");
		submitWhileUnreachable(feedback);
		// A failed send adds no report.
		assertEquals(before, sent().size());
		// Send-again in the failure dialog repeats the submit with the same description.
		assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), feedback.getString(R.string.send_again)));
		Screen.waitFor(() -> sent().size() == before + 1);
		assertEquals("Where is the dark mode?", sent().get(before).getString("content"));
		// With the log unticked and no attachment, the report has no files upload at all.
		assertNull("no attachment, no log: nothing zipped", sent().get(before).getJSONObject("uploads").get("files"));
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void anAttachmentRemovedAfterAFailedSendWithTheDaysLogStaysOut() throws Exception {
		FeedBackActivity feedback = open();
		// the day's log is the only one
		try (FileOutputStream out = new FileOutputStream(LogUtils.getLogFilePath(), true)) {
			out.write("a line of the day\n".getBytes());
		}
		((EditText) feedback.findViewById(R.id.feedback_edtx)).setText("Sending stalls");
		attach(feedback, "first.txt");
		submitWhileUnreachable(feedback);
		// Cancel dismisses the failure dialog and leaves the form, with its first attachment, in
		// place.
		assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), feedback.getString(R.string.cancel)));
		attach(feedback, "second.txt");
		// the row's remove button takes it off
		View row = (View) Screen.find(feedback.findViewById(R.id.feedback_rv_file), "second.txt").getParent();
		// The row is the parent of the view showing the name, and its remove button drops that
		// attachment.
		assertTrue(Screen.click(row, feedback.getString(R.string.remove)));
		assertFalse(Screen.text(feedback).contains("second.txt"));
		int before = sent().size();
		submit(feedback);
		Screen.waitFor(() -> sent().size() == before + 1);
		// Only first.txt and the day's log are zipped; second.txt, added after the failed send and
		// then removed, is left out.
		assertEquals("[first.txt, " + new File(LogUtils.getLogFilePath()).getName() + "]", zipped(sent().get(before)).toString());
	}

	@Test
	public void ofSeveralLogsTheUserPicksOneOfTheLastTwoDays() throws Exception {
		FeedBackActivity feedback = open();
		File logs = new File(LogUtils.getLogFilePath()).getParentFile();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		// Writes logs for now and for 86,400,000 ms earlier, one day, named by date in the folder
		// LogUtils uses.
		for (long t : new long[]{now, now - 24 * 3600 * 1000L})
			try (FileOutputStream out = new FileOutputStream(new File(logs, day.format(t) + ".log"))) {
				out.write(("log of " + day.format(t)).getBytes());
			}
		((EditText) feedback.findViewById(R.id.feedback_edtx)).setText("Sync stopped yesterday");
		int before = sent().size();
		submit(feedback);
		// With more than one log present, submitting asks which one to send: yesterday, today, or
		// cancel.
		assertEquals(feedback.getString(R.string.select_log_to_send) + " | " + feedback.getString(R.string.yesterday) + " | "
				+ feedback.getString(R.string.today) + " | " + feedback.getString(R.string.cancel), dialog());
		Screen.choose(feedback.getString(R.string.yesterday));
		Screen.waitFor(() -> sent().size() == before + 1);
		// Only the chosen log is zipped, with no attachment.
		assertEquals("[" + day.format(now - 24 * 3600 * 1000L) + ".log]", zipped(sent().get(before)).toString());
	}
}
