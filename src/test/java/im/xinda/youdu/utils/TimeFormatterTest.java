/*
 * Checks TimeFormatter's list times, durations and calendar differences against times built in the
 * default time zone.
 */
package im.xinda.youdu.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import im.xinda.youdu.AppResources;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
	/**
	 * month is 1-based here and shifted to Calendar's 0-based month; clear() zeroes seconds and
	 * milliseconds, so at(y, 3, 5, 0, 1) is exactly 00:01 on the fifth of March.
	 */
	private static long at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	@Test
	public void listTimesShortenByHowRecentTheyAre() {
		Calendar now = Calendar.getInstance();
		// Today at 00:07; seconds are left as they are, and the expected formats show only hours
		// and minutes.
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 7);
		long today = now.getTimeInMillis();
		assertEquals("00:07", TimeFormatter.formatTime(today));
		int year = now.get(Calendar.YEAR);
		assertEquals((year - 1) + "-03-05 09:07", TimeFormatter.formatTime(at(year - 1, 3, 5, 9, 7)));
		// One day back gives the yesterday label with the time; two days back gives month and day,
		// with the year only when the step crossed into last year.
		now.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(ResourceUtils.getString(AppResources.StringRes.yesterday) + " 00:07",
				TimeFormatter.formatTime(now.getTimeInMillis()));
		now.add(Calendar.DAY_OF_MONTH, -1);
		long earlier = now.getTimeInMillis();
		assertEquals(TimeFormatter.format(now.get(Calendar.YEAR) == year ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm", earlier),
				TimeFormatter.formatTime(earlier));
		assertEquals(TimeFormatter.format(today), TimeFormatter.formatTime(today, true));
	}

	@Test
	public void durationsAndCalendarDifferences() {
		// 65000 ms is 1 min 5 s, shown as 01:05; 3725000 ms is 1 h 2 min 5 s, shown as 1:02:05; a
		// negative duration shows as 00:00.
		assertEquals("01:05", TimeFormatter.formatDuration(65000));
		assertEquals("1:02:05", TimeFormatter.formatDuration(3725000));
		assertEquals("00:00", TimeFormatter.formatDuration(-5));
		// dayDiff counts calendar days, so 23:59 to 00:01 is two minutes apart yet one day;
		// monthDiff likewise gives 1 from the last day of one year to the first of the next.
		assertEquals(1, TimeFormatter.dayDiff(at(2017, 3, 4, 23, 59), at(2017, 3, 5, 0, 1)));
		assertEquals(0, TimeFormatter.compareDates(at(2017, 3, 5, 0, 1), at(2017, 3, 5, 23, 59)));
		assertEquals(-1, Integer.signum(TimeFormatter.compareDates(at(2016, 12, 31, 23, 0), at(2017, 1, 1, 1, 0))));
		assertEquals(1, TimeFormatter.monthDiff(at(2016, 12, 31, 0, 0), at(2017, 1, 1, 0, 0)));
		assertEquals(5, TimeFormatter.dayOf(at(2017, 3, 5, 12, 0)));
	}
}
