/*
 * Shows a two-row login form in a RecyclerView. Row 0 is either the account/password form or the
 * mobile/SMS-code form, chosen by loginType (0 is account, anything else is mobile). Row 1 is the
 * bottom bar with the login, switch and server-settings buttons. The adapter itself listens to
 * every input's text changes, touches and clicks, and after each edit it recomputes clear-button
 * visibility, icon highlighting, the SMS button and whether login is allowed. Holders are cached
 * in fields when bound, and several public methods assume the matching holder exists. The SMS
 * resend countdown keeps a per-phone deadline map and posts a ResendTask on the adapter's Handler
 * once a second while the input still shows that phone.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.LoginErrorHelper;
import im.xinda.youdu.ui.config.AppFeatureConfig;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.MessageTextParser;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginAdapter extends RecyclerView.Adapter implements TextWatcher, View.OnClickListener, View.OnTouchListener {

    // 列表项数量
    private final static int ITEMS = 2;

    private Context context;
    /**
     * 0 means account-and-password login; any other value shows the mobile/SMS row.
     * switchLoginType flips it with XOR 1, so through the switch button it moves between 0 and 1.
     */
    private int loginType = 0;

    /**
     * FIRST and SEC serve both as adapter positions and as view types; FIRST_MOBILE is only the
     * view type of position 0 in mobile mode.
     */
    private final static int FIRST = 0;
    private final static int SEC = 1;
    private final static int FIRST_MOBILE = 2;

    /**
     * Each holder field is set in onBindViewHolder and stays null until its row is bound; nothing
     * here resets a holder to null after a type switch.
     */
    private AccountHolder accountHolder;
    private MobileHolder mobileHolder;
    private BottomHolder bottomHolder;

    /**
     * Delays the initial focus request and drives the one-second countdown ticks.
     */
    private Handler handler = new Handler();

    /**
     * Phone most recently sent a code or typed in a form MessageTextParser.isValidPhone accepts.
     */
    private String pendingPhone;
    /**
     * Per phone, the absolute time in milliseconds (System.currentTimeMillis scale) before which
     * resending is blocked; an entry is removed when its countdown reaches zero or clearSmsCode
     * runs for that phone.
     */
    private Map<String, Long> smsDeadlines = new HashMap<>();
    private boolean questionUnreadVisible;
    /**
     * Field the user last touched or that was auto-focused: 2 user, 3 password, 4 mobile, 5 SMS
     * code; 0 until one of those happens.
     */
    private int focusedField;
    /**
     * Last countdown tick posted; removed from the handler before a new countdown starts, so two
     * tick chains don't run at once.
     */
    private ResendTask resendTask;

    public LoginAdapter(Context context, int loginType) {
        this.context = context;
        this.loginType = loginType;

    }

    /**
     * Position 0 is rebound through notifyItemChanged, and because getItemViewType reads
     * loginType, the RecyclerView gets the other holder type. Setting the same type returns early
     * and causes no rebind.
     */
    public void setLoginType(int loginType) {

        if (this.loginType == loginType)
            return;

        this.loginType = loginType;
        notifyItemChanged(FIRST);

        refreshSwitchLabel();
        updateLoginButton();
    }


    public int getLoginType() {
        return loginType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // FIRST and FIRST_MOBILE only arrive for position 0 and SEC for position 1; any other type
        // yields null.
        switch (viewType) {
            case FIRST:
            case FIRST_MOBILE:

                if (viewType == FIRST) {
                    return new AccountHolder(View.inflate(context, R.layout.login_buin_item, null));
                } else {
                    return new MobileHolder(View.inflate(context, R.layout.login_mobile_item, null));
                }

            case SEC:
                return new BottomHolder(View.inflate(context, R.layout.login_bottom_item, null));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Switches on position, not view type, so which holder was created for position 0 is
        // inferred from loginType; the cast relies on getItemViewType having seen the same
        // loginType.
        switch (position) {
            case FIRST:

                String companyName = ((LoginActivity) context).getCompanyName();

                if (loginType == 0) {

                    accountHolder = (AccountHolder) holder;

                    // 输入框事件挂载
                    accountHolder.passwordInput.addTextChangedListener(this);
                    accountHolder.userInput.addTextChangedListener(this);
                    accountHolder.passwordInput.setOnTouchListener(this);
                    accountHolder.userInput.setOnTouchListener(this);


                    // 清除按钮事件处理
                    accountHolder.passwordDelButton.setOnClickListener(this);
                    accountHolder.userDelButton.setOnClickListener(this);

                    // 小图标先置为灰色
                    accountHolder.userIcon.setEnabled(false);
                    accountHolder.passwordIcon.setEnabled(false);


                    // 尝试填入之前的登录信息
                    if (accountHolder.userInput.getText().length() == 0)
                        accountHolder.userInput.setText(((LoginActivity) context).getUser_2());

                    // Only empty fields are prefilled from the activity, so a rebind keeps
                    // whatever the user already typed.
                    if (accountHolder.passwordInput.getText().length() == 0)
                        accountHolder.passwordInput.setText(((LoginActivity) context).getPassword());


                    // An empty company name hides the label with GONE, so it takes no space.
                    if (companyName.length() > 0) {

                        accountHolder.companyNameView.setText(companyName);
                        accountHolder.companyNameView.setVisibility(View.VISIBLE);
                    } else {

                        accountHolder.companyNameView.setVisibility(View.GONE);
                    }

                } else {


                    mobileHolder = (MobileHolder) holder;

                    // 获取验证码事件处理
                    mobileHolder.smsButton.setOnClickListener(this);

                    // 输入框事件挂载
                    mobileHolder.mobileInput.setOnTouchListener(this);
                    mobileHolder.mobileInput.addTextChangedListener(this);

                    mobileHolder.smsInput.setOnTouchListener(this);
                    mobileHolder.smsInput.addTextChangedListener(this);


                    // 跳转到faq页面
                    mobileHolder.whatBanLayout.setOnClickListener(this);

                    mobileHolder.mobileDelButton.setOnClickListener(this);
                    mobileHolder.smsDelButton.setOnClickListener(this);

                    mobileHolder.mobileIcon.setEnabled(false);
                    mobileHolder.smsIcon.setEnabled(false);

                    if (mobileHolder.mobileInput.getText().length() == 0)
                        mobileHolder.mobileInput.setText(((LoginActivity) context).getMobile());

                    if (companyName.length() > 0) {

                        mobileHolder.companyNameView.setText(companyName);
                        mobileHolder.companyNameView.setVisibility(View.VISIBLE);

                    } else {

                        mobileHolder.companyNameView.setVisibility(View.GONE);
                    }
                }

                // Runs for both row types after prefilling, so it picks the first field that is
                // still empty.
                focusFirstEmptyField();

                break;
            case SEC:

                bottomHolder = (BottomHolder) holder;

                bottomHolder.switchButton.setOnClickListener(this);
                bottomHolder.button.setOnClickListener(this);
                bottomHolder.serverButton.setOnClickListener(this);

                // Applies the stored flag, because setQuestionUnreadVisible may have been called
                // before this row was bound.
                bottomHolder.questionUnreadIcon.setVisibility(questionUnreadVisible ? View.VISIBLE : View.GONE);

                refreshSwitchLabel();
                break;

        }
    }

    /**
     * The label offers the other mode: in mode 1 it offers account login, otherwise SMS login. The
     * null check covers setLoginType running before the bottom bar is bound.
     */
    private void refreshSwitchLabel() {

        if (bottomHolder == null)
            return;

        bottomHolder.switchButton.setText(ResourceUtils.getString(loginType == 1 ? R.string.login_with_account : R.string.login_with_sms_verification_code));
    }

    /**
     * setLoginType runs first, so the row rebind and label change happen before clear buttons are
     * recomputed and the choice is saved in CurrentUser. XOR with 1 turns 0 into 1 and 1 into 0.
     */
    private void switchLoginType() {
        // 切换输入
        setLoginType(loginType ^ 1);

        // 调整清除按钮显隐
        refreshClearButtons();

        // 系统配置保存登录方式
        CurrentUser.getInstance().setLoginType(loginType);
    }

    @Override
    public int getItemCount() {
        return ITEMS;
    }


    @Override
    public int getItemViewType(int position) {
        // In mobile mode position 0 reports FIRST_MOBILE, so the RecyclerView cannot reuse an
        // account holder for it; position 1 reports SEC.
        if (position == FIRST && loginType != 0)
            return FIRST_MOBILE;
        return position;
    }

    @Override
    public void onClick(View view) {
        // The adapter is the single click listener for both rows, so clicks are told apart by view
        // id.
        switch (view.getId()) {

            case R.id.login_switch_button:

                switchLoginType();

                break;

            case R.id.app_login_button:

                // Login runs only when submitLogin returns true; in account mode submitLogin may
                // open server settings instead and return false.
                if (submitLogin()) {
                    if (loginType == 0) {
                        ((LoginActivity) context).loginForUser();
                    } else {
                        ((LoginActivity) context).loginforMobile();
                    }
                }

                break;
            case R.id.login_server_button:

                // Typed credentials are stored in the activity's static fields before server
                // settings open; this is skipped when the account row was never bound.
                if (accountHolder != null) {
                    LoginActivity.loginFailAccount = accountHolder.userInput.getText().toString();
                    LoginActivity.loginFailPassword = accountHolder.passwordInput.getText().toString();
                }
                ActivityNavigator.openServerSettings(context);

                break;

            case R.id.app_login_mobile_del:

                mobileHolder.mobileInput.setText("");

                break;
            case R.id.app_login_sms_code_del:
                mobileHolder.smsInput.setText("");
                break;

            case R.id.login_what_ban_ll:

                ActivityNavigator.openFaq(context);

                break;

            case R.id.login_sms_code_second_button:

                // Disabled at once so repeated taps send only one request; startSmsRequest then
                // swaps the label for a spinner, and onSmsCodeSent re-enables the button first
                // thing.
                view.setEnabled(false);

                startSmsRequest();

                ((LoginActivity) context).requestSMSCode();

                break;

            case R.id.app_login_user_del:

                accountHolder.userInput.setText("");

                break;

            case R.id.app_login_password_del:

                accountHolder.passwordInput.setText("");

                break;
        }
    }

    /**
     * Records the touched field for every touch action; returning false leaves normal focus and
     * cursor handling to the EditText.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        switch (view.getId()) {
            case R.id.app_login_user:

                focusedField = 2;

                break;
            case R.id.app_login_password:

                focusedField = 3;

                break;
            case R.id.app_login_mobile:

                focusedField = 4;

                break;

            case R.id.app_login_sms_code:
                focusedField = 5;

                break;
        }

        // Runs on down, move and up alike, and for views not in the switch, with focusedField
        // unchanged.
        refreshClearButtons();

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Shared by all four inputs and not told which one changed, so every derived state is
     * recomputed after any edit.
     */
    @Override
    public void afterTextChanged(Editable s) {
        refreshClearButtons();
        updateSmsButton();


        updateLoginButton();
    }

    /**
     * Requires the account row to be bound; unlike getPassword2 there is no null check.
     */
    public String getUsername() {
        return accountHolder.userInput.getText().toString();
    }

    /**
     * Cuts the password to its first 15 characters and returns true only when it cut something: 20
     * characters become 15 and return true, 15 return false. The setText also fires
     * afterTextChanged.
     */
    public boolean truncatePassword() {
        if (accountHolder == null) {
            return false;
        }
        String password = accountHolder.passwordInput.getText().toString();
        if (password.length() > 15) {
            accountHolder.passwordInput.setText(password.substring(0, 15));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the account row was never bound, otherwise the current text, which may be
     * empty.
     */
    public String getPassword2() {

        if (accountHolder == null) {
            return null;
        }
        return accountHolder.passwordInput.getText().toString();

    }

    /**
     * Requires the mobile row to be bound, as do getSmsCode, clearSmsCode and setSmsCode.
     */
    public String getMobile2() {
        return mobileHolder.mobileInput.getText().toString();
    }

    public String getSmsCode() {
        return mobileHolder.smsInput.getText().toString();
    }

    /**
     * @return 是否通过输入验证
     */
    private boolean submitLogin() {

        // Stays false on the server-settings path and for any loginType other than 0 or 1, so the
        // caller does not log in.
        boolean feed = false;

        switch (loginType) {
            case 0:

                // When the activity is not in enterprise mode and getBuin returns 0, no login is
                // tried; the typed credentials are stored and server settings open instead.
                final int buin = ((LoginActivity) context).getBuin();

                if (!((LoginActivity) context).isEnterprise() && buin == 0) {
                    LoginActivity.loginFailAccount = accountHolder.userInput.getText().toString();
                    LoginActivity.loginFailPassword = accountHolder.passwordInput.getText().toString();
                    ActivityNavigator.openServerSettings(context);

                    break;
                }

                feed = LoginErrorHelper.getInstance(context).validateAccountInput(null, accountHolder.userInput.getText().toString(),
                        accountHolder.passwordInput.getText().toString());
                break;
            case 1:

                feed = LoginErrorHelper.getInstance(context).validatePhoneInput(mobileHolder.mobileInput.getText().toString(), mobileHolder.smsInput.getText().toString());
                break;
        }

        return feed;

    }


    /**
     * Shows the button only when the field has text and is focused, and hides it when the field is
     * empty; a non-empty, unfocused field is left unchanged, which is why refreshClearButtons
     * first hides the buttons of fields that are not focused.
     */
    private void updateClearButton(EditText input, ImageButton delButton, int fieldId) {


        if (input.length() > 0 && focusedField == fieldId) {

            delButton.setVisibility(View.VISIBLE);
        } else if (input.length() == 0) {

            delButton.setVisibility(View.GONE);
        }
    }

    /**
     * 输入框不为空，或者是当前焦点，小图标显示为蓝色
     */
    private void updateButtonStates() {

        if (accountHolder != null) {

            // An icon is highlighted when its field has text or is the focused one, so an empty
            // field lights up as soon as it is touched.
            accountHolder.userIcon.setEnabled(accountHolder.userInput.getText().toString().length() > 0 || focusedField == 2);
            accountHolder.passwordIcon.setEnabled(accountHolder.passwordInput.getText().toString().length() > 0 || focusedField == 3);
        }

        if (mobileHolder != null) {

            // The mobile icon lights up only for a number MessageTextParser.isValidPhone accepts, not for any text.
            mobileHolder.mobileIcon.setEnabled(MessageTextParser.isValidPhone(mobileHolder.mobileInput.getText().toString()) || focusedField == 4);
            mobileHolder.smsIcon.setEnabled(mobileHolder.smsInput.getText().toString().length() > 0 || focusedField == 5);
        }
    }

    /**
     * 根据当前焦点和输入内容刷新清除按钮显隐
     */
    private void refreshClearButtons() {

        if (accountHolder != null) {

            // 除了当前焦点输入框外,其余输入隐藏清除按钮
            if (focusedField != 2)
                accountHolder.userDelButton.setVisibility(View.GONE);
            if (focusedField != 3)
                accountHolder.passwordDelButton.setVisibility(View.GONE);

            // 针对存在输入且获取焦点的输入框状态,显示清除按钮
            updateClearButton(accountHolder.userInput, accountHolder.userDelButton, 2);
            updateClearButton(accountHolder.passwordInput, accountHolder.passwordDelButton, 3);
        }

        if (mobileHolder != null) {

            // 除了当前焦点输入框外,其余输入隐藏清除按钮
            if (focusedField != 4)
                mobileHolder.mobileDelButton.setVisibility(View.GONE);

            if (focusedField != 5)
                mobileHolder.smsDelButton.setVisibility(View.GONE);

            // 针对存在输入且获取焦点的输入框状态,显示清除按钮
            updateClearButton(mobileHolder.mobileInput, mobileHolder.mobileDelButton, 4);
            updateClearButton(mobileHolder.smsInput, mobileHolder.smsDelButton, 5);
        }

        // Icon states are refreshed after the clear buttons, since both follow focusedField.
        updateButtonStates();
    }


    /**
     * 延迟聚焦到待输入的输入框并弹出键盘
     */
    private void focusFirstEmptyField() {

        // Picks the user field if it is empty, otherwise the password; in mobile mode it picks the
        // mobile field if empty, otherwise the SMS code.
        EditText view = null;

        if (loginType == 0) {

            if (accountHolder.userInput.getText().length() == 0) {
                view = accountHolder.userInput;
                focusedField = 2;
            } else {

                view = accountHolder.passwordInput;
                focusedField = 3;

            }
        } else {

            if (mobileHolder.mobileInput.getText().length() == 0) {
                view = mobileHolder.mobileInput;
                focusedField = 4;
            } else {

                view = mobileHolder.smsInput;
                focusedField = 5;

            }
        }

        if (view != null) {

            final EditText component = view;

            // focusedField is set right away so clear-button logic sees it, while focus, the soft
            // keyboard and icon refresh happen 300 ms later on the handler.
            handler.postDelayed(() -> {

                AppUtils.focusView(component);
                AppUtils.showSoftInput2(context, component);

                updateButtonStates();

            }, 300);

        }

    }

    /**
     * While the code request is pending, the button label is blanked, the outline turns grey and a
     * spinner shows; nothing happens if the mobile row is not bound.
     */
    public void startSmsRequest() {

        if (mobileHolder != null) {

            mobileHolder.smsButton.setText("");
            mobileHolder.smsLayout.setBackgroundResource(R.drawable.shape_gary_line_round);
            mobileHolder.smsProgressBar.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Always re-enables the button and hides the spinner first. On success it stores a deadline of
     * now plus seconds times 1000 ms for the typed phone (60 seconds puts it 60,000 ms ahead),
     * disables the button, cancels any pending tick and starts the countdown. On failure it
     * restores the label and leaves enabling to updateSmsButton.
     */
    public void onSmsCodeSent(boolean success, int seconds) {

        setSmsButtonEnabled(true);

        mobileHolder.smsProgressBar.setVisibility(View.GONE);

        if (success) {

            String phone = getMobile2();

            // startResendCountdown returns at once unless the phone has a deadline, so this put
            // must come before it.
            smsDeadlines.put(phone, System.currentTimeMillis() + seconds * 1000);
            pendingPhone = phone;

            setSmsButtonEnabled(false);

            handler.removeCallbacks(resendTask);

            startResendCountdown(phone, seconds);

        } else {

            mobileHolder.smsButton.setText(ResourceUtils.getString(R.string.get_sms_verification_code));
            updateSmsButton();

        }
    }

    /**
     * Dropping the deadline for the typed phone lets updateSmsButton enable the button again right
     * away.
     */
    public void clearSmsCode() {

        smsDeadlines.remove(mobileHolder.mobileInput.getText().toString());

        mobileHolder.smsInput.setText("");
        updateSmsButton();
    }


    public void setSmsCode(String code) {

        mobileHolder.smsInput.setText(code);
        // Puts the cursor after the last character of the filled-in code.
        mobileHolder.smsInput.setSelection(code.length());
    }

    /**
     * 刷新获取验证码按钮状态
     */
    private void updateSmsButton() {

        if (mobileHolder == null)
            return;

        String phone = mobileHolder.mobileInput.getText().toString();

        // For a valid phone, the remaining wait is worked out from its stored deadline, if any.
        if (MessageTextParser.isValidPhone(phone)) {
            pendingPhone = phone;
            int seconds = 0;

            if (smsDeadlines.containsKey(phone)) {

                long remain = smsDeadlines.get(phone) - System.currentTimeMillis();

                // Rounds the remaining milliseconds up to whole seconds: 4,200 ms gives 4 + 1 = 5,
                // and exactly 4,000 ms gives 4.
                seconds = (int) (remain / 1000) + (remain % 1000 == 0 ? 0 : 1);
            }

            if (seconds > 0) {

                // Typing back a phone that still has time left resumes its countdown from the
                // remaining seconds instead of enabling the button.
                setSmsButtonEnabled(false);
                handler.removeCallbacks(resendTask);
                startResendCountdown(phone, seconds);

            } else {

                setSmsButtonEnabled(true);
                mobileHolder.smsButton.setText(ResourceUtils.getString(R.string.get_sms_verification_code));
            }

        } else {

            // An 11-character number that MessageTextParser.isValidPhone rejects still enables the button. Only other
            // lengths reset the label.
            setSmsButtonEnabled(phone.length() == 11);

            if (phone.length() != 11)
                mobileHolder.smsButton.setText(ResourceUtils.getString(R.string.get_sms_verification_code));
        }
    }

    /**
     * 设置获取验证码按钮状态
     */
    private void setSmsButtonEnabled(boolean enabled) {

        // Background, enabled flag and text colour change together, so the button looks disabled
        // whenever it cannot be tapped.
        mobileHolder.smsLayout.setBackgroundResource(enabled ? R.drawable.shape_blue_round_rect : R.drawable.shape_gary_line_round);

        mobileHolder.smsButton.setEnabled(enabled);

        mobileHolder.smsButton.setTextColor(ResourceUtils.getColor(enabled ? R.color.white : R.color.chat_hint));

    }

    /**
     * 获取验证码倒计时
     *
     * @param seconds 倒计时秒数
     */
    private void startResendCountdown(String phone, int seconds) {

        // A tick stops without change when the input now shows another phone or that phone's
        // deadline was removed; updateSmsButton restarts the countdown when the phone is typed
        // again.
        if (!mobileHolder.mobileInput.getText().toString().equals(phone) || !smsDeadlines.containsKey(phone)) {
            return;
        }
        // At zero the deadline is dropped and the button reset; otherwise the label shows the
        // seconds left and the next tick is posted 1 s later with one less. Starting at 3, the
        // label shows 3, 2, 1 and then the default text.
        if (seconds == 0) {
            smsDeadlines.remove(phone);
            setSmsButtonEnabled(true);
            mobileHolder.smsButton.setText(ResourceUtils.getString(R.string.get_sms_verification_code));
        } else {

            mobileHolder.smsButton.setText(ResourceUtils.getString(R.string.fs_resend, "" + seconds));
            resendTask = new ResendTask(phone, seconds);
            handler.postDelayed(resendTask, 1000);
        }
    }

    /**
     * Login is allowed in account mode when both fields have text, and in mobile mode when both
     * have text and the activity's isRequestSMSCode returns true for the typed phone. Nothing
     * changes while the bottom bar is unbound.
     */
    public void updateLoginButton() {

        if (bottomHolder == null)
            return;

        boolean enable = false;

        if (loginType == 0) {

            if (accountHolder != null) {

                boolean textLengthValid = accountHolder.userInput.getText().length() != 0;

                textLengthValid = textLengthValid && accountHolder.passwordInput.getText().length() != 0;

                enable = textLengthValid;
            }

        } else {

            if (mobileHolder != null) {

                enable = mobileHolder.mobileInput.getText().length() != 0;
                enable = enable && mobileHolder.smsInput.getText().length() != 0;

                if (enable) {

                    enable = ((LoginActivity) context).isRequestSMSCode(getMobile2());
                }
            }

        }

        bottomHolder.button.setEnabled(enable);

    }

    public void setQuestionUnreadVisible(boolean visible) {
        // Stored so that onBindViewHolder can apply it if the bottom bar is bound later.
        questionUnreadVisible = visible;

        if (bottomHolder != null)
            bottomHolder.questionUnreadIcon.setVisibility(questionUnreadVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Disables every bound input, clear button, the SMS button and the FAQ link, locks the login
     * button and disables switch and server buttons; the argument only decides whether the spinner
     * shows. Requires the bottom bar to be bound.
     */
    public void setLoginInProgress(boolean loginInProgress) {

        if (accountHolder != null) {

            accountHolder.userInput.setEnabled(false);
            accountHolder.passwordInput.setEnabled(false);

            accountHolder.userDelButton.setEnabled(false);
            accountHolder.passwordDelButton.setEnabled(false);

        }

        if (mobileHolder != null) {

            mobileHolder.mobileInput.setEnabled(false);
            mobileHolder.mobileDelButton.setEnabled(false);
            mobileHolder.smsInput.setEnabled(false);

            mobileHolder.smsDelButton.setEnabled(false);
            mobileHolder.whatBanLayout.setEnabled(false);
            mobileHolder.smsButton.setEnabled(false);

        }

        bottomHolder.button.lockButton();
        bottomHolder.switchButton.setEnabled(false);
        bottomHolder.serverButton.setEnabled(false);
        bottomHolder.progressBar.setVisibility(loginInProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Re-enables what setLoginInProgress disabled, but the login button's enabled state comes from
     * updateLoginButton and the spinner is always hidden. Requires the bottom bar to be bound.
     */
    public void setInputsEnabled() {


        if (accountHolder != null) {

            accountHolder.userInput.setEnabled(true);
            accountHolder.passwordInput.setEnabled(true);

            accountHolder.userDelButton.setEnabled(true);
            accountHolder.passwordDelButton.setEnabled(true);

        }

        if (mobileHolder != null) {

            mobileHolder.mobileInput.setEnabled(true);
            mobileHolder.mobileDelButton.setEnabled(true);
            mobileHolder.smsInput.setEnabled(true);
            mobileHolder.smsDelButton.setEnabled(true);

            mobileHolder.whatBanLayout.setEnabled(true);
            mobileHolder.smsButton.setEnabled(true);

        }

        updateLoginButton();
        bottomHolder.switchButton.setEnabled(true);
        bottomHolder.serverButton.setEnabled(true);
        bottomHolder.progressBar.setVisibility(View.GONE);
    }


    /**
     * Views of the account row, each looked up once when the holder is built.
     */
    class AccountHolder extends RecyclerView.ViewHolder {

        EditText userInput;
        EditText passwordInput;

        ImageButton userDelButton;
        ImageButton passwordDelButton;

        ImageView passwordIcon;
        ImageView userIcon;

        TextView companyNameView;


        public AccountHolder(View itemView) {
            super(itemView);

            userInput = itemView.findViewById(R.id.app_login_user);
            passwordInput = itemView.findViewById(R.id.app_login_password);

            userDelButton = itemView.findViewById(R.id.app_login_user_del);
            passwordDelButton = itemView.findViewById(R.id.app_login_password_del);


            userIcon = itemView.findViewById(R.id.app_login_user_icon);
            passwordIcon = itemView.findViewById(R.id.app_login_password_icon);

            companyNameView = itemView.findViewById(R.id.conpany_name_textview);
        }
    }

    /**
     * Views of the mobile row; the FAQ link is hidden at construction when AppFeatureConfig says
     * so.
     */
    class MobileHolder extends RecyclerView.ViewHolder {

        EditText mobileInput;
        EditText smsInput;

        ImageButton mobileDelButton;
        ImageButton smsDelButton;

        LinearLayout whatBanLayout;

        Button smsButton;

        ImageView mobileIcon;
        ImageView smsIcon;

        TextView companyNameView;

        ProgressBar smsProgressBar;

        RelativeLayout smsLayout;




        public MobileHolder(View itemView) {
            super(itemView);

            mobileInput = itemView.findViewById(R.id.app_login_mobile);
            smsInput = itemView.findViewById(R.id.app_login_sms_code);

            mobileDelButton = itemView.findViewById(R.id.app_login_mobile_del);
            smsDelButton = itemView.findViewById(R.id.app_login_sms_code_del);


            whatBanLayout = itemView.findViewById(R.id.login_what_ban_ll);
            smsButton = itemView.findViewById(R.id.login_sms_code_second_button);

            mobileIcon = itemView.findViewById(R.id.app_login_mobile_icon);
            smsIcon = itemView.findViewById(R.id.app_login_sms_code_icon);

            smsProgressBar = itemView.findViewById(R.id.login_sms_code_progressbar);

            smsLayout = itemView.findViewById(R.id.login_sms_code_rl);


            companyNameView = itemView.findViewById(R.id.conpany_name_textview);

            if (AppFeatureConfig.instance.isFaqHidden()) {
                whatBanLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Views of the bottom bar; the login button starts disabled until updateLoginButton enables
     * it, and the switch is hidden when the app allows account login only.
     */
    class BottomHolder extends RecyclerView.ViewHolder {
        ColorGradButton button;
        ProgressBar progressBar;
        TextView switchButton;
        TextView serverButton;

        ImageView questionUnreadIcon;

        public BottomHolder(View itemView) {
            super(itemView);

            button = itemView.findViewById(R.id.app_login_button);
            progressBar = itemView.findViewById(R.id.login_progressBar);
            switchButton = itemView.findViewById(R.id.login_switch_button);
            serverButton = itemView.findViewById(R.id.login_server_button);

            questionUnreadIcon = itemView.findViewById(R.id.login_question_unread);

            button.setEnabled(false);

            if (AppFeatureConfig.instance.isLoginAccountOnly()) {
                switchButton.setVisibility(View.GONE);
            }
        }
    }




    /**
     * One countdown tick: after its delay it calls startResendCountdown with one second fewer,
     * which posts the next tick or ends the countdown.
     */
    class ResendTask implements Runnable {

        private String phone;
        int remainingSeconds;

        public ResendTask(String phone,int remainingSeconds) {
            this.phone = phone;
            this.remainingSeconds = remainingSeconds;
        }

        @Override
        public void run() {
            startResendCountdown(phone, remainingSeconds - 1);
        }
    }




}
