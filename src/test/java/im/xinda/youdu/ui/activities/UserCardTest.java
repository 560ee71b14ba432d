/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, of the colleague card
 * UserActivity as reached from the contacts tab. cardOf logs in, opens MainActivity, clicks
 * through the department and the name, and follows the started activity. It returns only once the
 * card's text contains the mobile number, which marks the profile as loaded. toggle finds a switch
 * by climbing from a label to the nearest ancestor holding a SwitchView. pick taps a row, picks a
 * menu entry and returns the Intent the card handed to the host. The tests cover the rendered
 * fields, starring and online notice, the call, SMS, contact and mail intents, the avatar download
 * and home-screen pinning, and how the card rolls back when server endpoints are removed.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.widget.SwitchView;

/** A colleague's card (bob, as alice sees him), opened from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCardTest {

	/** alice taps bob in Engineering on the contacts tab. */
	private static UserActivity bobsCard() {
		return cardOf("Engineering", "Bob Li", "13800000002");
	}

	/** alice taps the colleague in the department on the contacts tab; the card shows once it has the mobile. */
	private static UserActivity cardOf(String dept, String name, String mobile) {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		MainActivity main = Screen.start(MainActivity.class, new Intent());
		Screen.click(main.findViewById(R.id.main_tab_ll), main.getString(R.string.contact));
		View org = main.findViewById(R.id.contact_fragment_pager);
		// The organisation tree loads asynchronously, so each click is retried inside waitFor
		// until Screen.click finds the text and returns true.
		Screen.waitFor(() -> Screen.click(org, dept));
		Screen.waitFor(() -> Screen.click(org, name));
		// Screen.follow returns the activity that MainActivity started; it is cast to the card
		// type.
		UserActivity card = (UserActivity) Screen.follow(main);
		Screen.waitFor(() -> Screen.text(card).contains(mobile));
		return card;
	}

	private static SwitchView toggle(Activity a, String label) {
		// The label and its switch sit in the same row, so the search walks up through parents
		// until one contains a SwitchView.
		View row = Screen.find(a.getWindow().getDecorView(), label);
		while (Screen.find(row, SwitchView.class) == null)
			row = (View) row.getParent();
		return Screen.find(row, SwitchView.class);
	}

	/** The user taps a detail row and picks entry in the menu it opens; returns what the card asked the host to start. */
	private static Intent pick(Activity card, String row, String entry) {
		Screen.click(card.getWindow().getDecorView(), row);
		Screen.choose(entry);
		// Robolectric's getNextStartedActivity removes the intent from the queue, so each pick
		// returns only what its own choice started.
		return shadowOf(card).getNextStartedActivity();
	}

	@Test
	public void showsTheColleagueStarsHimTurnsOnTheOnlineNoticeAndSendsAMessage() {
		UserActivity card = bobsCard();
		AppModelManager2 models = im.xinda.youdu.app.AppRuntime.getModelManager();
		// The first argument is the failure message, so a mismatch prints the card's whole text.
		assertTrue(Screen.text(card), Screen.text(card).contains("Bob Li | Engineering | " + card.getString(R.string.common_contacts)
				+ " | " + card.getString(R.string.online_notice) + " | " + card.getString(R.string.mobile_phone) + " | 13800000002 | "
				+ card.getString(R.string.landline) + " | 010-0002 | " + card.getString(R.string.email) + " | bob@standin.example"));

		toggle(card, card.getString(R.string.common_contacts)).performClick();
		// Starring is confirmed first in the local cache's frequent-contact list. The FileModel is
		// then checked to agree.
		Screen.waitFor(() -> models.getDataManager().getLocalCache().getFrequentContacts().contains(10002L));
		assertTrue(models.getFileModel().isFreqUser(10002));
		toggle(card, card.getString(R.string.online_notice)).performClick();
		Screen.waitFor(() -> models.getPushEventHandler().isUserOnline(10002));

		Screen.click(card.getWindow().getDecorView(), card.getString(R.string.send_message));
		// Sending a message closes the card. The chat is started with a session id made of the two
		// gids joined by a hyphen, "10001-10002".
		Screen.waitFor(card::isFinishing);
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("10001-10002", chat.getStringExtra("sessionId"));

		// opened again, the card shows both switches on
		UserActivity again = Screen.start(UserActivity.class, new Intent().putExtra("gid", 10002L));
		assertTrue(toggle(again, again.getString(R.string.common_contacts)).isOpened());
		assertTrue(toggle(again, again.getString(R.string.online_notice)).isOpened());
	}

	@Test
	public void numbersAndEmailGoToTheDialerMessagesContactsAndMail() {
		UserActivity card = bobsCard();
		Intent dial = pick(card, "13800000002", UserActivity.TAG_CALL);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());

		// The same number row offers both the dialer (tel:) and SMS (smsto:) entries. Each pick
		// consumes its own started intent.
		Intent sms = pick(card, "13800000002", UserActivity.TAG_SEND);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000002", sms.getDataString());

		Screen.click(card.getWindow().getDecorView(), "010-0002");
		// Saving the landline goes through a second menu, create new contact, which builds an
		// ACTION_INSERT intent carrying name, company and phone.
		Screen.choose(UserActivity.TAG_SAVE);
		Screen.choose(card.getString(R.string.create_new_contact));
		Intent contact = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("Bob Li", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("Stand-in Trading Co.", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("010-0002", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		Intent mail = pick(card, "bob@standin.example", UserActivity.TAG_EMAIL);
		assertEquals("mailto:bob@standin.example", mail.getDataString());
	}

	@Test
	public void showsTheAvatarTheColleagueUploadedAndPinsHimToTheHomeScreen() {
		// External storage is reported as mounted before the avatar bitmap is cached.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The colleague logs in first and caches a solid green 48×48 bitmap as his avatar. The
		// test then waits until the server's profile for him holds an avatar id.
		AppModelManager2 bob = StandInLogin.as("bob");
		Bitmap green = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		bob.getAttachmentModel().cacheBitmap(green);
		Screen.waitFor(() -> StandInServer.get().profileOf("bob").getString("avatar") != null);

		UserActivity card = bobsCard();
		AppModelManager2 alice = im.xinda.youdu.app.AppRuntime.getModelManager();
		// downloaded: the card's avatar record names the file bob uploaded
		String uploaded = StandInServer.get().profileOf("bob").getString("avatar");
		Screen.waitFor(() -> alice.getAttachmentModel().getCachedFile("10002") != null
				&& uploaded.equals(alice.getAttachmentModel().getCachedFile("10002").getFileId()));
		card.findViewById(R.id.profile_head_imageview).performClick();
		Screen.idle();
		assertTrue(card.getFragment().isShown());
		Bitmap shown = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.fragment_head_img)).getDrawable()).getBitmap();
		// The centre pixel (24, 24) of the 48×48 image is checked with a tolerance, strong green
		// and little red, rather than for an exact colour.
		assertTrue(Color.green(shown.getPixel(24, 24)) > 200 && Color.red(shown.getPixel(24, 24)) < 60);

		Screen.click(card.getWindow().getDecorView(), card.getString(R.string.more));
		Screen.choose(card.getString(R.string.add_to_desktop));
		ShortcutManager shortcuts = card.getSystemService(ShortcutManager.class);
		// Pinning goes through ShortcutManager. The shortcut's intent carries the gid that a card
		// is opened with.
		Screen.waitFor(() -> !shortcuts.getPinnedShortcuts().isEmpty());
		ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
		assertEquals("Bob Li", pinned.getShortLabel().toString());
		assertEquals(10002L, pinned.getIntent().getLongExtra("gid", 0));
	}

	@Test
	public void whenTheServerRefusesTheCardSaysSoAndPutsTheSwitchBack() {
		UserActivity card = cardOf("Sales", "Carol Wang", "13800000003");
		AppModelManager2 models = im.xinda.youdu.app.AppRuntime.getModelManager();
		// The current starred state is read first, so the test holds whichever way the switch
		// starts. It also decides which failure text is expected.
		boolean starred = models.getFileModel().isFreqUser(10003);
		// Removing the key-value setting and single-session endpoints makes both the star change
		// and starting a conversation fail.
		StandInServer.get().withoutEndpoints(YDURL.Setting.KeyValueSet.getUrl(), YDURL.Session.CreateSingle.getUrl());
		try {
			SwitchView star = toggle(card, card.getString(R.string.common_contacts));
			star.performClick();
			String hint = card.getString(R.string.fs_please_check_network,
					card.getString(starred ? R.string.failed_to_del_common_contact : R.string.failed_to_add_common_contact));
			Screen.waitFor(() -> Screen.text(card).contains(hint));
			// The toggle is looked up again on each check, and it must return to the state it had
			// before the click.
			Screen.waitFor(() -> toggle(card, card.getString(R.string.common_contacts)).isOpened() == starred);
			assertEquals(starred, models.getFileModel().isFreqUser(10003));

			Screen.click(card.getWindow().getDecorView(), card.getString(R.string.send_message));
			Screen.waitFor(() -> Screen.text(card).contains(card.getString(R.string.failed_to_start_up_conversation)));
			// When the conversation cannot start, the card shows the failure text and stays open.
			assertFalse(card.isFinishing());
		} finally {
			// Called with no endpoints in finally, so the removal ends with this test whether it
			// passed or failed.
			StandInServer.get().withoutEndpoints();
		}
	}
}
