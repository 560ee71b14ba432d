/*
 * Fills pattern with args, then appends tag and pid, e.g. "hi", "Net", 42 gives "hi (Net:42)"; a
 * bad pattern yields an empty string.
 */
package im.xinda.youdu.lib.log;

public class PatternLogFormatter implements LogFormatter {
	@Override
	public String format(
			long time,
			int pid,
			String tag,
			LogLevel level,
			String pattern,
			Object... args) {
		try {
			final String msg = String.format(pattern, args);
			return String.format("%s (%s:%d)", msg, tag, pid);
		} catch (Exception e) {
			return "";
		}
	}
}
