/*
 * Shows login errors and input-check messages as dialogs through one shared instance that keeps
 * only a weak reference to the latest context. showErrorMessage and showErrorDialog first clean
 * the server text with formatErrorMessage. Every path then ends in createDialog, which picks the
 * buttons by a type number. Type 1 offers a guide and a server reset, type 2 offers binding help,
 * and any other value shows one confirm button that opens the logout flow unless the current
 * screen is exempt. When the context has been collected, no dialog appears and the show methods
 * return null.
 */
package im.xinda.youdu.ui.chatview;

import android.content.Context;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.activities.CodeReceiverActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.VerifyPasswordActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.BaseDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.utils.MessageTextParser;
import im.xinda.youdu.utils.ResourceUtils;

import java.lang.ref.WeakReference;

public class LoginErrorHelper {
    /**
     * Held weakly so the singleton does not keep an activity alive; getContext returns null once
     * it is collected or before any context was set.
     */
    private WeakReference<Context> contextRef;

    public Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private static LoginErrorHelper instance;

    /**
     * Each call replaces the stored context, so dialogs appear on whichever context asked last.
     */
    public static synchronized LoginErrorHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LoginErrorHelper();
        }
        instance.setContext(context);
        return instance;
    }

    /**
     * Strips a "jginfod:" tag and the field after it, then swaps in local text. For
     * "jginfod:abc:Wrong password" the tag is cut, leaving "abc:Wrong password", and the text
     * after the first colon gives "Wrong password". Code -1 always yields the network message,
     * whatever text was passed, and an empty result yields the unknown-error text with the code
     * filled in.
     */
    private static String formatErrorMessage(int code, String message) {
        if (message.contains("jginfod:")) {
            message = message.substring("jginfod:".length());
            int index = message.indexOf(":");
            if (index != -1) {
                message = message.substring(index + 1, message.length());
            }
        }

        if (code == -1) {
            message = ResourceUtils.getString(R.string.unable_to_connect_please_check_network_available);
        } else if (StringUtils.isEmpty(message)) {
            message = String.format(ResourceUtils.getString(
                    R.string.fs_unknown_error), code + "");
        }

        return message;
    }

    public void showErrorMessage(int code, String message) {
        // 302 selects the guide/reset dialog and 3 the binding dialog; every other code gets the
        // plain one.
        int dialogType = 0;
        if (code == 302) {
            dialogType = 1;
        } else if (code == 3) {
            dialogType = 2;
        }
        // Codes 315 and 316 are only logged, and no dialog is shown.
        if (code == 315 || code == 316) {
            LogUtils.info("Don't show mobile error Dialog");
            return;
        }
        showLoginFailureDialog(formatErrorMessage(code, message), dialogType);
    }

    /**
     * Always uses the plain confirm dialog, under a title chosen by the caller.
     */
    public void showErrorDialog(String title, int code, String message) {
        createDialog(title, formatErrorMessage(code, message), 0);
    }

    /**
     * Account is checked before password; the first empty one shows its dialog and returns false,
     * so at most one dialog appears.
     */
    public boolean validateAccountInput(String server, String account, String password) {
        if (account.length() == 0) {
            showMessageDialog(ResourceUtils.getString(R.string.fill_in_account));
            return false;
        }
        if (password.length() == 0) {
            showMessageDialog(ResourceUtils.getString(R.string.fill_in_psw));
            return false;
        }
        return true;
    }

    /**
     * Checks an empty number, then an empty code, then the number format; the first failure shows
     * its dialog and returns false, so an empty code is reported before a malformed number.
     */
    public boolean validatePhoneInput(String mobile, String code) {
        if (mobile.length() == 0) {
            showMessageDialog(ResourceUtils.getString(R.string.fill_in_phone_num));
            return false;
        }
        if (code.length() == 0) {
            showMessageDialog(ResourceUtils.getString(R.string.fill_in_verification_code));
            return false;
        }
        if (!MessageTextParser.isValidPhone(mobile)) {
            showMessageDialog(ResourceUtils.getString(R.string.wrong_phone_num_enter_again));
            return false;
        }
        return true;
    }

    /**
     * Plain dialog under the login-failed title.
     */
    public BaseDialog showMessageDialog(String message) {
        return showLoginFailureDialog(message, 0);
    }

    public BaseDialog showLoginFailureDialog(String message, int type) {
        return createDialog(ResourceUtils.getString(
                R.string.login_failed), message, type);
    }

    /**
     * Returns null without showing anything when the context is gone; otherwise the dialog is
     * shown before it is returned.
     */
    public BaseDialog createDialog(String title, String message, int type) {
        BaseDialog dlg;
        Context context = getContext();
        if (context == null) {
            return null;
        }
        switch (type) {
            case 1:
                dlg = new TextDialog(context)
                        .setText(message)
                        .setTitle(title)
                        .setNegativeText(ResourceUtils.getString(R.string.start_guide))
                        .setPositiveText(ResourceUtils.getString(R.string.reset))
                        .setClickListener(choice -> {
                            // Buttons are told apart by comparing the chosen label with the same
                            // string resources used to set them.
                            if (ResourceUtils.getString(R.string.start_guide).equals(choice)) {
                                ActivityNavigator.openFaq(context);
                            } else if (ResourceUtils.getString(R.string.reset).equals(choice)) {
                                ActivityNavigator.openServerSettings(context);
                            }
                        });
                break;
            case 2:
                dlg = new TextDialog(context)
                        .setText(message)
                        .setTitle(title)
                        .setNegativeText(ResourceUtils.getString(R.string.how_to_bind))
                        .setPositiveText(ResourceUtils.getString(R.string.determine))
                        .setClickListener(choice -> {
                            // Only the binding-help label triggers an action here.
                            if (ResourceUtils.getString(R.string.how_to_bind).equals(choice)) {
                                ActivityNavigator.openFaq(context);
                            }
                        });
                break;
            default:
                dlg = new TextDialog(context)
                        .setText(message)
                        .setTitle(title)
                        .setPositiveText(ResourceUtils.getString(R.string.confirm));
                dlg.setClickListener(choice -> {
                    // Confirming redirects unless the user is on the password check screen.
                    if (!(YouduApp.currentActivity() instanceof VerifyPasswordActivity)) {
                        redirectToLogin();
                    }
                });
                break;
        }

        dlg.show();
        return dlg;
    }

    /**
     * Does nothing when already on the login or code-receiver screen; otherwise opens the logout
     * flow from the current activity, cast to Context.
     */
    private void redirectToLogin() {
        if (YouduApp.currentActivity() instanceof LoginActivity) {
            return;
        }
        if (YouduApp.currentActivity() instanceof CodeReceiverActivity) {
            return;
        }
        ActivityNavigator.openLogout((Context) YouduApp.currentActivity());
    }
}
