/*
 * Drives the profile editing screens the way a user would, checking each saved change both at
 * StandInServer and back on screen. meTab logs in and opens the Me tab, storing the started
 * MainActivity in main, so it must run before profile, which taps the user's name on that tab and
 * waits until the profile has loaded. modify serves every one-field editor: it opens the row's
 * editor, types and saves, then hands the editor back so a test can wait for it to finish or save
 * again. The second test makes the shared server refuse changes and restores it in a finally
 * block.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.adapter.FragmentPagerListAdapter;

/** Alice edits her own profile from the Me tab; the stand-in keeps what she changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobTest {
	/**
	 * Set by meTab and read by profile, which follows the activity started from it.
	 */
	private MainActivity main;

	/** alice's Me tab. */
	private View meTab() {
		Screen.grantPermissions();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInLogin.as("alice");
		main = Screen.start(MainActivity.class, new Intent());
		Screen.click(main.findViewById(R.id.main_tab_ll), main.getString(R.string.me));
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		// The Me page is looked up through the pager's adapter at the TAB_MINE index; its
		// fragment's root view is what later clicks and text checks search.
		return ((FragmentPagerListAdapter) pager.getAdapter()).findFragment(pager, MainActivity.TAB_MINE).getView();
	}

	/** alice taps her head on the Me tab; the profile shows once her details arrived. */
	private ProfileActivity profile(View me) {
		// The name is read from the server at call time, so the row to tap always matches the
		// server's current value.
		String name = StandInServer.get().profileOf("alice").getString("chsName");
		// Retried until the click finds the name, which only shows once the Me tab has its
		// profile.
		Screen.waitFor(() -> Screen.click(me, name));
		ProfileActivity profile = (ProfileActivity) Screen.follow(main);
		// The email only appears once the details have arrived, which is the signal that the
		// profile is ready for edits.
		Screen.waitFor(() -> Screen.text(profile).contains("alice@standin.example"));
		return profile;
	}

	/** Taps the row, types value into the editor it opens and saves. */
	private static Activity modify(Activity from, View screen, String row, String value) {
		Screen.waitFor(() -> Screen.click(screen, row));
		Activity editor = Screen.follow(from);
		// The editor is whatever activity the row started, and its text field is found by type, so
		// one helper covers the signature, name and email editors.
		Screen.find(editor.getWindow().getDecorView(), EditText.class).setText(value);
		Screen.click(editor.getWindow().getDecorView(), editor.getString(R.string.save));
		return editor;
	}

	@Test
	public void changesSignatureNameGenderAndAvatarAtTheServer() throws Exception {
		View me = meTab();
		// Tapping the row that shows the department text opens the editor whose saved value the
		// server keeps as "signature".
		Activity signature = modify(main, me, "Engineering", "Out until Monday");
		// Saving finishes the editor; only after that is the server value checked.
		Screen.waitFor(signature::isFinishing);
		assertEquals("Out until Monday", StandInServer.get().profileOf("alice").getString("signature"));
		Screen.waitFor(() -> Screen.text(me).contains("Out until Monday"));

		ProfileActivity profile = profile(me);
		// The name row is found by its label string on the profile screen, not by id.
		Activity name = modify(profile, profile.getWindow().getDecorView(), profile.getString(R.string.name_str), "Alice Zhou");
		Screen.waitFor(name::isFinishing);
		assertEquals("Alice Zhou", StandInServer.get().profileOf("alice").getString("chsName"));
		Screen.waitFor(() -> Screen.text(profile).contains("Alice Zhou"));

		Screen.click(profile.getWindow().getDecorView(), profile.getString(R.string.gender));
		Activity gender = Screen.follow(profile);
		// The male option is read from profile's strings; the assertion below expects the server
		// to store that choice as gender 0.
		Screen.click(gender.getWindow().getDecorView(), profile.getString(R.string.male));
		Screen.click(gender.getWindow().getDecorView(), profile.getString(R.string.save));
		Screen.waitFor(gender::isFinishing);
		assertEquals(0, StandInServer.get().profileOf("alice").getIntValue("gender"));
		Screen.waitFor(() -> Screen.text(profile).contains(profile.getString(R.string.male)));

		// the head row: from the album, a red picture is cropped and uploaded
		File photo = new File(profile.getCacheDir(), "photo.png");
		// A 64x64 bitmap of one colour makes the crop check independent of where the crop lands,
		// since every pixel of the result should be red.
		Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// the head row is one row: its label, then the head at 48 dp beside it
		View label = Screen.find(profile.getWindow().getDecorView(), profile.getString(R.string.head));
		View head = profile.findViewById(R.id.list_group_item_headview);
		// Converts dp to pixels: at density 1.0 side is 48, so the head must measure "48x48"; at
		// density 1.5 it would be 72.
		int side = Math.round(48 * profile.getResources().getDisplayMetrics().density);
		assertEquals(side + "x" + side, head.getWidth() + "x" + head.getHeight());
		int[] l = new int[2], h = new int[2];
		label.getLocationInWindow(l);
		head.getLocationInWindow(h);
		// The label must end at or left of the head's left edge, and their vertical spans must
		// overlap (label top above head bottom, head top above label bottom), so the two sit side
		// by side in one row.
		assertTrue(l[0] + label.getWidth() <= h[0] && l[1] < h[1] + side && h[1] < l[1] + label.getHeight());
		assertTrue(Screen.tap(profile.getWindow().getDecorView(), profile.getString(R.string.head)));
		// The chooser dialog lists both sources, joined by " | " as Screen.text joins texts.
		assertTrue(Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(profile.getString(R.string.take_pic) + " | " + profile.getString(R.string.select_from_album)));
		Screen.choose(profile.getString(R.string.select_from_album));
		Intent[] album = {null};
		// getNextStartedActivity consumes each queued intent, so retries move past other starts
		// until one targets AlbumActivity; the one-element array carries that intent out of the
		// lambda.
		Screen.waitFor(() -> (album[0] = shadowOf(profile).getNextStartedActivity()) != null
				&& album[0].getComponent().getClassName().equals(AlbumActivity.class.getName()));
		// The test supplies the album's answer itself: one picture, "size" 1, with its path under
		// "path0".
		shadowOf(profile).receiveResult(album[0], Activity.RESULT_OK, new Intent().putExtra("size", 1).putExtra("path0", photo.getPath()));
		AvatarEditActivity edit = (AvatarEditActivity) Screen.follow(profile);
		// Cropping waits until the edit screen has put the picture into ivPicture.
		Screen.waitFor(() -> ((ImageView) edit.findViewById(R.id.ivPicture)).getDrawable() != null);
		edit.findViewById(R.id.cropImage).performClick();
		AvatarPreviewActivity preview = (AvatarPreviewActivity) Screen.follow(edit);
		Bitmap cropped = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.ivPreview)).getDrawable()).getBitmap();
		// The centre pixel of the preview bitmap shows that the crop came from the red picture.
		assertEquals(Color.RED, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));
		preview.findViewById(R.id.confirm).performClick();
		Screen.waitFor(preview::isFinishing);
		// Only the presence of an avatar value is checked, not its content.
		assertTrue(StandInServer.get().profileOf("alice").getString("avatar") != null);
	}

	/** The user saves again; the dialog the editor shows says expected. */
	private static void saveShows(Activity editor, String expected) {
		// Save is clicked on the editor that is already open, so one editor can be tried against
		// several server answers; the wait needs a dialog whose text contains the expected
		// message.
		Screen.click(editor.getWindow().getDecorView(), editor.getString(R.string.save));
		Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(expected));
	}

	@Test
	public void refusedChangesShowAsTheServerCodeMaps() {
		ProfileActivity profile = profile(meTab());
		try {
			// The shared server now refuses updates with this code, which the editor is expected
			// to show as banned_on_profile_modification.
			StandInServer.get().refuseProfileChanges(1045);
			Activity email = modify(profile, profile.getWindow().getDecorView(), profile.getString(R.string.email), "alice@elsewhere.example");
			saveShows(email, email.getString(R.string.banned_on_profile_modification));
			StandInServer.get().refuseProfileChanges(1044);
			// 1044 maps to a message formatted with the modify_profile label.
			saveShows(email, email.getString(R.string.fs_not_support_due_to_rtx_running, email.getString(R.string.modify_profile)));
			// The refusal is cleared first and then the update endpoint is removed, so only the
			// missing endpoint decides the message.
			StandInServer.get().refuseProfileChanges(0);
			StandInServer.get().withoutEndpoints(YDURL.Organization.UserUpdate.getUrl());
			saveShows(email, email.getString(R.string.server_too_old_please_contact_admin_to_upgrade));
			// After all three failures the server still holds the original email and the editor
			// stays open.
			assertEquals("alice@standin.example", StandInServer.get().profileOf("alice").getString("email"));
			assertFalse(email.isFinishing());
		} finally {
			// Resets the singleton server even when an assertion fails, so later tests see a
			// normal server.
			StandInServer.get().refuseProfileChanges(0);
			StandInServer.get().withoutEndpoints();
		}
	}
}
