/*
 * Shows a single-choice list whose options, initial position, title and mode come from intent
 * extras. Mode 0 returns the chosen position as RESULT_OK data on every selection. Any other mode
 * adds a Save button to the toolbar instead. Mode 1 sends the position as gender through
 * updateMyInfo. Mode 2 maps the position to a locale, switches the app language and restarts
 * MainActivity in a new task.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.adapter.RadioListAdapter;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.Locale;

public class RadioListActivity extends BaseActivity{
    private ListView radioListView;
    private RadioListAdapter radioAdapter;
    private String title;
    /**
     * Labels shown in order; the selected position indexes into this list.
     */
    private ArrayList<String > options;
    private int initialPosition;
    private Context context = this;
    /**
     * Mode from the "type" extra, defaulting to 0; it decides between tap-to-return and the Save
     * button.
     */
    private int type;

    @Override
    public int getContentViewId() {
        return R.layout.activity_radio_list;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        initialPosition = intent.getIntExtra("position",0);
        options = (ArrayList<String>) intent.getSerializableExtra("list");
        title = intent.getStringExtra("title");
        type = intent.getIntExtra("type", 0);
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.title = title;
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void findViewsId() {
        radioListView = (ListView) findViewById(R.id.listView);
    }

    @Override
    public void loadDataAndBindListeners() {
        radioAdapter = new RadioListAdapter(this,options,initialPosition);
        // Only mode 0 reacts to taps directly; other modes wait for the Save button.
        if(type == 0) {
            radioAdapter.setOnSelectListener((s) -> {
                onSave();
            });
        }
        radioListView.setAdapter(radioAdapter);
    }

    public  void onSave(){
        Intent intent = new Intent();
        intent.putExtra("position",radioAdapter.getSelectedPosition());
        setResult(Activity.RESULT_OK,intent);
        // The result is set on every tap, but the screen closes only when its title is the
        // login-mode string. Otherwise it stays open, and the last result set is the one the
        // caller receives on exit.
        if(title.equals(getString(R.string.login_mode_select))){
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (type != 0) {
            getMenuInflater().inflate(R.menu.menu_album, menu);
            ColorGradButton doneButton = (ColorGradButton) menu.findItem(R.id.album_send).getActionView().findViewById(R.id.toolbar_text_button);
            doneButton.setText(getString(R.string.save));
            doneButton.setEnabled(true);
            doneButton.setOnClickListener(v -> {
                // The loading dialog is dismissed by the callback of whichever save path runs.
                showLoadingDialog(getString(R.string.saving));
                if (type == 1) {
                    initTag();
                } else if (type == 2) {
                    initToolbarViews();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void initTag(){
        JSONObject object = new JSONObject();
        // Sends the current user's gid with the selected position as gender.
        object.put("gid", Long.valueOf(CurrentUser.getGid()));
        object.put("gender",radioAdapter.getSelectedPosition());
        AppRuntime.instance.getModelManager().getOrgModel().updateMyInfo(object, code -> {
            dismissLoadingDialog();
            // Success returns RESULT_OK without data and closes the screen. Failures keep the
            // screen open, and the generic message names the title and the code.
            if (code == 0) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (code == 1045) {
                showAlterDialog(getString(R.string.banned_on_profile_modification));
            } else if (code == 1044) {
                showAlterDialog(getString(R.string.fs_not_support_due_to_rtx_running, getString(R.string.modify_profile)));
            } else if (code == 404) {
                showAlterDialog(getString(R.string.server_too_old_please_contact_admin_to_upgrade));
            } else {
                showAlterDialog(getString(R.string.fs2_failed_to_modify_try_again, title, "" + code));
            }
        });
    }

    private void initToolbarViews() {
        Locale locale;
        int pos = radioAdapter.getSelectedPosition();
        // Position 1 maps to the Hong Kong locale, 2 to US English, and anything else, including
        // 0, to simplified Chinese.
        switch (pos)
        {
            case 1:
                locale = LanguageUtil.hongKongLocale;
                break;
            case 2:
                locale = Locale.US;
                break;
            default:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
        }
        AppRuntime.instance.getModelManager().getCacheModel().changeLanguage(locale, success -> {
            dismissLoadingDialog();
            if (success) {
                // On success the screen closes and MainActivity starts with NEW_TASK and
                // CLEAR_TASK, dropping the old back stack.
                finish();
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                showAlterDialog(getString(R.string.failed_to_modify_try_again_later));
            }
        });
    }
}
