/*
 * Wraps a ListDialog in a Runnable that shows it when run, so the showing can be queued or
 * deferred; instances are made only through create.
 */
package im.xinda.youdu.ui.adapter;

import im.xinda.youdu.ui.dialog.ListDialog;

final class ShowDialogRunnable implements Runnable {
    private final ListDialog dialog;

    private ShowDialogRunnable(ListDialog dialog) {
        this.dialog = dialog;
    }

    static Runnable create(ListDialog dialog) {
        return new ShowDialogRunnable(dialog);
    }

    @Override
    public void run() {
        dialog.show();
    }
}
