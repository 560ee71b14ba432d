package im.xinda.youdu.lib.log;

/**
 * A sink for log lines.
 */
public interface Logger {
	void log(long time, int pid, String tag, LogLevel level, String pattern);
}
