package im.xinda.youdu.utils;

import im.xinda.youdu.AppResources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts and calendar arithmetic, in the default time zone.
 */
public class TimeFormatter {

	public static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * The full date and minute, e.g. "2017-03-05 09:07".
	 */
	public static String format(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	/**
	 * The short form used in lists: "09:07" today, "yesterday 09:07", "03-05 09:07" this year,
	 * "2016-03-05 09:07" before.
	 */
	public static String formatTime(long time) {
		return formatTime(time, false);
	}

	/**
	 * full gives the date and minute whatever the day.
	 */
	public static String formatTime(long time, boolean full) {
		if (full) {
			return format(time);
		}
		long now = System.currentTimeMillis();
		int days = dayDiff(time, now);
		if (days == 0) {
			return format("HH:mm", time);
		}
		if (days == 1) {
			return ResourceUtils.getString(AppResources.StringRes.yesterday) + " " + format("HH:mm", time);
		}
		if (field(time, Calendar.YEAR) == field(now, Calendar.YEAR)) {
			return format("MM-dd HH:mm", time);
		}
		return format(time);
	}

	/**
	 * Minutes and seconds of a length, with hours when there are any: 65000 gives "01:05",
	 * 3725000 gives "1:02:05".
	 */
	public static String formatDuration(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Compares the calendar days of two times: negative, 0 or positive as first is on an earlier,
	 * the same or a later day.
	 */
	public static int compareDates(long first, long second) {
		return Long.compare(startOfDay(first), startOfDay(second));
	}

	/**
	 * Calendar days from one time to a later one; 0 on the same day.
	 */
	public static int dayDiff(long from, long to) {
		return (int) Math.round((startOfDay(to) - startOfDay(from)) / (24 * 3600 * 1000.0));
	}

	/**
	 * Calendar months from one time to a later one; 0 in the same month.
	 */
	public static int monthDiff(long from, long to) {
		return (field(to, Calendar.YEAR) - field(from, Calendar.YEAR)) * 12
				+ field(to, Calendar.MONTH) - field(from, Calendar.MONTH);
	}

	public static int currentHour() {
		return field(System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
	}

	public static int currentDay() {
		return dayOf(System.currentTimeMillis());
	}

	/**
	 * The day of the month of a time.
	 */
	public static int dayOf(long time) {
		return field(time, Calendar.DAY_OF_MONTH);
	}

	private static int field(long time, int field) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(field);
	}

	private static long startOfDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
