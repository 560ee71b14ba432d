/*
 * Drives the SMS verification step of login. It requests a code, shows a spinner until the send
 * succeeds, fails or times out, then runs a resend countdown and lets the user submit the code.
 * Results arrive as named notifications (send success or failure, login success or failure, new
 * SMS), which the annotated methods handle. Each pending request also posts a Runnable on the
 * shared handler as its timeout. The loginDone and sendFailed flags keep a timeout from acting
 * once a result has been handled, and make a send failure that arrives after its timeout return
 * early. Inputs are disabled while a request is pending and re-enabled by unlockInputs.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.chatview.LoginErrorHelper;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.location.SmsContentObserver;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.AppUtils;

public class CodeReceiverActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public boolean handleIntent(Intent intent) {
		// All five extras are read unconditionally, so the starting Intent must carry them; a
		// missing "phone" leaves it null and the substring below fails.
		phone = intent.getExtras().getString("phone");
		userName = intent.getExtras().getString("userName");
		passWord = intent.getExtras().getString("passWord");
		buin = intent.getExtras().getInt("buin");
		loginMode = intent.getExtras().getInt("loginMode");
		// The hint shows only the last four digits: for a phone of "5550001234" the substring runs
		// from length-4 = 6 to 10 and yields "1234". A phone shorter than four characters throws
		// StringIndexOutOfBoundsException.
		sentHint = getString(R.string.fs_sms_code_sent_to_phone, phone.substring(phone.length() - 4, phone.length()));
		return false;
	}

	@Override
	public void initSetting(ToolbarConfig toolbarSetting) {
		toolbarSetting.title = getString(R.string.sms_verification);
		toolbarSetting.navigationIcon = NavigationIcon.BACK;
	}

	@Override
	public void initSecondaryIfOvermuch() {
		// Requests a code as soon as this hook runs, so the user does not have to tap the button
		// for the first SMS.
		requestSmsCode();
	}

	private EditText codeEditText;
	private Button getCodeButton;
	private ColorGradButton submitButton;
	private ProgressBar codeProgressBar, authProgressBar;
	private TextView tipsTextView;

	private String phone, userName, passWord;
	private String sentHint;
	/**
	 * Timestamp of the last SMS copied into the field; together with sendStartTime it stops the
	 * same or an older message from being pasted twice.
	 */
	private long lastSmsTime;
	/**
	 * Copies the whole SMS body into the field and puts the cursor at its end, but only for a
	 * non-null sender whose length is not 11. The field's TextWatcher then enables submit if the
	 * body is at least six characters long.
	 */
	@NotificationHandler(name = "RECEIVER_NEW_SMS")
	private void handleNewSMS(String sender, long time, String text) {
			// Only take messages newer than the code request and the last one used
			if (time > sendStartTime && time > lastSmsTime
					&& sender != null && sender.length() != 11) {
				codeEditText.setText(text);
				codeEditText.setSelection(text.length());

				lastSmsTime = time;
			}
		}

		private int loginMode;
		private int buin;

		/**
		 * True from the start of a request until unlockInputs runs; while it is set,
		 * onOptionsItemSelected consumes every menu item, including the back arrow.
		 */
		private boolean inputLocked;
		/**
		 * Locks the screen while a request is pending by setting inputLocked and disabling the
		 * field and both buttons. The progress bar is only disabled here; callers set its
		 * visibility.
		 */
		private void initToolbarViews() {
			inputLocked = true;
			codeEditText.setEnabled(false);
			getCodeButton.setEnabled(false);
			submitButton.setEnabled(false);
			codeProgressBar.setEnabled(false);
		}

		private void unlockInputs() {
			inputLocked = false;
			codeEditText.setEnabled(true);
			getCodeButton.setEnabled(true);
			// Submit comes back only if the field already holds six or more characters, the same
			// rule the TextWatcher applies on each edit.
			submitButton.setEnabled(codeEditText.getText().length() >= 6);
			codeProgressBar.setEnabled(true);
		}

		private void enableGetCodeButton() {
			getCodeButton.setEnabled(true);
			getCodeButton.setTextColor(colorOf(R.color.logo_blue));
		}

		private void disableGetCodeButton() {
			getCodeButton.setEnabled(false);
			getCodeButton.setTextColor(colorOf(R.color.chat_hint));
		}

		/**
		 * Greys out the resend button, shows the keyboard on the code field and starts the
		 * per-second countdown.
		 */
		private void beginResendCountdown(int secondsRemaining) {
			disableGetCodeButton();
			AppUtils.showSoftInput2(this, codeEditText);
			tickResendCountdown(secondsRemaining);
		}

		/**
		 * Re-posts itself on the handler once a second with one second less. Starting at 3 it
		 * shows 3, then 2, then 1; after three seconds it reaches 0, re-enables the button with
		 * the send-again text and stops.
		 */
		private void tickResendCountdown(int secondsRemaining) {
			if (secondsRemaining == 0) {
				enableGetCodeButton();
				getCodeButton.setText(getString(R.string.send_again));
				return;
			} else {
				getCodeButton.setText(getString(R.string.fs_resend, secondsRemaining + ""));
				handler.postDelayed(() -> tickResendCountdown(secondsRemaining - 1), 1000);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Shows the keyboard on the code field 150 ms after each start, so it reappears when
			// the screen returns from the background; onPause hides it.
			handler.postDelayed(() -> {
				AppUtils.showSoftInput2(context, codeEditText);
			}, 150);
		}

		@Override
		public int getContentViewId() {
			return R.layout.activity_code_receiver;
		}

		@Override
		public void findViewsId() {
			codeEditText = (EditText) findViewById(R.id.code_edittext);
			getCodeButton = (Button) findViewById(R.id.login_getcode_button);
			submitButton = (ColorGradButton) findViewById(R.id.code_submit);
			codeProgressBar = (ProgressBar) findViewById(R.id.code_progressbar);
			authProgressBar = (ProgressBar) findViewById(R.id.auth_progressBar);
			tipsTextView = (TextView) findViewById(R.id.code_tips);
		}

		@Override
		public void loadDataAndBindListeners() {
			getCodeButton.setOnClickListener(this);
			submitButton.setOnClickListener(this);
			// Keeps submit enabled only while the field holds at least six characters, whether
			// they were typed or pasted from an SMS.
			codeEditText.addTextChangedListener(new TextWatcher() {
																						 @Override
																						 public void beforeTextChanged(CharSequence s, int start,
																																			 int count, int after) {

																						 }

																						 @Override
																						 public void onTextChanged(CharSequence s, int start,
																																			 int before, int count) {

																						 }

																						 @Override
																						 public void afterTextChanged(Editable s) {
																							 submitButton.setEnabled(s.length() >= 6);
																						 }
																					 });
		}

		private Context context = this;

		/**
		 * Timeouts in milliseconds: 30 s to wait for a login result after submitting, and 10 s to
		 * wait for the server to confirm that the SMS was sent.
		 */
		public static final int MAX_CONNECT_TIME = 30 * 1000;
		public static final int MAX_RECEIVER_CODE_TIME = 10 * 1000;
		private Handler handler = new Handler();
		/**
		 * Fires MAX_CONNECT_TIME after submitCode if neither login notice has arrived. loginDone
		 * is checked and then set, so the task does nothing once a result has been handled.
		 */
		private Runnable connectTimeoutTask = new Runnable() {

			@Override
			public void run() {
				if (!loginDone) {
					loginDone = true;
					authProgressBar.setVisibility(View.GONE);
					unlockInputs();
				}

			}
		};

		private long sendStartTime;
		/**
		 * Fires MAX_RECEIVER_CODE_TIME after requestSmsCode if the send was not confirmed. It
		 * treats the send as failed, restores the button and shows a dialog; setting sendFailed
		 * makes a later failure notice return early.
		 */
		private Runnable sendCodeTimeoutTask = new Runnable() {

			@Override
			public void run() {
				if (!sendFailed) {
					sending = false;
					sendFailed = true;
					unlockInputs();
					codeProgressBar.setVisibility(View.GONE);
					getCodeButton.setVisibility(View.VISIBLE);
					tipsTextView.setText(getString(R.string.failed_to_send_verification_code));
					new TextDialog(context).setText(getString(R.string.failed_to_send_verification_code_please_resend))
							.setPositiveText(getString(R.string.determine)).show();
				}

			}
		};

		/**
		 * Cancels the login timeout and closes the screen once the login completes.
		 */
		@NotificationHandler(name = "kLoginSuccNotification")
		private void onLoginSucc(Long result) {
			loginDone = true;
			handler.removeCallbacks(connectTimeoutTask);
			unlockInputs();
			authProgressBar.setVisibility(View.GONE);
			CodeReceiverActivity.this.finish();

		}

		private boolean loginDone;

		/**
		 * Cancels the login timeout and re-enables input so the user can edit the code and submit
		 * again; the error itself is not shown here.
		 */
		@NotificationHandler(name = "kLoginFailNotification")
		private void onLoginFail(int errorCode, String errorMessage) {
			loginDone = true;
			handler.removeCallbacks(connectTimeoutTask);
			unlockInputs();
			authProgressBar.setVisibility(View.GONE);
		}

		/**
		 * loginDone is cleared before the timeout is posted, so the timeout task acts if no result
		 * arrives. Inputs stay locked until a result or the timeout.
		 */
		private void submitCode() {
			loginDone = false;
			initToolbarViews();
			authProgressBar.setVisibility(View.VISIBLE);
			CurrentUser.getInstance().proceedAccountLoginWithSmsCode(codeEditText.getText().toString());
			handler.postDelayed(connectTimeoutTask, MAX_CONNECT_TIME);
		}

		private int smsSendStatus;

		/**
		 * Records sendStartTime before asking for a code, so only SMS received after this moment
		 * are pasted; the send timeout is posted after the request.
		 */
		private void requestSmsCode() {
			sending = true;
			tipsTextView.setText(
					getString(R.string.fs_sms_code_sending_to_phone, phone.substring(phone.length() - 4, phone.length())));
			sendFailed = false;
			codeProgressBar.setVisibility(View.VISIBLE);
			getCodeButton.setVisibility(View.INVISIBLE);
			initToolbarViews();
			sendStartTime = System.currentTimeMillis();
			CurrentUser.getInstance().requestExtraSmsCode();
			handler.postDelayed(sendCodeTimeoutTask, MAX_RECEIVER_CODE_TIME);
		}

		/**
		 * Checked when the back arrow is pressed, to ask for confirmation before leaving.
		 */
		private boolean sending;
		/**
		 * Set by the send timeout or by the failure notice, whichever runs first; the other then
		 * does nothing.
		 */
		private boolean sendFailed;

		@NotificationHandler(name = "kSendSmsLoginCodeFailed")
		private void onSendSmsLoginCodeFailed(int errorCode, String errorMessage) {
			sending = false;
			if (sendFailed) {
				return;
			}
			tipsTextView.setText(getString(R.string.failed_to_send_verification_code));
			LoginErrorHelper.getInstance(context).showErrorMessage(errorCode, errorMessage);
			handler.removeCallbacks(sendCodeTimeoutTask);
			sendFailed = true;
			unlockInputs();
			codeProgressBar.setVisibility(View.GONE);
			getCodeButton.setVisibility(View.VISIBLE);

		}

		@NotificationHandler(name = "kSendSmsLoginCodeSucc")
		private void onSendSmsLoginCodeSucc(int status, int resendHint) {
			sending = true;
			tipsTextView.setText(sentHint);
			handler.removeCallbacks(sendCodeTimeoutTask);
			this.smsSendStatus = status;
			unlockInputs();
			codeProgressBar.setVisibility(View.GONE);
			getCodeButton.setVisibility(View.VISIBLE);
			beginResendCountdown(resendHint);
		}

		/**
		 * Every path returns true, so no menu event reaches the base class. The back arrow is
		 * ignored while inputs are locked and needs a confirmation while a code is being sent.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (inputLocked) {
				return true;
			}
			if (item.getItemId() == android.R.id.home) {
				if (sending) {
					new TextDialog(context).setText(getString(R.string.code_receiving_need_time_go_back))
							.setPositiveText(getString(R.string.determine)).setNegativeText(getString(R.string.cancel))
							.setClickListener(text -> {
								// The dialog reports the clicked button by its text, so only the
								// confirm label finishes the activity.
								if (text.equals(getString(R.string.determine))) {
									finish();
								}
							}).show();
				} else {
					finish();
				}
				return true;
			}
			return true;
		}

		@Override
		public void onClick(View view) {
			// Submit logs in with the typed code; the resend button asks for a new SMS and
			// restarts the send timeout.
			switch (view.getId()) {
				case R.id.code_submit:
					submitCode();
					break;
				case R.id.login_getcode_button:
					requestSmsCode();
					break;
				default:
					break;
			}
		}

		private SmsContentObserver smsObserver;

		/**
		 * A new SMS observer is made on each resume and unregistered on each pause, so messages
		 * are only watched while the screen is in the foreground.
		 */
		@Override
		public void onResume() {
			super.onResume();
			smsObserver = SmsContentObserver.watchLoginCodes(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			smsObserver.unregisterObserver();
			AppUtils.hideSoftInput(context, codeEditText);

		}
}
