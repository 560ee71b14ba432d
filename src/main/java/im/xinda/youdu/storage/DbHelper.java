/*
 * Keeps the DataManager it is given and has no other state.
 */
package im.xinda.youdu.storage;

public class DbHelper {
    private final DataManager context;

    protected DbHelper(DataManager context) {
        this.context = context;
    }
}
