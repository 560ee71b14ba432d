package im.xinda.youdu.lib.log;

import android.os.Process;

/**
 * Stamps messages with the time, process id and thread name and passes those at or above the
 * configured level to the sink.
 */
public class LogHub {
	private final Logger sink;
	private final LogConfig config;

	public LogHub(Logger sink, LogConfig config) {
		this.sink = sink;
		this.config = config;
	}

	public void debug(String message) {
		log(LogLevel.LogLevelDebug, message);
	}

	public void info(String message) {
		log(LogLevel.LogLevelInfo, message);
	}

	public void warn(String message) {
		log(LogLevel.LogLevelWarn, message);
	}

	public void error(String message) {
		log(LogLevel.LogLevelError, message);
	}

	private void log(LogLevel level, String message) {
		if (level.ordinal() < config.getLevel().ordinal()) {
			return;
		}
		sink.log(System.currentTimeMillis(), Process.myPid(), Thread.currentThread().getName(), level, message);
	}
}
