/*
 * Writes formatted records as lines to one file per day, in a folder under external storage. log
 * formats each record on the caller's thread and drops empty results, then queues the append on
 * the serial executor. On that thread the task checks that storage is mounted, creates the folder,
 * reopens the file when the date-based name has changed, and appends the line. The constructor
 * queues a sweep of old files first, so the sweep runs before any write. logFile is touched only
 * on the serial thread, while currentFileName is volatile because getLogDirPath can be called from
 * other threads.
 */
package im.xinda.youdu.lib.log;

import android.text.format.Time;

import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutor;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends lines to a daily file. All file work runs on one serial thread, so writes keep their
 * order and the file is opened and written by that thread only.
 */
public class FileLogger implements Logger {
	private final TaskExecutor serialExecutor = TaskExecutors.newSerialExecutor("Logger");
	private final LogFormatter formatter;
	private final String dirName;

	private File logFile = null;
	private volatile String currentFileName = null;

	public FileLogger(LogFormatter formatter, String dirName) {
		this.formatter = formatter;
		this.dirName = dirName;
		cleanOldLogs();
	}

	private String buildFileName() {
		Time t = new Time();
		t.setToNow();
		// Uses the local date, so names look like YYYY-MM-DD.log and change at midnight.
		return t.format("%Y-%m-%d") + ".log";
	}

	public String getLogDirPath() {
		final String dirPath = FileUtils.joinPath(FileUtils.getExternalStorageRoot(), dirName);
		// Read once into a local so a concurrent reopen can't change it between the null check and
		// its use; before any file is open, today's name is used.
		final String fileName = currentFileName;
		return FileUtils.joinPath(dirPath, fileName != null ? fileName : buildFileName());
	}
	private void openLogFile() throws IOException {
		// Set before the path is built so getLogDirPath picks up the new name.
		currentFileName = buildFileName();
		final String logFilePath = getLogDirPath();
		logFile = new File(logFilePath);
		if (!logFile.exists()) {
			logFile.createNewFile();
		}
	}

	private void cleanOldLogs() {
		serialExecutor.execute(new Task(){
			@Override
			public void run() throws Exception {
				final String dirPath = FileUtils.joinPath(FileUtils.getExternalStorageRoot(), dirName);
				File logDir = new File(dirPath);
				if (!logDir.exists()) {
					return;
				}

				final long now = System.currentTimeMillis();
				File[] logs = logDir.listFiles();
				if (logs == null)
					return;

				for (File log : logs) {
					// lastModified gives 0 when the time can't be read, so such entries also count
					// as old; every entry in the folder is checked, not only .log files.
					final long lastModify = log.lastModified();
					// delete logs older than three days
					if (now - lastModify > 259200000L) {
						log.delete();
					}
				}
			}
		});
	}

	@Override
	public void log(
			final long time,
			final int pid,
			final String tag,
			final LogLevel level,
			final String pattern)
	{
		final String content = formatter.format(time, pid, tag, level, pattern);
		if (content == null || content.length() <= 0) {
			return;
		}

		serialExecutor.execute(new Task() {
			@Override
			public void run() throws Exception {
				try {
					if (!FileUtils.isExternalStorageMounted()) {
						return;
					}

					if (!FileUtils.createCacheDir(dirName)) {
						return;
					}

					if (logFile == null) {
						openLogFile();
					} else {
						final String expected = buildFileName();
						// A write just after midnight sees a new expected name and reopens, so
						// each day's lines land in their own file.
						if (!StringUtils.isEqualIgnoreCase(expected, currentFileName)) {
							openLogFile();
						}
					}

					if (logFile == null) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				BufferedWriter out = null;
				try {
					try {
						// Opened in append mode for each line and closed in finally, so no handle
						// stays open between tasks.
						out = new BufferedWriter(new FileWriter(logFile, true));
						out.write(content + '\n');
						out.flush();
					} finally {
						if (out != null) {
							out.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
