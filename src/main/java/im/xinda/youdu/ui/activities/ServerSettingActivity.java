/*
 * Edits the server setting in one of two modes: cloud, with a single numeric BUIN field, or
 * enterprise, with external address, optional internal address and port fields. handleIntent loads
 * the stored setting and picks the mode, and refreshForm rebuilds the form, menu and QR rows for
 * it. Each text change re-runs isDataChanged to enable or disable the save button. Saving writes
 * the fields into the shared UserNameInfo, stores it through CurrentUser and logs out; a result
 * from the login-mode screen can switch modes, and QR scanning first goes through a camera
 * permission request.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.storage.UserAccountInfo;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.PermissionHelper;
import im.xinda.youdu.ui.config.AppFeatureConfig;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.YDFormView;
import im.xinda.youdu.ui.widget.YDFormView.FormItemInfo;
import im.xinda.youdu.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServerSettingActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
	public static final int TYPE_CLOUD = 0;
	public static final int TYPE_ENTERPRISE = 1;

	private ListView listView;
	private TextView serverTypeTextView;
	private LinearLayout serverTypeLl;
	private YDFormView formView;
	private ColorGradButton saveButton;
	private LinearLayout qrcodeLl;
	private LinearLayout qrcodeLine1;
	private LinearLayout qrcodeLine;
	private LinearLayout qrcodeLine2;
	private LinearLayout scanQrcodeLl;

	/**
	 * Holds TYPE_CLOUD or TYPE_ENTERPRISE and decides which form refreshForm builds and which
	 * fields isDataChanged and save read.
	 */
	private int serverType;
	private UserNameInfo serverInfo;
	/**
	 * BUIN text shown when the cloud form was built; typing that same value back does not count as
	 * a change.
	 */
	private String originalId;
	/**
	 * Set only when a real logout starts, so onLogout can measure how long the loading dialog has
	 * been up.
	 */
	private long logoutStartTime;

	/**
	 * Positions of the enterprise fields in the form. The port moves from row 1 to row 2 when the
	 * internal address row is inserted, so refreshForm resets all three on each enterprise
	 * rebuild.
	 */
	private int externalAddressIndex;
	private int internalAddressIndex;
	private int portIndex;
	/**
	 * Form row that initSecondaryIfOvermuch focuses, opening the keyboard on it; -1 means none.
	 * refreshForm sets it to 0 when the first field starts empty.
	 */
	private int focusIndex = -1;
	/**
	 * Kept across refreshForm calls so a toggle made through the tip link survives the rebuild; it
	 * is also forced true when a stored internal address exists.
	 */
	private boolean showInternalAddress = false;
	private Context context = this;
	private String qrcodePath = FileUtils.rootFilesDir + "/Qrcode.jpg";

	/**
	 * Stops repeated menu taps from opening a second ListDialog; any item click, including the
	 * outside tap, clears it.
	 */
	private boolean isMenuShowing = false;

	private PermissionHelper.PermissionResultHandler permissionHandler = new PermissionHelper.PermissionResultHandler() {
		@Override
		public BaseActivity getActivity() {
			return (BaseActivity) context;
		}

		@Override
		public void onPermissionResult(int requestCode, boolean success) {
			// Request code 3 is the one startScan passes; other permission results are ignored
			// here.
			if (requestCode == 3) {
				ActivityNavigator.openCaptureQrcodeForResult((Activity) context, 1, false);
			}
		}
	};

	@Override
	public boolean handleIntent(Intent intent) {
		// Reads the stored setting and picks the initial mode; refreshForm depends on both being
		// set.
		initTag();
		return false;
	}

	@Override
	public void initSetting(ToolbarConfig setting) {
		setting.title = getString(R.string.server_setting_en_full);
		setting.navigationIcon = NavigationIcon.BACK;
	}

	@Override
	public int getContentViewId() {
		return R.layout.account;
	}

	@Override
	public void findViewsId() {
		listView = findViewById(R.id.listView);

		View headView = View.inflate(this, R.layout.server_modify_view, null);

		serverTypeLl = (LinearLayout) headView.findViewById(R.id.server_type_ll);
		serverTypeTextView = (TextView) headView.findViewById(R.id.server_type_textview);
		formView = (YDFormView) headView.findViewById(R.id.modify_server_info_ydformview);
		saveButton = (ColorGradButton) headView.findViewById(R.id.modify_server_info_button);
		qrcodeLine = (LinearLayout) headView.findViewById(R.id.server_qrcode_line);
		qrcodeLl = (LinearLayout) headView.findViewById(R.id.server_qrcode_ll);
		qrcodeLine1= (LinearLayout) headView.findViewById(R.id.server_qrcode_line1);
		qrcodeLine2= (LinearLayout) headView.findViewById(R.id.server_qrcode_line2);
		scanQrcodeLl = (LinearLayout) headView.findViewById(R.id.server_scan_qrcode_ll);

		listView.addHeaderView(headView);
		listView.setAdapter(null);
		listView.setBackgroundColor(colorOf(R.color.app_background));
		// Touching the list hides the keyboard, and returning false leaves the touch to the list's
		// normal handling.
		listView.setOnTouchListener((v, event) -> {
			AppUtils.hideSoftInput(ServerSettingActivity.this, formView.getFormItem(0).getEditText());
			return false;
		});
	}

	@Override
	public void loadDataAndBindListeners() {
		saveButton.setOnClickListener(this);
		serverTypeLl.setOnClickListener(this);
		formView.setTextWatcher(this);

		refreshForm();
		saveButton.setText(getString(R.string.save));
		saveButton.setEnabled(false);
	}

	private void initTag() {
		serverInfo = CurrentUser.getInstance().getServerSetting();
		// Enterprise mode is chosen only when a QR code file exists and the stored setting has an
		// identity; any other case falls back to cloud.
		serverType = isQrcodeExists() && serverInfo.hasIdentity() ? TYPE_ENTERPRISE : TYPE_CLOUD;
	}

	private boolean isQrcodeExists() {
		File file = new File(qrcodePath);
		// A directory at that path does not count as a QR code.
		return file.exists() && file.isFile();
	}

	private void refreshForm() {
		if (serverType == TYPE_CLOUD) {
			formView.setTitle(getString(R.string.please_fill_in_server_info));
			formView.setTip("");
			formView.setTipListener(null);

			List<FormItemInfo> formItemInfoList = new ArrayList<>();
			FormItemInfo faqItemInfo = new FormItemInfo(getString(R.string.buin_str), getString(R.string.please_fill_in_buin), InputType.TYPE_CLASS_NUMBER, 9);
			// The FAQ icon is added unless the feature config hides it; a click on row 0's icon
			// opens the FAQ below.
			if (!AppFeatureConfig.instance.isFaqHidden()) {
				faqItemInfo.setIconRes(R.drawable.a1000_011);
			}
			formItemInfoList.add(faqItemInfo);
			formView.setFormItemInfoList(formItemInfoList);

			// BUIN
			String text = serverInfo.department;
			// Without an identity, the account's BUIN replaces the department text only when both
			// parse to the same non-zero number. For example, department "0123" parses to 123, and
			// if the account BUIN is 123 the field shows "123".
			if (!serverInfo.hasIdentity()) {
				UserAccountInfo acc = AppRuntime.instance.getModelManager().getAccountInfo();
				try {
					int uin = Integer.parseInt(serverInfo.department);
					if (acc != null && acc.getBuin() != 0 && acc.getBuin() == uin) {
						text = acc.getBuin() + "";
					}
				} catch (NumberFormatException ignored) {
					// A missing or non-numeric department is shown as it is.
				}
			}

			originalId = text;
			// A null or "0" BUIN leaves the field empty and marks row 0 for focus.
			if (text == null || "0".equals(text)) {
				focusIndex = 0;
			} else {
				formView.getFormItem(0).setText(text);
			}
		} else {
			formView.setTitle(getString(R.string.please_fill_in_server_info));
			// Default enterprise layout: external address at row 0, port at row 1, no internal
			// row.
			externalAddressIndex = 0;
			internalAddressIndex = -1;
			portIndex = 1;
			List<FormItemInfo> formItemInfoList = new ArrayList<>();
			// External Address
			formItemInfoList.add(new FormItemInfo(getString(R.string.external_address), getString(R.string.please_fill_in_ip_or_host)));

			// Internal Address
			if (serverInfo.hasPhone() || showInternalAddress) {
				// A stored internal address forces the row on, so the tip starts in its remove
				// state.
				internalAddressIndex = 1;
				portIndex = 2;
				showInternalAddress = true;
				formItemInfoList.add(new FormItemInfo(getString(R.string.internal_address), getString(R.string.please_fill_in_ip_or_host)));
			}

			// Port
			formItemInfoList.add(new FormItemInfo(getString(R.string.port_str), "7080", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL, 5));
			// 输入框设置
			formView.setFormItemInfoList(formItemInfoList);

			// Stored values are filled in only for a setting with an identity; otherwise the
			// external address row gets the focus.
			if (serverInfo.hasIdentity()) {
				formView.getFormItem(externalAddressIndex).setText(serverInfo.name);
				if (showInternalAddress) {
					formView.getFormItem(internalAddressIndex).setText(serverInfo.phone);
				}
				formView.getFormItem(portIndex).setText(serverInfo.account);
			} else {
				focusIndex = 0;
			}

			// The tip text offers the opposite of the current internal-address state.
			formView.setTip(getString(!showInternalAddress ? R.string.add_internal_address : R.string.remove_internal_address));
			formView.setTipListener(v -> {
				// Removing a stored internal address saves the cleared setting at once, and a
				// logged-in user is then logged out without a rebuild. In every other case only
				// the local flag flips and the form is rebuilt.
				if (showInternalAddress && !StringUtils.isEmpty(serverInfo.phone)) {
					serverInfo.phone = "";
					CurrentUser.getInstance().saveServerSetting(serverInfo, true);
					if (CurrentUser.isLoggedIn()) {
						logout();
						return;
					}
				}

				showInternalAddress = !showInternalAddress;

				refreshForm();
			});
		}

		// Only a click on row 0's icon has an action.
		formView.setOnItemImageClickListener(position -> {
			if (position == 0) {
				ActivityNavigator.openFaq(context);
			}
		});

		serverTypeTextView.setText(getString(serverType == TYPE_CLOUD ? R.string.free_server : R.string.internal_server));
		// The QR code entry needs enterprise mode, an existing file, an identity and a logged-in
		// user; the scan entry and its separators need only enterprise mode.
		boolean showQrcode = serverType == TYPE_ENTERPRISE && isQrcodeExists() && serverInfo.hasIdentity() && CurrentUser.isLoggedIn();
		qrcodeLine.setVisibility(serverType == TYPE_ENTERPRISE ? View.VISIBLE : View.GONE);
		scanQrcodeLl.setVisibility(serverType == TYPE_ENTERPRISE ? View.VISIBLE : View.GONE);
		qrcodeLine2.setVisibility(serverType == TYPE_ENTERPRISE ? View.VISIBLE : View.GONE);
		qrcodeLl.setVisibility(showQrcode ? View.VISIBLE : View.GONE);
		qrcodeLine1.setVisibility(showQrcode ? View.VISIBLE : View.GONE);
		qrcodeLl.setOnClickListener(this);
		scanQrcodeLl.setOnClickListener(this);
		updateButton();
		// Rebuilds the toolbar menu, whose More item exists only in enterprise mode.
		invalidateOptionsMenu();
	}

	@Override
	public void initSecondaryIfOvermuch() {
		updateButton();

		// Focus and keyboard are applied after a 150 ms delay on the main executor, on the row
		// refreshForm chose.
		if (focusIndex != -1) {
			TaskExecutors.getMainExecutor().postDelayed(new Task() {
				@Override
				public void run() {
					AppUtils.focusView(formView.getFormItem(focusIndex).getEditText());
					AppUtils.showSoftInput2(context, formView.getFormItem(focusIndex).getEditText());
				}
			}, 150);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Row 0 exists in both modes, so its EditText serves as the view for hiding the keyboard.
		AppUtils.hideSoftInput(this, formView.getFormItem(0).getEditText());
	}

	public void updateButton() {
		if (isDataChanged()) {
			saveButton.setEnabled(true);
		} else {
			saveButton.setEnabled(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With unsaved changes, Back shows the save dialog and the key is consumed; otherwise the
		// default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (confirmExitIfChanged()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private int parsePort(String portString) {
		// Null or empty text gives 0, which isDataChanged treats as an invalid BUIN; non-numeric
		// text throws NumberFormatException.
		if (portString == null || portString.length() <= 0) {
			return 0;
		}
		return Integer.parseInt(portString);
	}

	private boolean isDataChanged() {
		if (serverType == TYPE_CLOUD) {
			String buin = formView.getFormText(0);
			// Cloud mode counts as changed only when the BUIN is non-empty, non-zero and differs
			// from originalId. For example, with originalId "123", typing "0" or "123" keeps save
			// disabled, while "124" enables it.
			return !(buin.length() <= 0 || parsePort(buin) == 0 || buin.equals(originalId));
		} else {
			// External
			String external = formView.getFormText(externalAddressIndex);

			// Port
			String port = formView.getFormText(portIndex);

			// Internal
			String internal;
			if (!showInternalAddress) {
				internal = "1";
			} else {
				internal = formView.getFormText(internalAddressIndex);
			}

			// An empty port is compared as 7080, the same default save writes.
			if (port.length() == 0) {
				port = "7080";
			}

			// Enterprise mode counts as unchanged when both address fields are empty, or when
			// external address, port and (if shown) internal address all equal the stored values.
			// For example, a stored port "7080" and an empty port field compare as equal.
			return !((external.length() <= 0 && (!showInternalAddress || internal.length() <= 0)) || (external.equals(serverInfo.name) && port.equals(serverInfo.account) && (!showInternalAddress || internal.equals(serverInfo.phone))));
		}
	}

	private boolean confirmExitIfChanged() {
		if (isDataChanged()) {
			// Choosing save saves and logs out; any other choice finishes without saving.
			showConfirmDialog(getString(R.string.save_this_edition), mtagString -> {
				if (mtagString.equals(getString(R.string.save))) {
					save();
				} else {
					finish();
				}

			}, getString(R.string.save), getString(R.string.ignore_saving));
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toSkip = false;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// Home with changes opens the save dialog and is consumed; otherwise the default
			// handling runs.
			toSkip = confirmExitIfChanged();
		} else {
			if (id == R.id.action_edit) {
				showMoreMenu();
			}
		}

		return toSkip || super.onOptionsItemSelected(item);
	}

	private void showMoreMenu() {
		if (isMenuShowing) {
			return;
		}
		isMenuShowing = true;

		final List<String> mTags = new ArrayList<>();
		mTags.add(getString(R.string.scan_qrcode_to_set));
		mTags.add(getString(R.string.search_with_ent_name));
		// The third option, clearing the setting, is added only when the setting has an identity.
		if (serverInfo.hasIdentity()) {
			mTags.add(getString(R.string.clear_server_info));
		}

		final ListDialog listDialog = new ListDialog(context, mTags);
		listDialog.setItemClickListener(selected -> {
			isMenuShowing = false;
			// "/out_side" marks a tap outside the list; it only clears the guard and returns
			// without dismissing the dialog here.
			if (selected.equals("/out_side")) {
				return;
			}
			listDialog.dismiss();
			if (mTags.get(0).equals(selected)) {
				startScan();
			}else if (mTags.get(1).equals(selected)) {
				ActivityNavigator.openEnterpriseServerInfoSearch(context);
			} else if (mTags.get(2).equals(selected)) {

				// The setting is reset first, then the logout runs.
				CurrentUser.getInstance().resetServerSetting();
				logout();
			}

		});

		listDialog.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// invalidateOptionsMenu after each refreshForm rebuilds this menu for the current mode.
		if (serverType == TYPE_ENTERPRISE) {
			getMenuInflater().inflate(R.menu.menu_edit, menu);
			menu.findItem(R.id.action_edit).setTitle(getString(R.string.more));
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void save() {
		boolean hasIndentity = false;
		// Enterprise stores the external address in name, the port in account (7080 when empty)
		// and the internal address in phone, with department "0", which the cloud form shows as
		// empty. Cloud keeps only the BUIN in department and sets account to "-1".
		if (serverType == TYPE_ENTERPRISE) {
			hasIndentity = true;
			serverInfo.department = "0";
			serverInfo.name = formView.getFormText(externalAddressIndex);
			serverInfo.account = formView.getFormText(portIndex);
			serverInfo.pinyin = "";
			if (showInternalAddress) {
				serverInfo.phone = formView.getFormText(internalAddressIndex);
			} else {
				serverInfo.phone = "";
			}

			if (serverInfo.account.length() == 0) {
				serverInfo.account = "7080";
			}
		} else {
			hasIndentity = false;
			serverInfo.department = formView.getFormText(0);
			serverInfo.name = "";
			serverInfo.account = "-1";
			serverInfo.pinyin = "";
			serverInfo.phone = "";
		}

		// Every save ends in logout(), whether or not a user is logged in.
		CurrentUser.getInstance().saveServerSetting(serverInfo, hasIndentity);
		logout();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		updateButton();
	}

	private void logout() {
		// With no session there is nothing to wait for, so the logout screen opens at once.
		if (!CurrentUser.isLoggedIn()) {
			ActivityNavigator.openLogout(this);
		} else {
			showLoadingDialog(getString(R.string.logining_out));
			logoutStartTime = System.currentTimeMillis();
			// Set before the logout call, while CurrentUser still reports the session as active.
			LoginActivity.showDisconnect = CurrentUser.isLoggedIn();
			CurrentUser.getInstance().logout();
		}
	}

	@NotificationHandler(name = "onLogoutResult")
	private void onLogout(int result) {
		// keep the loading dialog up for at least one second after logout started
		long delta = 1000 - (System.currentTimeMillis() - logoutStartTime);
		TaskExecutors.getMainExecutor().postDelayed(new Task() {
			@Override
			public void run() {
				dismissLoadingDialog();
				ActivityNavigator.openLogout(context);
			}
		}, Math.max(0, delta));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.server_type_ll:
				// Request code 1 brings the chosen mode back in the "position" extra.
				ActivityNavigator.openLoginModeSelect(this, serverType == TYPE_ENTERPRISE, 1);
				break;
			case R.id.modify_server_info_button:
				save();
				break;
			case R.id.server_qrcode_ll:
				ActivityNavigator.openServerQrcode(context);
				break;
			case R.id.server_scan_qrcode_ll:
				startScan();
				break;

			default:
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// A missing extra falls back to cloud, and the form is rebuilt for the new mode from
			// the unchanged serverInfo.
			serverType = data.getIntExtra("position", TYPE_CLOUD);
			refreshForm();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startScan() {
		// Request code 3 routes the grant to permissionHandler, which then opens the scanner.
		PermissionHelper.requestPermissionsInternal(permissionHandler,PermissionHelper.cameraPermissions, 3, true);
	}
}
