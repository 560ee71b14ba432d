package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.adapter.EnterpriseServerInfoAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.utils.UiStyleHelper;

import java.util.Locale;

public class EnterpriseServerInfoSearchActivity extends BaseActivity {
    private EnterpriseServerInfoAdapter resultAdapter;
    private ListView resultList;
    /**
     * Set by both searchServers and doLogout. Each result handler subtracts it from the current
     * time to pad its loading dialog to one second.
     */
    private long requestStartTime;
    private RelativeLayout noResultLayout;
    private TextView tipsView;
    private MenuItem searchMenuItem;
    private ImageView clearButton;

    private boolean searchExpanded;
    private AutoCompleteTextView searchInput;

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(R.string.search_with_qrcode);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        resultList= (ListView) findViewById(R.id.listview);
        tipsView = (TextView) findViewById(R.id.tips);
        noResultLayout = (RelativeLayout) findViewById(R.id.result_no_rl);

        noResultLayout.setVisibility(View.GONE);
    }

    @Override
    public void loadDataAndBindListeners() {
        // Starts with a null data array. A successful search replaces this adapter rather than
        // updating it.
        resultAdapter = new EnterpriseServerInfoAdapter(this,null);
        resultList.setAdapter(resultAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.actionSearch);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Opens the search field at once instead of showing only the icon.
        searchView.setIconified(false);
        UiStyleHelper.INSTANCE.styleSearchView(this, searchView);

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchExpanded = false;
                return true;
            }
        });
        searchInput = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        clearButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
        // Starts hidden; searchServers shows it only for a non-empty query.
        clearButton.setVisibility(View.GONE);
        searchInput.setHint(getString(R.string.search_ent_name));
        searchInput.setHintTextColor(colorOf(R.color.text_gary));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Locale.ROOT keeps lowercasing independent of the device language. Only a submit
                // searches; text changes are ignored.
                searchServers(query.toLowerCase(Locale.ROOT));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        clearButton.setOnClickListener(v -> {

            // Only empties the field; it does not run a search or hide the button again.
            if (searchInput.getText().length() != 0){
                searchInput.setText("");
            }

        });
        return true;
    }

    /**
     * Hides the no-result panel before each request, so an earlier failure message does not
     * linger.
     */
    private void searchServers(String query) {
        showLoadingDialog(getString(R.string.searching));
        requestStartTime = System.currentTimeMillis();
        noResultLayout.setVisibility(View.GONE);
        clearButton.setVisibility(query.length() != 0?View.VISIBLE:View.GONE);
        CurrentUser.getInstance().fetchServerInfo(query);
    }

    @NotificationHandler(name = "kFetchServerInfoSucc")
    private void fecthServerInfo(boolean success, String json) {
        // Pads the dialog to one second. A reply after 300 ms is shown 700 ms later. A reply after
        // 1500 ms gives -500, which is clamped to 0, so it shows at once.
        long elapse = System.currentTimeMillis() - requestStartTime;
        long delay = 1000L - elapse;
        TaskExecutors.getMainExecutor().postDelayed(new Task() {

            @Override
            public void run() {
                dismissLoadingDialog();
                if (!success) {
                    // On failure json is read as an object whose "message" becomes the tip text.
                    // On success it is read as an array of server entries for a new adapter.
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    String msg = jsonObject.getString("message");
                    noResultLayout.setVisibility(View.VISIBLE);
                    tipsView.setText(msg);
                }else {
                    JSONArray serverInfos = JSONObject.parseArray(json);
                    resultAdapter = new EnterpriseServerInfoAdapter(EnterpriseServerInfoSearchActivity.this,serverInfos);
                    resultList.setAdapter(resultAdapter);
                }
            }
        }, Math.max(0L, delay));
    }

    /**
     * checkServer and saveServer run on the global executor, and only the outcome is posted back
     * to the main executor for feedback.
     */
    public void onTouch(JSONObject serverInfo) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                Pair<Integer, UserNameInfo> ret = null;
                try {
                    // buin, addr, port and name are each read as strings and trimmed. A missing
                    // field, or a buin or port that is not an int, throws and becomes code 1, the
                    // wrong-code hint.
                    int buin = Integer.parseInt(serverInfo.getString("buin").trim());
                    String addr = serverInfo.getString("addr").trim();
                    int port = Integer.parseInt(serverInfo.getString("port").trim());
                    String orgName = serverInfo.getString("name").trim();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("buin", buin);
                    jsonObject.put("port", port);
                    jsonObject.put("host", addr);
                    jsonObject.put("org", orgName);
                    String content = "youdu_server://" + new String(Base64.encode(jsonObject.toJSONString().getBytes(), Base64.NO_WRAP));

                    ret = AppRuntime.instance.getModelManager().getVibrationModel().checkServer(content, true);
                    // Only code 0 saves the server and leads to logout. Codes 1 and 2 show a hint,
                    // and any other code shows nothing.
                    if (ret.first == 0) {
                        AppRuntime.instance.getModelManager().getVibrationModel().saveServer(content, ret.second);
                    }
                } catch (Exception e) {
                    ret = new Pair<Integer, UserNameInfo>(1, null);
                }

                final Pair<Integer, UserNameInfo> tmp = ret;
                TaskExecutors.getMainExecutor().post(new Task() {

                    @Override
                    public void run() {
                        switch (tmp.first) {
                            case 0:
                                doLogout();
                                break;
                            case 1:
                                showHint(getString(R.string.wrong_qrcode), false);
                                break;
                            case 2:
                                showHint(getString(R.string.same_server_info), false);
                                break;
                        }
                    }
                });
            }
        });

    }

    /**
     * With no user logged in, it opens the logout screen directly. Otherwise it shows a dialog and
     * waits for the onLogoutResult notification.
     */
    public void doLogout() {
        if (!CurrentUser.isLoggedIn()) {
            ActivityNavigator.openLogout(this);
            return;
        }
        showLoadingDialog(getString(R.string.logining_out));
        requestStartTime = System.currentTimeMillis();
        // Runs only after the logged-in check above has passed, so the value stored here is true.
        LoginActivity.showDisconnect = CurrentUser.isLoggedIn();
        CurrentUser.getInstance().logout();
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int result) {
        long elapse = System.currentTimeMillis() - requestStartTime;
        long delay = 1000L - elapse;

        TaskExecutors.getMainExecutor().postDelayed(new Task() {

            @Override
            public void run() {
                dismissLoadingDialog();
                ActivityNavigator.openLogout(EnterpriseServerInfoSearchActivity.this);
            }
        }, Math.max(0L, delay));
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_enterprise_search;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }
}
