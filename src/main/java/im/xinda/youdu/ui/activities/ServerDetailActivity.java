/*
 * Shows the stored server setting read-only in a list header and lets the user clear it. Clearing
 * resets the setting through CurrentUser. If nobody is logged in, the logout screen opens at once;
 * otherwise a logout starts and the onLogoutResult notification closes the loading dialog and
 * opens that screen.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.chatview.ActivityNavigator;

public class ServerDetailActivity extends BaseActivity
{
	/**
	 * Its department, name and account fields fill the BUIN, IP and port views respectively.
	 */
	private UserNameInfo serverInfo;

	private TextView ipTextView;
	private TextView portTextView;
	private TextView buinTextView;
	private ListView listView;
	private TextView clearButton;

	private Context context = this;

	@Override
	public boolean handleIntent(Intent intent)
	{
		return false;
	}

	@Override
	public void initSetting(ToolbarConfig setting)
	{
		setting.title = getString(R.string.enterprise_server_information);
		setting.navigationIcon = NavigationIcon.BACK;
	}

	@Override
	public int getContentViewId()
	{
		return R.layout.account;
	}

	@Override
	public void findViewsId()
	{
		listView = findViewById(R.id.listView);
		// The detail views sit in a header attached to the list; the list gets a null adapter, so
		// it has no rows of its own.
		View headView = View.inflate(context, R.layout.server_detail_view, null);

		buinTextView = headView.findViewById(R.id.buin_textview);
		ipTextView = headView.findViewById(R.id.ip_textview);
		portTextView = headView.findViewById(R.id.port_textview);
		clearButton = headView.findViewById(R.id.clearButton);
		clearButton.setOnClickListener(v -> {
			// The reset comes first so the logout that follows runs with the cleared setting.
			CurrentUser.getInstance().resetServerSetting();
			initTag();
		});
		listView.addHeaderView(headView);
		listView.setAdapter(null);
	}

	@Override
	public void loadDataAndBindListeners()
	{
		serverInfo = CurrentUser.getInstance().getServerSetting();
		buinTextView.setText(serverInfo.department);
		ipTextView.setText(serverInfo.name);
		portTextView.setText(serverInfo.account);
	}

	private void initTag()
	{
		if (!CurrentUser.isLoggedIn())
		{
			ActivityNavigator.openLogout(this);
		}
		else
		{
			showLoadingDialog(getString(R.string.logining_out));
			CurrentUser.getInstance().logout();
		}
	}

	/**
	 * The result code is ignored, so any outcome opens the logout screen.
	 */
	@NotificationHandler(name = "onLogoutResult")
	private void onLogout(int result)
	{
		dismissLoadingDialog();
		ActivityNavigator.openLogout(this);
	}

	@Override
	public void initSecondaryIfOvermuch()
	{

	}
}
