/*
 * One test builds a ListDialog over a LoginActivity with two rows, a title and a negative button.
 * It records every string the item listener receives: a tapped row's text, the negative button's
 * text, and "/out_side" on cancel. The dialog's texts read in order: title, rows, then button.
 */
package im.xinda.youdu.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.ui.activities.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class ListDialogTest {
	/** As the session list's long press uses it: rows of options, the tapped one reported by its text. */
	@Test
	public void showsItsRowsAndReportsTheTappedRowTheButtonOrACancel() {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		List<String> heard = new ArrayList<>();
		ListDialog dialog = new ListDialog(screen, Arrays.asList("Delete conversation", "Pin to top"));
		dialog.withTitle("Bob").setNegativeText("Cancel");
		dialog.setItemClickListener(heard::add);
		dialog.show();
		Screen.idle();
		ListView rows = dialog.findViewById(R.id.dialog_listview);
		assertEquals(Arrays.asList("Bob", "Delete conversation", "Pin to top", "Cancel"), Screen.texts(dialog.getWindow().getDecorView()));

		// Index 1 is the second row, so "Pin to top" is reported, and the tap also dismisses the
		// dialog.
		shadowOf(rows).performItemClick(1);
		assertEquals(Arrays.asList("Pin to top"), heard);
		assertFalse(dialog.isShowing());

		dialog.show();
		// The negative button reports its own text, "Cancel", through the same listener as the
		// rows.
		dialog.findViewById(R.id.dialog_two).performClick();
		dialog.show();
		dialog.cancel();
		// Dialog.cancel delivers through a posted message, so the looper is drained before heard
		// is read.
		Screen.idle();
		assertEquals(Arrays.asList("Pin to top", "Cancel", "/out_side"), heard);
	}
}
