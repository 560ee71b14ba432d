package im.xinda.youdu.lib.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every line to each added logger, in the order they were added.
 */
public class LogSinkGroup implements Logger {
	private final List<Logger> loggers = new CopyOnWriteArrayList<>();

	public void addLogger(Logger logger) {
		loggers.add(logger);
	}

	@Override
	public void log(long time, int pid, String tag, LogLevel level, String pattern) {
		for (Logger logger : loggers) {
			logger.log(time, pid, tag, level, pattern);
		}
	}
}
