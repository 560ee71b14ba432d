/*
 * Formats each entry and writes it to Android's log under a fixed tag, mapping each LogLevel to a
 * log priority.
 */
package im.xinda.youdu.lib.log;

import android.util.Log;

/**
 * Writes formatted lines to the system log under the given tag.
 */
public class LogFileWriter implements Logger {
	/**
	 * Indexed by LogLevel ordinal, so this order must match the enum: Debug, Info, Warn, Error.
	 */
	private static final int[] PRIORITIES = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};

	private final String tag;
	private final LogFormatter formatter;

	public LogFileWriter(String tag, LogFormatter formatter) {
		this.tag = tag;
		this.formatter = formatter;
	}

	@Override
	public void log(long time, int pid, String threadName, LogLevel level, String pattern) {
		String content = formatter.format(time, pid, threadName, level, pattern);
		// An entry that the formatter turns into null or empty text is dropped.
		if (content != null && content.length() > 0) {
			Log.println(PRIORITIES[level.ordinal()], tag, content);
		}
	}
}
