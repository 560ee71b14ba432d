/*
 * Text dialog whose positive button counts down in seconds. At zero it dismisses itself and
 * reports "" to the click listener, just as a cancel does.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.os.Handler;

public class CountdownDialog extends TextDialog {
    private int countdownSeconds;
    private Handler handler = new Handler();

    public CountdownDialog(Context context) {
        super(context);
        positiveTextColored = true;
    }

    public CountdownDialog setCountdown(int seconds) {
        if (seconds < 0)
            new IllegalStateException("hintTime is < 0");
        countdownSeconds = seconds;
        return this;
    }

    @Override
    public void show() {
        super.show();
        if (countdownSeconds > 0)
            tick();
    }

    private void tick() {
        // Ticking stops once the dialog is gone, for example after a button click.
        if (!isShowing())
            return;
        if (countdownSeconds > 0) {
            // The label is rebuilt from the stored positiveText each time, so suffixes do not pile
            // up. With text OK and 3 seconds it shows OK(3), OK(2), OK(1), then closes a second
            // later.
            updatePositiveText(getPositiveText() + "(" + countdownSeconds + ")");
            countdownSeconds--;
            handler.postDelayed(() -> tick(), 1000);
        } else if (countdownSeconds == 0) {
            if (isShowing())
                dismiss();
            if (clickListener != null)
                clickListener.onClick("");
        }
    }
}
