package im.xinda.youdu.lib.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The message as given, after its time, level, tag and pid:
 * "2017-03-05 09:07:01.250 I [main:12] hi".
 */
public class PlainLogFormatter implements LogFormatter {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	@Override
	public String format(long time, int pid, String tag, LogLevel level, String pattern, Object... args) {
		if (pattern == null) {
			return null;
		}
		String date;
		synchronized (dateFormat) {
			date = dateFormat.format(new Date(time));
		}
		return date + " " + "DIWE".charAt(level.ordinal()) + " [" + tag + ":" + pid + "] " + pattern;
	}
}
