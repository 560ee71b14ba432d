package im.xinda.youdu.ui.dialog;

/**
 * Receives the label of the dialog button that was pressed, or "" when the dialog is cancelled.
 */
public interface ButtonClickListener {
    void onClick(String buttonName);
}
