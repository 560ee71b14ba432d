package im.xinda.youdu.lib.log;

public interface LogFormatter {
	/**
	 * Returns null or "" for nothing to log.
	 */
	String format(long time, int pid, String tag, LogLevel level, String pattern, Object... args);
}
