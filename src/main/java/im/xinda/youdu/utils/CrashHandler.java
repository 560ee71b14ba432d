/*
 * Installs itself as the default uncaught exception handler and keeps the previous one. On a crash
 * it logs the throwable and submits its stack trace with the log file path through a background
 * task. It waits for that task, then kills the process after three seconds. getInstance and then
 * init must run once before crashes are caught.
 */
package im.xinda.youdu.utils;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.ModelFactory;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;
import im.xinda.youdu.utils.async.TaskRunner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private Properties properties;

    private CrashHandler() {
        this.properties = new Properties();
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // The previous handler is kept for crashes that handleException reports as unhandled.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns true on each of its return paths, so a crash normally ends in
        // the sleep and kill below.
        if (!handleException(ex) && this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, ex);
            return;
        }
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Log.e("CrashHandler", "Error : ", e);
        }
        // killProcess ends the app's process; System.exit covers the case where that call returns.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }

    public boolean handleException(final Throwable ex) {
        if (ex == null) {
            return true;
        }
        LogUtils.logThrowable(ex);
        final String trace = formatStackTrace(ex);
        AsyncTaskRunner task = new AsyncTaskRunner<>(new BackgroundTask() {
            @Override
            public Void call() throws Exception {
                saveReport(trace, LogUtils.getLogFilePath());
                return null;
            }
        });
        TaskRunner.execute(task);
        // Blocks the crashing thread until the report task completes, so the kill does not cut it
        // short.
        task.get();
        return true;
    }

    public static void saveReport(String stackTrace, String messageSummary) {
        // Reports go out only in non-debug builds; from handleException the second argument is the
        // log file path.
        if (!LogUtils.isDebugBuild) {
            ModelFactory.create().update(stackTrace, messageSummary);
        }
    }

    private String formatStackTrace(Throwable ex) {
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        // printStackTrace already includes the cause chain, and this loop then prints each cause's
        // own trace again after it.
        for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
            cause.printStackTrace(printWriter);
        }
        String result = info.toString();
        printWriter.close();
        return result;
    }

}
