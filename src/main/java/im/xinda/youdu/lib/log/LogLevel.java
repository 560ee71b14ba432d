package im.xinda.youdu.lib.log;

/**
 * Ordered from the most to the least verbose.
 */
public enum LogLevel {
	LogLevelDebug,
	LogLevelInfo,
	LogLevelWarn,
	LogLevelError
}
