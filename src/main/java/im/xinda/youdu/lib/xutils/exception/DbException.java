/*
 * Checked exception that callers must declare or catch; it can carry a message, an underlying
 * cause, or both.
 */
package im.xinda.youdu.lib.xutils.exception;

/**
 * Any failure of a database operation.
 */
public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
