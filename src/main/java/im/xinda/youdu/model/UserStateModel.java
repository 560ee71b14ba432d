/*
 * Maps numeric user states to localized display names and to a three-step level, and leaves state
 * tracking, watchers and following to a package-local subclass. The static block calls initStrings
 * at class load, which fills the name fields and the stateNames table. getStateLevel and
 * getStateName(int) index that table, so both rely on it being built first.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.Signable;

import java.util.ArrayList;
import java.util.List;

public abstract class UserStateModel {
    UserStateModel() {
    }

    abstract public void reload();

    public static String offlineState;
    public static String pcOnlineState;
    public static String webOnlineState;
    public static String rtxOnlineState;
    public static String mobileOnlineState;
    public static String wechatOnlineState;

    public static String pcLeaveState;
    public static String rtxLeaveState;
    public static String macOnlineState;
    public static String macLeaveState;
    /**
     * Eleven entries indexed by state codes 0 to 10, with codes 4 and 5 sharing the mobile name.
     * Package-private, so only this package reads it directly.
     */
    static String[] stateNames;

    public static void initStrings() {
        offlineState = ResourceUtils.getString(R.string.state_offline);
        pcOnlineState = ResourceUtils.getString(R.string.state_pc_online_PC);
        webOnlineState = ResourceUtils.getString(R.string.state_web_online);
        rtxOnlineState = ResourceUtils.getString(R.string.state_rtx_online);
        mobileOnlineState = ResourceUtils.getString(R.string.state_mobile_online);
        wechatOnlineState = ResourceUtils.getString(R.string.state_wechat_online);

        pcLeaveState = ResourceUtils.getString(R.string.state_pc_leave);
        rtxLeaveState = ResourceUtils.getString(R.string.state_rtx_leave);
        macOnlineState = ResourceUtils.getString(R.string.state_mac_online);
        macLeaveState = ResourceUtils.getString(R.string.state_mac_leave);

        // Rebuilt on every initStrings call. Its length, 11, is the bound that both static lookups
        // check.
        stateNames =
                new String[]{
                        offlineState, //          0
                        pcOnlineState,       // 1
                        webOnlineState,      // 2
                        rtxOnlineState,      // 3
                        mobileOnlineState,   // 4
                        mobileOnlineState,   // 5
                        wechatOnlineState,   // 6
                        pcLeaveState,        // 7
                        rtxLeaveState,       // 8
                        macOnlineState,      // 9
                        macLeaveState
                };
    }

    static {
        initStrings();
    }


    abstract public void onStatesReceived(ArrayList<UserState> userStates, boolean isOnline);

    abstract public void followOtherEntStates();

    abstract public void removeStateWatcher(String stateKey);

    abstract public int getUserStateLevel(long uid);

    abstract public void addStateWatcher(String uid, List<Long> uids, Callback<Boolean> callback);

    abstract public void resetOtherEntStates();

    abstract public void followContacts(List<? extends Signable> timestamps);

    abstract public int getState(long uid);

    public abstract boolean isOnline();

    public abstract String getStateName(long uid);

    public abstract String getMyStateName();

    /**
     * Levels: 0 for code 0 or any code from 11 up; 1 for 7, 8 and 10; 2 for 1 through 6 and for 9.
     * Example: 8 passes the first test, is above 6 and is not 9, so it gives 1.
     */
    public static int getStateLevel(int userState) {
        if (userState >= stateNames.length || userState == 0) {
            return 0;
        }

        if (userState > 6 && userState != 9) {
            return 1;

        }
        return 2;
    }

    /**
     * Codes that are negative or 11 and up give an empty string. This int overload is static,
     * while getStateName(long) is abstract: an int argument picks this one, and a long argument
     * picks the instance method.
     */
    public static String getStateName(int state) {
        if (state < 0 || state >= stateNames.length) {
            return "";
        }

        return stateNames[state];
    }
}
