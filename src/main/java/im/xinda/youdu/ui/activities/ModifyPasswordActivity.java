/*
 * Collects the old, new and confirmation passwords in a three-row form and submits them to the org
 * model's password change for the current user. Every text change re-runs updateDelImageButton,
 * which enables the confirm button only when all three rows hold text. A click runs submit, which
 * first checks that the new and confirmation rows match, then shows a loading dialog and maps the
 * returned code to an alert. The keyboard opens on the first row shortly after setup and is hidden
 * on pause and before the check.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.YDFormView;
import im.xinda.youdu.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ModifyPasswordActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private YDFormView formView;
    private ColorGradButton confirmButton;
    private Context context = this;


    @Override
    public int getContentViewId() {
        return R.layout.activity_modify_password;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.navigationIcon = NavigationIcon.BACK;
        config.title = getString(R.string.modify_psw);
    }

    @Override
    public void initSecondaryIfOvermuch() {
        TaskExecutors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                // Opens the keyboard on the old-password row 150 ms later, on the main executor.
                AppUtils.showSoftInput2(context, formView.getFormItem(0).getEditText());
            }
        }, 150);
    }

    @Override
    public void findViewsId() {
        formView = (YDFormView) findViewById(R.id.modify_ydformview);
        confirmButton = (ColorGradButton) findViewById(R.id.modify_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        formView.setTextWatcher(this);

        formView.setTitle(getString(R.string.modify_psw));
        List<YDFormView.FormItemInfo> infoList = new ArrayList<>();
        // Row order fixes the indices used elsewhere: 0 is the old password, 1 the new one and 2
        // the confirmation. All three mask their input.
        infoList.add(new YDFormView.FormItemInfo(getString(R.string.old_psw), getString(R.string.please_enter_old_psw), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        infoList.add(new YDFormView.FormItemInfo(getString(R.string.new_psw), getString(R.string.please_enter_new_psw), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        infoList.add(new YDFormView.FormItemInfo(getString(R.string.confirm_psw), getString(R.string.confirm_new_psw), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        formView.setFormItemInfoList(infoList);

        confirmButton.setText(getString(R.string.confirm_modification));
        // Starts disabled; updateDelImageButton enables it once the form is filled.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void updateDelImageButton() {
        // Enabled only when every row has text. For example, filling the old and new rows but
        // leaving the confirmation empty keeps the button off.
        if (formView.getFormText(0).length() > 0 && formView.getFormText(1).length() > 0 && formView.getFormText(2).length() > 0) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.modify_button:
                submit();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        updateDelImageButton();
    }

    /**
     * Hides the keyboard, then compares the new and confirmation rows exactly. A mismatch shows a
     * dialog and returns false, so nothing is sent.
     */
    public boolean checkFormat() {
        AppUtils.hideSoftInput(context, formView.getFormItem(0).getEditText());
        if (!formView.getFormText(1).equals(formView.getFormText(2))) {
            new TextDialog(context).setText(getString(R.string.new_psws_is_different))
                    .setPositiveText(getString(R.string.confirm)).show();
            return false;
        } else {
            return true;
        }
    }

    public void submit() {
        if (!checkFormat()) {
            return;
        }
        showLoadingDialog(getString(R.string.submiting_dots));
        // Sends the current user's gid with rows 0 and 1; the callback always dismisses the
        // loading dialog first.
        AppRuntime.instance.getModelManager().getOrgModel().changePassword(CurrentUser.getGid(), formView.getFormText(0), formView.getFormText(1), code -> {
            dismissLoadingDialog();
            // Code 0 shows nothing and leaves the screen open. Codes 1043, 1045, 1044 and 404 each
            // get their own message. Any other code, for example 500, shows the generic failure
            // message with "500" filled in.
            if (code != 0) {
                if (code == 1043) {
                    showAlterDialog(getString(R.string.wrong_psw_please_enter_again_or_contact_admin));
                } else if (code == 1045) {
                    showAlterDialog(getString(R.string.banned_on_psw_modification));
                } else if (code == 1044) {
                    showAlterDialog(getString(R.string.fs_not_support_due_to_rtx_running, getString(R.string.modify_psw)));
                } else if (code == 404) {
                    showAlterDialog(getString(R.string.server_too_old_please_contact_admin_to_upgrade));
                } else {
                    showAlterDialog(getString(R.string.fs_failed_to_modify_psw, "" + code));
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the keyboard from staying up after the screen leaves the foreground.
        AppUtils.hideSoftInput(context, formView.getFormItem(0).getEditText());
    }
}
