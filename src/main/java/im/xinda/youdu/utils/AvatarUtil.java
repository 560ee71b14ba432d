/*
 * Picks avatar drawables and placeholder colors for sessions and users. All drawables are loaded
 * once into avatarDrawables in a static block, and every method returns an entry by fixed index,
 * so those indices and the avatarResIds order must stay in step. getAvatarForItem sorts a
 * SessionInfo into a type through checks in a fixed order, and falls back to a per-user avatar
 * chosen by gender. Group avatars depend on how many members are male. Lookups go through the
 * current user session's session and org models, and failures resolve to index 12.
 */
package im.xinda.youdu.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.AppSessionManager;

import java.util.ArrayList;
import java.util.List;

public class AvatarUtil {
    /**
     * Order is significant because code reads slots by position: 0 to 5 and 6 to 10 for
     * gender-based group and user avatars, 12 as the default, 13 to 15 for special session types,
     * and 16 to 21 for assistants.
     */
    private static int[] avatarResIds = {
            AppResources.DrawableRes2.head_n,
            AppResources.DrawableRes2.head_nnn,
            AppResources.DrawableRes2.head_nnnn,
            AppResources.DrawableRes2.head_nnv,
            AppResources.DrawableRes2.head_nnnv,
            AppResources.DrawableRes2.head_nnvv,

            AppResources.DrawableRes2.head_v,
            AppResources.DrawableRes2.head_vvv,
            AppResources.DrawableRes2.head_vvvv,
            AppResources.DrawableRes2.head_vvn,
            AppResources.DrawableRes2.head_vvvn,

            AppResources.DrawableRes2.a16000_033,
            AppResources.DrawableRes2.head_none, // unknown user

            AppResources.DrawableRes2.a400_020,
            AppResources.DrawableRes2.a400_021,
            AppResources.DrawableRes2.a400_019, // channel

            AppResources.DrawableRes2.a16000_030, // assistant
            AppResources.DrawableRes2.a400_001, // file assistant
            AppResources.DrawableRes2.a400_009, // exmail assistant
            AppResources.DrawableRes2.a400_002,
            AppResources.DrawableRes2.a400_003,
            AppResources.DrawableRes2.a400_042,

            AppResources.DrawableRes2.head_rtx
    };
    /**
     * Filled once by the static block, so index i holds the drawable for avatarResIds[i].
     */
    private static List<Drawable> avatarDrawables = new ArrayList<>();

    static {
        synchronized (avatarDrawables) {
            for (int i = 0; i < avatarResIds.length; i++) {
                avatarDrawables.add(ResourceUtils.getDrawable(avatarResIds[i]));
            }
        }
    }

    // The position of default avatar in avatarResIds should be set to unknown user
    public static Drawable getDefaultAvatar() {
        // Index 12 is the unknown-user entry, and the deleted-user and error paths below return
        // the same slot.
        return avatarDrawables.get(12);
    }

    /**
     * A session id that is not found leaves item without a usable value, so getAvatarForItem ends
     * in its catch and returns the default avatar.
     */
    public static Drawable getAvatarByUserId(String id) {
        SessionInfo item = AppSessionManager.getUserSession().getSessionModel().findSession(id);

        return getAvatarForItem(item);
    }

    public static Drawable getAvatarForItem(SessionInfo item) {
        try {
            // The checks run in this order, so a session matching several predicates takes the
            // first match, and group chat is tested only after the special types.
            if (item.isTypeTwoSession()) {
                return avatarDrawables.get(13);
            } else if (item.isTypeThreeSession()) {
                return avatarDrawables.get(14);
            } else if (item.isChannelSession()) {
                return avatarDrawables.get(15);
            } else if (item.isAssistantType()) {
                return avatarDrawables.get(16);
            } else if (item.isTypeFourSession()) {
                return avatarDrawables.get(21);
            } else if (item.isGroupChat()) {
                // Select group's avatar according to its genders.
                int male = 0;
                List<Long> memberList = item.getMembers();
                List<UserInfo> infoList = AppSessionManager.getUserSession().getOrgModel().getUsers(memberList);

                // Gender 0 counts as male, and members that the org model does not return are not
                // counted here.
                for (int i = 0; i < infoList.size(); i++) {
                    if (infoList.get(i).getGender() == 0) {
                        male++;
                    }
                }

                int offset = 0;
                // A three-member group uses the slot one below each base index. Example: 2 male
                // and 1 female gives female 1, male > female, index 4 - 1 = 3.
                if (memberList.size() == 3) {
                    offset = -1;
                }
                // This is derived from the member count, so any member missing from infoList is
                // counted as female.
                int female = memberList.size() - male;

                // Example: four members who are all male give index 2, and three who are all
                // female give 8 - 1 = 7.
                if (female == 0) return avatarDrawables.get(2 + offset);
                if (male == 0) return avatarDrawables.get(8 + offset);

                if (male > female) return avatarDrawables.get(4 + offset);
                // A tie takes slot 5 with no offset. A three-member group cannot tie, so the
                // offset never matters here.
                if (male == female) return avatarDrawables.get(5);
                return avatarDrawables.get(10 + offset);
            } else {
                // User's avatar
                long peerSN = item.getPeerGid();
                UserInfo user = AppSessionManager.getUserSession().getOrgModel().getUser(peerSN);

                // A deleted user shows the default avatar whatever their gender.
                if (user.isDeleted()) return avatarDrawables.get(12); // default avatar
                boolean boy = user.getGender() == 0;
                return getAvatarByGender(boy, peerSN);
            }
        }catch (Exception e){
            // Any exception is logged and mapped to the default avatar, including one caused by a
            // null session or user.
            LogUtils.error(e.toString());
            return avatarDrawables.get(12);
        }
    }

    public static Drawable getAssistantAvatar(String sn) {
        // Each known assistant id maps to one of slots 17 to 20. Any other id, including null,
        // gets the generic assistant slot 16.
        if ("sysFileAssistant".equals(sn)) return avatarDrawables.get(17);
        if ("sysExmailAssistant".equals(sn)) return avatarDrawables.get(18);
        if ("sysTaskAssistant".equals(sn)) return avatarDrawables.get(19);
        if ("sysMeetingAssistant".equals(sn)) return avatarDrawables.get(20);
        return avatarDrawables.get(16);
    }

    public static Drawable getAvatarForUser(long peerSN) {
        // This follows the same user logic as getAvatarForItem but has no try, so a failed lookup
        // or a null user throws to the caller.
        UserInfo user = AppSessionManager.getUserSession().getOrgModel().getUser(peerSN);
        if (user.isDeleted()) return avatarDrawables.get(12); // default avatar
        boolean boy = user.getGender() == 0;
        return getAvatarByGender(boy, peerSN);
    }

    public static Drawable getAvatarByGender(boolean sex, long userSn){
        int index;
        // true selects slot 0 and false selects slot 6.
        if (sex){
            index = 0;
        } else {
            index = 6;
        }
        return avatarDrawables.get(index);
    }

    public static int getUserColor(long userSN) {
        UserInfo user = AppSessionManager.getUserSession().getOrgModel().getUser(userSN);

        // Deleted users get grey. A null user falls into the male colors below, because male is
        // true unless a non-null user has a gender other than 0.
        if (user != null && user.isDeleted()) {
            return Color.argb(0xff, 145, 156, 174);
        } else {
            boolean male = !(user != null && user.getGender() != 0);
            int r, g, b;
            if (male) {
                r = 138;
                g = 166;
                b = 214;
            } else {
                r = 208;
                g = 149;
                b = 162;
            }

            return Color.argb(0xff, r, g, b);
        }
    }

    public static int getAvatarColor(String sn, boolean hEmpty) {
        try {
            // hEmpty returns fully transparent before any lookup. A digits-only sn is treated as a
            // user id, and anything else as a session id.
            if (hEmpty) return Color.argb(0, 0, 0, 0);
            if (AppUtils.isDigits(sn)) return getUserColor(Long.parseLong(sn));

            SessionInfo item = AppSessionManager.getUserSession().getSessionModel().findSession(sn);

            // These special session types get a transparent background, and they are the same
            // types that have their own avatar slots.
            if (item.isTypeTwoSession() || item.isTypeThreeSession()
                    || item.isChannelSession() || item.isAssistantType()) {
                return Color.argb(0, 0, 0, 0);
            } else {
                if (item.isGroupChat()) {
                    if(item.isGroup()){
                        return ResourceUtils.getColor(AppResources.ColorRes2.spilt_line);
                    }else {
                        return Color.argb(0xff, 202, 222, 247);
                    }
                } else {
                    return getUserColor(item.getPeerGid());
                }
            }
        }catch (Exception e){
            // Any failure, such as an unknown session id, returns the same grey used for deleted
            // users.
            return Color.argb(0xff, 145, 156, 174);
        }
    }
}
