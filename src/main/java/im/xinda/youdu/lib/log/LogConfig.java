package im.xinda.youdu.lib.log;

public class LogConfig {
	private final LogLevel level;

	public LogConfig(LogLevel level) {
		this.level = level;
	}

	/**
	 * The least severe level that is logged.
	 */
	public LogLevel getLevel() {
		return level;
	}
}
