/*
 * Edits one field of the current user's profile, chosen by the integer "type" extra, and sends it
 * to the server. handleIntent maps the type to a JSON key and a toolbar title; custom fields take
 * both from the intent, and positions also carry a department id. The toolbar save button is
 * enabled only while the text differs from lastValue, which a text watcher keeps checked. Saving
 * runs checkFormat first, then calls either setCustomAttribute or updateMyInfo. Both results go to
 * showModifyResult, which finishes with RESULT_OK on error code 0 and otherwise shows an alert.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.YDEditText;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.MessageTextParser;

public class SingleModifyActivity extends BaseActivity {

    /**
     * Values of the "type" extra; a missing extra is treated as TYPE_NAME.
     */
    public static final int TYPE_NAME = 0;
    public static final int TYPE_MOBILE = 1;
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_EMAIL = 3;
    public static final int TYPE_CUSTOM = 4;
    public static final int TYPE_POSITION = 5;

    private int type;
    private ColorGradButton saveButton;
    private String key;
    private String title;
    private String lastValue;
    private YDEditText editText;
    private long deptId;
    /**
     * Kept as a field so the delayed task and click handlers can pass this activity to the
     * soft-input helpers.
     */
    private Context context = this;



    @Override
    public boolean handleIntent(Intent intent) {
        this.type = intent.getIntExtra("type", TYPE_NAME);
        switch (this.type) {
            case TYPE_NAME:
                this.key = "name";
                this.title = getString(R.string.name_str);
                break;
            case TYPE_MOBILE:
                this.key = "mobile";
                this.title = getString(R.string.phone_num);
                break;
            case TYPE_PHONE:
                this.key = "phone";
                this.title = getString(R.string.landline);
                break;
            case TYPE_EMAIL:
                this.key = "email";
                this.title = getString(R.string.email);
                break;
            case TYPE_CUSTOM:
                this.key = intent.getStringExtra("key");
                this.title = intent.getStringExtra("title");
                // A custom field cannot be saved without a key, so this returns true before
                // lastValue is read.
                if(key == null) return true;
                break;
            case TYPE_POSITION:
                this.key = "posInfo";
                // Defaults to 0 when absent; it is sent as the department of the single position
                // entry.
                this.deptId = intent.getLongExtra("deptId", 0L);
                this.title = getString(R.string.position);
            default:
                break;
        }
        this.lastValue = intent.getStringExtra("lastValue");
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.navigationIcon = NavigationIcon.BACK;
        config.title = this.title;
    }

    @Override
    public void findViewsId() {
        editText = findViewById(R.id.modify_edittext);
    }

    @Override
    public void loadDataAndBindListeners() {
        editText.setText(lastValue);
        // Puts the caret after the prefilled text.
        editText.setSelection(lastValue.length());
        editText.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateButton();
            }
        });
        // The same 250-character limit applies to every field type.
        int maxLength = 250;
        editText.setMaxLength(maxLength);
        // If the menu has not been created yet, saveButton is null and this does nothing;
        // onCreateOptionsMenu then starts the button disabled.
        updateButton();
    }

    @Override
    public void initSecondaryIfOvermuch() {
        TaskExecutors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                AppUtils.showSoftInput2(context, editText.getEditText());
            }
        }, 150L);
    }

    public void updateButton(){
        // Example: with lastValue "Alice", typing "Alic" enables saving and restoring "Alice"
        // disables it again.
        if(saveButton != null)
            saveButton.setEnabled(! editText.getText().toString().equals(lastValue));
    }

    /**
     * Hides the keyboard before validating. Empty text passes for every type, so a field can be
     * cleared. Only mobile and email are checked; a bad value shows a hint and returns false.
     */
    public boolean checkFormat(){
        AppUtils.hideSoftInput(context, editText);
        String s = editText.getText().toString();
        if(s.length() == 0) return true;
        switch (this.type){
            case TYPE_MOBILE:
                if(!MessageTextParser.isValidPhone(s)){
                    showHint(getString(R.string.phone_number_fill_in_prompt), false);
                    return false;
                }
                break;
            case TYPE_EMAIL:
                if(!MessageTextParser.isValidEmail(s)){
                    showHint(getString(R.string.email_fill_in_prompt), false);
                    return false;
                }
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.hideSoftInput(this, editText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        // The save button is the text-button action view of the album_send item in menu_album.
        saveButton = (ColorGradButton) menu.findItem(R.id.album_send).getActionView().findViewById(R.id.toolbar_text_button);
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.save));
        saveButton.setOnClickListener(v -> {
            if(!checkFormat()) return;
            AppUtils.hideSoftInput(SingleModifyActivity.this, saveButton);
            showLoadingDialog(getString(R.string.saving));
            JSONObject user = new JSONObject();
            // Every updateMyInfo payload carries the current user's gid alongside the edited key.
            user.put("gid",CurrentUser.getGid());
            if (type == TYPE_CUSTOM) {
                AppRuntime.instance.getModelManager().getOrgModel().setCustomAttribute(key, title, editText.getText().toString(), errCode -> {
                    showModifyResult(errCode, getString(R.string.modify_profile));
                });
            } else {
                // A position is sent as an array with one entry. Example: deptId 12 and text
                // "Manager" give posInfo: [{"deptId":12,"position":"Manager"}].
                if(key.equals("posInfo")) {
                    JSONArray array = new JSONArray();
                    JSONObject userPosition = new JSONObject();
                    userPosition.put("deptId", deptId);
                    userPosition.put("position", editText.getText().toString());
                    array.add(userPosition);
                    user.put(key, array);
                }
                else user.put(key, editText.getText().toString());
                AppRuntime.instance.getModelManager().getOrgModel().updateMyInfo(user, errCode -> {
                    showModifyResult(errCode, getString(R.string.modify_profile));
                });
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Always dismisses the loading dialog first. Error codes 1045, 1044 and 404 each select a
     * specific alert message. Any other nonzero code is shown together with the field title.
     */
    private void showModifyResult(Integer errCode, String typeName) {
        dismissLoadingDialog();
        if (errCode == 0) {
            setResult(RESULT_OK);
            finish();
        } else if (errCode == 1045) {
            showAlterDialog(getString(R.string.banned_on_profile_modification));
        } else if (errCode == 1044) {
            showAlterDialog(getString(R.string.fs_not_support_due_to_rtx_running, typeName));
        } else if (errCode == 404) {
            showAlterDialog(getString(R.string.server_too_old_please_contact_admin_to_upgrade));
        } else {
            showAlterDialog(getString(R.string.fs2_failed_to_modify_try_again, title, errCode+""));
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_single_modify;
    }
}
