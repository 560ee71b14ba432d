/*
 * Static logging facade: each call checks the level, drops null input, then lazily builds a hub
 * that sends each record to a LogFileWriter and a FileLogger. The level is Debug on internal
 * builds and Info otherwise, fixed at the first call. Filtering compares enum ordinals, so it
 * relies on LogLevel declaring Debug, Info, Warn and Error in rising order; a call is dropped when
 * the set level's ordinal is higher, e.g. Info drops debug but keeps warn.
 */
package im.xinda.youdu.lib.log;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.utils.AppUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {
	public static final String baseDir = FileUtils.packageTag;
	public static final String logDir = "/" + FileUtils.packageTag + "/Logs";
	public static final boolean isDebugBuild = AppUtils.isInternalBuild(AppRuntime.instance.getContext());

	private static LogHub logger;
	private static FileLogger fileLogger;

	private static LogLevel level;

	private static synchronized LogLevel resolveLevel() {
		if (level != null) {
			return level;
		}

		final boolean isDebug = AppUtils.isInternalBuild(AppRuntime.instance.getContext());
		if (isDebug) {
			level = LogLevel.LogLevelDebug;
		} else {
			level = LogLevel.LogLevelInfo;
		}
		return level;
	}

	/**
	 * Synchronized so concurrent first calls create only one hub and one FileLogger, whose
	 * constructor also queues the old-log sweep.
	 */
	private static synchronized LogHub getLogger() {
		if (logger == null) {
			final LogFileWriter writer = new LogFileWriter(LogUtils.baseDir, new PatternLogFormatter());
			fileLogger = new FileLogger(new PlainLogFormatter(), logDir);

			final LogSinkGroup group = new LogSinkGroup();
			group.addLogger(writer);
			group.addLogger(fileLogger);
			logger = new LogHub(group, new LogConfig(resolveLevel()));
			logger.info("LogUtils was created");
		}
		return logger;
	}

	public static void debug(String message) {
		if (resolveLevel().ordinal() > LogLevel.LogLevelDebug.ordinal()) {
			return;
		}

		if (message == null)
			return;

		final LogHub logger = getLogger();
		logger.debug(message);
	}

	public static void info(String messae) {
		if (resolveLevel().ordinal() > LogLevel.LogLevelInfo.ordinal()) {
			return;
		}

		if (messae == null)
			return;

		final LogHub logger = getLogger();
		logger.info(messae);
	}

	public static void warn(String messae) {
		if (resolveLevel().ordinal() > LogLevel.LogLevelWarn.ordinal()) {
			return;
		}

		if (messae == null)
			return;

		final LogHub logger = getLogger();
		logger.warn(messae);
	}

	public static void error(String message) {
		if (resolveLevel().ordinal() > LogLevel.LogLevelError.ordinal()) {
			return;
		}

		if (message == null)
			return;

		final LogHub logger = getLogger();
		logger.error(message);
	}

	public static void logThrowable(Throwable e) {
		if (resolveLevel().ordinal() > LogLevel.LogLevelError.ordinal()) {
			return;
		}

		if (e == null)
			return;

		final String message = formatThrowable(e.getMessage(), e);
		final LogHub logger = getLogger();
		logger.error(message);
	}

	/**
	 * Returns null until some logging call has built the hub, then the path of today's file from
	 * FileLogger.
	 */
	public static String getLogFilePath() {
		if (logger == null) {
			return  null;
		}

		return fileLogger.getLogDirPath();
	}

	/**
	 * Unlike logThrowable, this needs a non-null extra, which heads the message in place of the
	 * exception's own message.
	 */
	public static void logError(String extra, Throwable e) {
		if (resolveLevel().ordinal() > LogLevel.LogLevelError.ordinal()) {
			return;
		}

		if (extra == null || e == null)
			return;

		final String message = formatThrowable(extra, e);
		final LogHub logger = getLogger();
		logger.error(message);
	}

	/**
	 * Produces extra, a newline, then the full stack trace as one multi-line message.
	 */
	private static String formatThrowable(String extra, Throwable e) {
		final StringWriter sw = new StringWriter();
		sw.write(extra);
		sw.write("\n");
		final PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
}
