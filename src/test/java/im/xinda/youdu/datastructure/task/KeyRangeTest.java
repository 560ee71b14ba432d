/*
 * Checks KeyRange.covers: a range with both a start and an end covers another range only if the
 * key matches and both bounds lie within its own. A range with only a start covers only ranges of
 * the same key that also have no end and start strictly later.
 */
package im.xinda.youdu.datastructure.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyRangeTest {
	@Test
	public void closedRangeCoversNarrowerRangeOfSameKeyOnly() {
		KeyRange wide = new KeyRange().setKey("s1").setStart(10).setEnd(20);
		assertTrue(wide.covers(new KeyRange().setKey("s1").setStart(10).setEnd(20)));
		assertTrue(wide.covers(new KeyRange().setKey("s1").setStart(12).setEnd(18)));
		// Start 9 lies below 10, so this range is not covered.
		assertFalse(wide.covers(new KeyRange().setKey("s1").setStart(9).setEnd(18)));
		assertFalse(wide.covers(new KeyRange().setKey("s2").setStart(12).setEnd(18)));
		// A range with no end is not covered by a closed one, even when its start lies inside.
		assertFalse(wide.covers(new KeyRange().setKey("s1").setStart(12)));
	}

	@Test
	public void openRangeCoversOnlyLaterOpenStarts() {
		KeyRange open = new KeyRange().setKey("s1").setStart(5);
		assertTrue(open.covers(new KeyRange().setKey("s1").setStart(6)));
		assertFalse(open.covers(new KeyRange().setKey("s1").setStart(5)));
		// An item of another type, TaskItem, is not covered.
		assertFalse(open.covers(new TaskItem("other")));
	}
}
