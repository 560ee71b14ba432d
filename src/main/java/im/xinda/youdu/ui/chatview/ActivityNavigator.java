/*
 * Builds, for most destinations, an explicit intent to one of the app's screens or a system
 * intent, fills it with extras under string keys the target screen reads, and starts it through
 * start or startForResult. start adds FLAG_ACTIVITY_NEW_TASK for non-activity contexts and ignores
 * a null one; startForResult falls back to start when the context cannot receive a result. A few
 * screens take their data through static slots set just before the start instead of extras.
 * Relative pages of the app's server are made absolute from the jgapp address by serverUrl, and
 * the class keeps no state of its own.
 */
package im.xinda.youdu.ui.chatview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.CallSession;
import im.xinda.youdu.ui.activities.*;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.BitmapHolder;
import im.xinda.youdu.utils.LanguageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every jump from one screen to another. Each openX starts the screen its name says with the extras
 * that screen reads; the ...ForResult forms start it for a result when the context is an activity.
 */
public final class ActivityNavigator {

    /** Pages of the jgapp server that no YDURL entry names. */
    private static final String COPYRIGHT_PATH = "/v3/html/copyright/index.html";
    /**
     * Both paths are relative; serverUrl prefixes them with the jgapp server address when they are
     * used.
     */
    private static final String VOTE_PATH = "/v3/html/vote/index.html";

    private ActivityNavigator() {
    }

    // ==================== helpers ====================

    private static void start(Context context, Intent intent) {
        // A null context starts nothing and throws nothing.
        if (context == null) return;
        // Starting an activity from a non-activity context, such as the application, needs a new
        // task; without the flag Android throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Exceptions such as ActivityNotFoundException are not caught here; startActivitySafely is
        // the catching form.
        context.startActivity(intent);
    }

    private static void startForResult(Context context, Intent intent, int requestCode) {
        // Only an activity receives onActivityResult; other contexts get a plain start and no
        // result comes back for requestCode.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            start(context, intent);
        }
    }

    private static Intent intentOf(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    /** Starts the intent, or shows the hint when no app on the device handles it. */
    public static boolean startActivitySafely(Context context, Intent intent, String hint) {
        try {
            start(context, intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // The failure is logged; the hint reaches the user through the activity's own hint
            // view when it is a BaseActivity, else as a short toast, and nothing is shown for a
            // null context.
            LogUtils.info("no activity for " + intent);
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).showHint(hint, false);
            } else if (context != null) {
                Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
            }
            // false tells the caller that nothing was opened.
            return false;
        }
    }

    /** A uri other apps may read: a content uri from the app's FileProvider from API 24 on. */
    public static Uri fileUri(Context context, File file) {
        // From API 24 handing a file uri to another app throws FileUriExposedException, so a
        // content uri is used instead.
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority has to match the one the app's FileProvider is declared with, and the
            // file has to lie under one of its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        // Below API 24 a plain file uri is accepted by other apps.
        return Uri.fromFile(file);
    }

    private static String mimeTypeOf(String path) {
        // The path goes through Uri.fromFile so characters such as spaces are encoded, which
        // getFileExtensionFromUrl needs to recognise the file name.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        // The map's keys are lower case, hence the lowering, and Locale.ROOT keeps it independent
        // of the device language. Example: Report.PDF gives pdf and then application/pdf.
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }

    private static ArrayList<Long> listOf(List<Long> list) {
        // A copy, so later changes to the caller's list do not reach the intent, and null becomes
        // an empty list so the extra is never null; ArrayList is the Serializable type putExtra
        // accepts.
        return list == null ? new ArrayList<Long>() : new ArrayList<>(list);
    }

    // ==================== start, login, main ====================

    public static void openDbMigration(Context context) {
        start(context, intentOf(context, DBMigrationActivity.class));
    }

    public static void openLogin(Context context) {
        start(context, intentOf(context, LoginActivity.class));
    }

    /** After a logout: the login screen replaces every open screen. */
    public static void openLogout(Context context) {
        // With no context the application context is used; the NEW_TASK flag below makes that
        // allowed.
        if (context == null) context = YouduApp.getContext();
        Intent intent = intentOf(context, LoginActivity.class);
        intent.putExtra("logout", true);
        // setFlags, not addFlags, so no other flag survives; CLEAR_TASK only takes effect together
        // with NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Calls startActivity directly; the flags already include NEW_TASK, so start's flag logic
        // is not needed.
        context.startActivity(intent);
    }

    /** As openLogout; the login screen also clears the wiped accounts before it logs in again. */
    public static void openLogoutWithWipeCheck(Context context) {
        if (context == null) context = YouduApp.getContext();
        Intent intent = intentOf(context, LoginActivity.class);
        intent.putExtra("logout", true);
        intent.putExtra("checkWipeList", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Opens the main screen, handing on the action and extras of the intent that led here. */
    public static void openMainWithIntent(Context context, Intent from) {
        Intent intent = intentOf(context, MainActivity.class);
        if (from != null) {
            // ACTION_MAIN is not carried over, so a launcher start leaves the main screen's intent
            // without an action; any other action is copied.
            if (from.getAction() != null && !Intent.ACTION_MAIN.equals(from.getAction())) intent.setAction(from.getAction());
            // All extras are copied as they are, so the main screen sees the same keys the
            // incoming intent had.
            if (from.getExtras() != null) intent.putExtras(from.getExtras());
        }
        // An existing main screen is brought forward with everything above it finished, and with
        // SINGLE_TOP it receives this intent in onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        start(context, intent);
    }

    /** Back on the login screen moves the task behind the home screen; false when that failed. */
    public static boolean goHome(Activity activity) {
        // nonRoot true lets this work from any activity of the task, not only from its root.
        return activity.moveTaskToBack(true);
    }

    public static void openEnterPassword(Context context) {
        start(context, intentOf(context, EnterPswActivity.class));
    }

    public static void openCreatePassword(Context context, int mode) {
        Intent intent = intentOf(context, CreatePswActivity.class);
        intent.putExtra("CreateMode", mode);
        start(context, intent);
    }

    public static void openWipeData(Context context, ArrayList<WipeInfo> wipeInfos) {
        Intent intent = intentOf(context, WipeDataActivity.class);
        intent.putParcelableArrayListExtra("wipeInfos", wipeInfos);
        // Clears the whole task so the wipe screen is the only one left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void openCodeReceiver(Context context, int buin, String userName, String passWord, String phone, int loginMode) {
        Intent intent = intentOf(context, CodeReceiverActivity.class);
        intent.putExtra("buin", buin);
        intent.putExtra("userName", userName);
        intent.putExtra("passWord", passWord);
        intent.putExtra("phone", phone);
        intent.putExtra("loginMode", loginMode);
        start(context, intent);
    }

    public static void openVerifyPassword(Context context, String enterprise, String user, String account) {
        Intent intent = intentOf(context, VerifyPasswordActivity.class);
        intent.putExtra("enterprise", enterprise);
        intent.putExtra("user", user);
        intent.putExtra("account", account);
        start(context, intent);
    }

    public static void openServerSettings(Context context) {
        start(context, intentOf(context, ServerSettingActivity.class));
    }

    public static void openEnterpriseServerInfoSearch(Context context) {
        start(context, intentOf(context, EnterpriseServerInfoSearchActivity.class));
    }

    public static void openServerQrcode(Context context) {
        start(context, intentOf(context, ServerQrcodeActivity.class));
    }

    /** The login mode picker: free (cloud) server or the enterprise's own server. */
    public static void openLoginModeSelect(Context context, boolean enterprise, int requestCode) {
        // The row order fixes what the position means: 0 is the free server, 1 the enterprise's
        // own server, so enterprise true preselects the second row.
        ArrayList<String> list = new ArrayList<>();
        list.add(context.getString(R.string.free_server));
        list.add(context.getString(R.string.internal_server));
        openRadioListForResult(context, context.getString(R.string.login_mode_select), list, enterprise ? 1 : 0, 0, requestCode);
    }

    // ==================== chats and sessions ====================

    /** Opens a session: system, broadcast and SMS sessions have their own list screen. */
    public static void openChat(Context context, String sessionId) {
        // A null sessionId skips these checks and opens the ordinary chat screen.
        boolean notice = sessionId != null && (SessionInfo.isSystemSession(sessionId)
                || SessionInfo.isBroadcastSession(sessionId) || SessionInfo.isSmsSession(sessionId));
        Intent intent = intentOf(context, notice ? SystemAndBroadcastActivity.class : ChatActivity.class);
        intent.putExtra("sessionId", sessionId);
        // If the chosen screen is already on top it gets the new sessionId in onNewIntent; if it
        // is lower in the stack, the screens above it are finished first.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        start(context, intent);
    }

    public static void gotoSession(Context context, String sessionId) {
        openChat(context, sessionId);
    }

    public static void openCustomServiceChat(Context context, String sessionId) {
        openChat(context, sessionId);
    }

    /** Opens the chat scrolled to one message. */
    public static void openChatAtMessage(Context context, String sessionId, long msgId) {
        // Opens the chat screen even for system, broadcast or SMS sessions, unlike openChat.
        Intent intent = intentOf(context, ChatActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        // Same reuse rule as openChat, so an open chat screen is handed the new extras rather than
        // stacked a second time.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        start(context, intent);
    }

    public static void openMessage(Context context, String sessionId, long msgId) {
        openChatAtMessage(context, sessionId, msgId);
    }

    /**
     * A separate preview screen for one message, without the reuse flags the chat screen gets.
     */
    public static void previewSingleMessage(Context context, String sessionId, long msgId) {
        Intent intent = intentOf(context, SingleMessagePreviewActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        start(context, intent);
    }

    public static void openReceiptDetail(Context context, String sessionId, long msgId) {
        Intent intent = intentOf(context, ReceiptStatusActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        start(context, intent);
    }

    /** The detail page of an app session. */
    public static void openSessionDetail(Context context, String sessionId) {
        Intent intent = intentOf(context, ApplicationDetailsActivity.class);
        intent.putExtra("sessionId", sessionId);
        start(context, intent);
    }

    public static void openAllSessionsForResult(Context context, int requestCode) {
        startForResult(context, intentOf(context, AllSessionsActivity.class), requestCode);
    }

    /** Pick existing sessions or colleagues; gives back "sessionId" or "SELECTED_GIDS". */
    public static void inviteFriendsForResult(Context context, int requestCode) {
        Intent intent = intentOf(context, SessionCreatorActivity.class);
        // The selector's SELECT_SESSION mode allows picking sessions or colleagues; the title is
        // the generic select string.
        intent.putExtra("type", SessionCreatorActivity.SELECT_SESSION);
        intent.putExtra("title", context.getString(R.string.select));
        startForResult(context, intent, requestCode);
    }

    /** Pick colleagues to add; the present members are fixed (the selector adds the user itself). Gives back "SELECTED_GIDS". */
    public static void openUserSelector(Context context, List<Long> fixedGids, int requestCode) {
        Intent intent = intentOf(context, SessionCreatorActivity.class);
        intent.putExtra("type", SessionCreatorActivity.SELECT_ONLY_USER);
        ArrayList<Long> fixed = listOf(fixedGids);
        // Long.valueOf makes the call List.remove(Object), so the own gid is removed as a value
        // and never treated as an index.
        fixed.remove(Long.valueOf(CurrentUser.getGid()));
        intent.putExtra(SessionCreatorActivity.FIX_GIDS, fixed);
        startForResult(context, intent, requestCode);
    }

    public static void openGroupManagement(Context context, String sessionId) {
        Intent intent = intentOf(context, SessionManageActivity.class);
        intent.putExtra("sessionId", sessionId);
        start(context, intent);
    }

    /** The wallpaper of one session (the detail page's "current session background" row). */
    public static void openSessionManage(Context context, String sessionId) {
        openBackground(context, sessionId);
    }

    public static void openAnnouncement(Context context, String sessionId, boolean isAdmin) {
        Intent intent = intentOf(context, AnnouncementActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("isAdmin", isAdmin);
        start(context, intent);
    }

    public static void openAnnouncementModify(Context context, String sessionId, String title, String content) {
        Intent intent = intentOf(context, AnnouncementModifyActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        start(context, intent);
    }

    /** The files sent in one session. */
    public static void openSessionSpaceFiles(Context context, String sessionId) {
        Intent intent = intentOf(context, FileBrowserActivity.class);
        intent.putExtra("sessionId", sessionId);
        start(context, intent);
    }

    /** Single pick among a session's members; gives back "gid" and "name". */
    public static void openSessionMemberSelector(Context context, String sessionId, String title, boolean showSelf, int requestCode) {
        Intent intent = intentOf(context, SessionMemberSelectorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("title", title);
        intent.putExtra("showSelf", showSelf);
        // multi false marks the single-choice form; the two multi forms below set it true.
        intent.putExtra("multi", false);
        startForResult(context, intent, requestCode);
    }

    public static void openSelectorForTransfer(Context context, String sessionId, String title, boolean showSelf, int requestCode) {
        openSessionMemberSelector(context, sessionId, title, showSelf, requestCode);
    }

    /** Multiple pick among a session's members; gives back "select" (the gids). */
    public static void openSessionMemberSelectorMulti(Context context, String sessionId, String title, String confirmText,
                                                      boolean showSelf, int requestCode) {
        // This form passes showSelf but no fixed gids or cap, so the selector applies its own
        // defaults for those.
        Intent intent = intentOf(context, SessionMemberSelectorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("title", title);
        intent.putExtra("confirmText", confirmText);
        intent.putExtra("showSelf", showSelf);
        intent.putExtra("multi", true);
        startForResult(context, intent, requestCode);
    }

    /** As above, with the gids already chosen (kept fixed) and a cap on the whole selection. */
    public static void openSessionMemberSelectorMulti(Context context, String sessionId, String title, String confirmText,
                                                      List<Long> fixedGids, int maxSelect, int requestCode) {
        Intent intent = intentOf(context, SessionMemberSelectorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("title", title);
        intent.putExtra("confirmText", confirmText);
        // This form has no showSelf extra; the fixed gids travel as a copied ArrayList that is
        // never null.
        intent.putExtra("fixedGids", listOf(fixedGids));
        intent.putExtra("maxSelect", maxSelect);
        intent.putExtra("multi", true);
        startForResult(context, intent, requestCode);
    }

    public static void openSearchWithKey(Context context, String searchType, String key) {
        Intent intent = intentOf(context, SearchActivity.class);
        // searchType is left out when empty, so the search screen falls back to its own default
        // instead of reading an empty type.
        if (!StringUtils.isEmpty(searchType)) intent.putExtra("searchType", searchType);
        intent.putExtra("key", key);
        start(context, intent);
    }

    /** The chat-record search, started from a session's detail page. */
    public static void openSearchSession(Context context, String sessionId, int requestCode) {
        Intent intent = intentOf(context, SearchActivity.class);
        // The same type string as openSessionMessages; a change to it has to be made in both
        // places.
        intent.putExtra("searchType", "5.result_chat_record");
        // An empty key opens the session search with nothing entered yet.
        intent.putExtra("key", "");
        intent.putExtra("sessionId", sessionId);
        startForResult(context, intent, requestCode);
    }

    /** All the chat records of one search group matching the keyword. */
    public static void openSessionMessages(Context context, String keyword, String sessionId) {
        Intent intent = intentOf(context, SearchActivity.class);
        intent.putExtra("searchType", "5.result_chat_record");
        intent.putExtra("key", keyword);
        intent.putExtra("sessionId", sessionId);
        // Unlike openSearchSession this is a plain start, so no result returns to the caller.
        start(context, intent);
    }

    public static void openSystemMessageDetail(Context context, int type, String title, String content, String time) {
        Intent intent = intentOf(context, SystemMessageDetailActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("time", time);
        start(context, intent);
    }

    public static void openBroadcastDetail(Context context, long senderGid, String title, String content, String time,
                                           String receivers, int type) {
        Intent intent = intentOf(context, SystemMessageDetailActivity.class);
        // The screen receives type plus one, so a caller's 0 arrives as 1 and 1 as 2;
        // openSystemMessageDetail shares the screen and passes its type unchanged.
        intent.putExtra("type", type + 1);
        intent.putExtra("sender", senderGid);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("time", time);
        intent.putExtra("receivers", receivers);
        start(context, intent);
    }

    // ==================== repost and share ====================

    /** Reposts one message to a session the user picks. */
    public static void shareMessageForResult(Context context, String sessionId, long msgId, int requestCode) {
        // The three share forms start the same screen and differ only in their extras: sessionId
        // with msgId here, text or the shared intent below.
        Intent intent = intentOf(context, ShareActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        startForResult(context, intent, requestCode);
    }

    public static void shareTextForResult(Context context, String text, int requestCode) {
        Intent intent = intentOf(context, ShareActivity.class);
        intent.putExtra("text", text);
        startForResult(context, intent, requestCode);
    }

    /** Sends what another app shared (ACTION_SEND / ACTION_SEND_MULTIPLE) to a session the user picks. */
    public static void shareIntentForResult(Context context, Intent shared, int requestCode) {
        Intent intent = intentOf(context, ShareActivity.class);
        // The whole incoming intent is nested as a Parcelable extra, keeping its action, type and
        // streams for the share screen to read.
        intent.putExtra("shared", shared);
        startForResult(context, intent, requestCode);
    }

    // ==================== people and organisation ====================

    public static void openUserForResult(Context context, long gid, int requestCode, long deptId) {
        Intent intent = intentOf(context, UserActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("deptId", deptId);
        // Started for a result; openApp calls this with request code 3.
        startForResult(context, intent, requestCode);
    }

    /**
     * Identical to openUserForResult.
     */
    public static void openUserProfile(Context context, long gid, int requestCode, long deptId) {
        openUserForResult(context, gid, requestCode, deptId);
    }

    public static void openUserPreviewForResult(Context context, long gid, int requestCode) {
        Intent intent = intentOf(context, UserActivity.class);
        intent.putExtra("gid", gid);
        // The preview form of the same user screen sets fromPreview and puts no deptId extra.
        intent.putExtra("fromPreview", true);
        startForResult(context, intent, requestCode);
    }

    public static void openDept(Context context, int entId, long deptId) {
        Intent intent = intentOf(context, DeptActivity.class);
        // The keys are DeptActivity's own constants, while openDeptPreview uses plain string keys
        // for its own screen.
        intent.putExtra(DeptActivity.kEntId, entId);
        intent.putExtra(DeptActivity.kDeptId, deptId);
        start(context, intent);
    }

    public static void openDeptPreview(Context context, int entId, long deptId) {
        Intent intent = intentOf(context, DeptPreviewActivity.class);
        intent.putExtra("entId", entId);
        intent.putExtra("deptId", deptId);
        start(context, intent);
    }

    public static void openDeptSelector(Context context, List<Long> selectedIds, List<Long> fixedIds, String title,
                                        int maxSelect, int requestCode) {
        // backFixedIds defaults to false here, so the fixed ids are not handed back.
        openDeptSelector(context, selectedIds, fixedIds, title, maxSelect, false, requestCode);
    }

    /** The organisation tree in select mode; gives back "SELECTED_GIDS" (with the fixed ones when backFixedIds). */
    public static void openDeptSelector(Context context, List<Long> selectedIds, List<Long> fixedIds, String title,
                                        int maxSelect, boolean backFixedIds, int requestCode) {
        Intent intent = intentOf(context, DeptActivity.class);
        intent.putExtra("selected", true);
        // Both id lists are copied and reach the screen non-null even when the caller passed null.
        intent.putExtra("selectedIds", listOf(selectedIds));
        intent.putExtra("fixedIds", listOf(fixedIds));
        intent.putExtra("title", title);
        intent.putExtra("maxSelect", maxSelect);
        intent.putExtra("backFixedIds", backFixedIds);
        startForResult(context, intent, requestCode);
    }

    /** One department of the own enterprise in select mode, opened from a row of a department list. */
    public static void openEnterpriseDeptSelector(Context context, List<Long> selectedIds, List<Long> fixedIds,
                                                  int requestCode, int maxSelect, int position, long deptId) {
        Intent intent = intentOf(context, DeptActivity.class);
        intent.putExtra("selected", true);
        intent.putExtra("selectedIds", listOf(selectedIds));
        intent.putExtra("fixedIds", listOf(fixedIds));
        intent.putExtra("maxSelect", maxSelect);
        // This form starts at one department, passed under DeptActivity's key, and sets no title.
        intent.putExtra(DeptActivity.kDeptId, deptId);
        startForResult(context, intent, requestCode);
    }

    public static void openFavoriteDepartmentsForResult(Context context, List<Long> selectedGids, List<Long> fixedGids,
                                                        int maxSelect, int requestCode) {
        // The keys here are selectedGids and fixedGids, not the selectedIds and fixedIds the
        // department selector reads.
        Intent intent = intentOf(context, FavoriteDepartmentActivity.class);
        intent.putExtra("selected", true);
        intent.putExtra("selectedGids", listOf(selectedGids));
        intent.putExtra("fixedGids", listOf(fixedGids));
        intent.putExtra("maxSelect", maxSelect);
        startForResult(context, intent, requestCode);
    }

    /** Saves a number as a new contact in the phone's address book. */
    public static void insertContact(Context context, String name, String company, String phone) {
        // ACTION_INSERT on the contacts uri opens the contacts app's new-contact form filled from
        // the extras.
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // Name and company are put only when present; the phone is put even when null.
        if (name != null) intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        if (company != null) intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        // When no contacts app handles the intent, the open-with-other-app hint is shown instead
        // of an exception escaping.
        startActivitySafely(context, intent, context.getString(R.string.open_with_other_app));
    }

    /** Adds a number to a contact the user picks in the address book. */
    public static void editContact(Context context, String name, String company, String phone) {
        // ACTION_INSERT_OR_EDIT with the contact item type lets the user choose an existing
        // contact or create one, then applies the extras to it.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (name != null) intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        if (company != null) intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        startActivitySafely(context, intent, context.getString(R.string.open_with_other_app));
    }

    // ==================== me, settings ====================

    public static void openProfile(Context context) {
        start(context, intentOf(context, ProfileActivity.class));
    }

    public static void openSignatureModify(Context context, String lastValue) {
        Intent intent = intentOf(context, SignatureModifyActivity.class);
        intent.putExtra("lastValue", lastValue);
        start(context, intent);
    }

    public static void openSingleModify(Context context, int type, String lastValue) {
        Intent intent = intentOf(context, SingleModifyActivity.class);
        // The screen reads type and lastValue; openKeyModify uses the same screen with TYPE_CUSTOM
        // plus a key and a title.
        intent.putExtra("type", type);
        intent.putExtra("lastValue", lastValue);
        start(context, intent);
    }

    /** Edits one custom profile field. */
    public static void openKeyModify(Context context, String key, String title, String lastValue) {
        Intent intent = intentOf(context, SingleModifyActivity.class);
        intent.putExtra("type", SingleModifyActivity.TYPE_CUSTOM);
        intent.putExtra("key", key);
        intent.putExtra("title", title);
        intent.putExtra("lastValue", lastValue);
        start(context, intent);
    }

    public static void openRadioList(Context context, String title, ArrayList<String> values, int position, int type) {
        // Plain start, so the picked row is not returned to the caller, unlike
        // openRadioListForResult.
        start(context, radioListIntent(context, title, values, position, type));
    }

    private static void openRadioListForResult(Context context, String title, ArrayList<String> values, int position,
                                               int type, int requestCode) {
        startForResult(context, radioListIntent(context, title, values, position, type), requestCode);
    }

    /**
     * Shared by both radio forms so they send the same extras: the rows, the preselected position
     * and the type.
     */
    private static Intent radioListIntent(Context context, String title, ArrayList<String> values, int position, int type) {
        Intent intent = intentOf(context, RadioListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("list", values);
        intent.putExtra("position", position);
        intent.putExtra("type", type);
        return intent;
    }

    /** The language picker; the rows are in the order RadioListActivity maps them to locales. */
    public static void openLanguageSelect(Context context) {
        ArrayList<String> values = new ArrayList<>();
        // Each label is the language's own name, so the rows read the same in every interface
        // language.
        values.add("简体中文");
        values.add("繁體中文");
        values.add("English");
        // The current language type is used directly as the row index, so its numbering and the
        // order of these rows have to agree.
        openRadioList(context, context.getString(R.string.language), values, LanguageUtil.getLanguageType(), 2);
    }

    public static void openSettings(Context context) {
        start(context, intentOf(context, SettingActivity.class));
    }

    public static void openAccountSafety(Context context) {
        start(context, intentOf(context, AccountSafetyActivity.class));
    }

    public static void openModifyPassword(Context context) {
        start(context, intentOf(context, ModifyPasswordActivity.class));
    }

    public static void openDevices(Context context) {
        start(context, intentOf(context, DevicesActivity.class));
    }

    /** The account's other logged-in clients (PC, Mac, web), from the row the session tab shows while one is online. */
    public static void openClientManager(Context context) {
        start(context, intentOf(context, ClientManagerActivity.class));
    }

    public static void openOfflinePasswordSetting(Context context) {
        start(context, intentOf(context, OfflinePasswordSettingActivity.class));
    }

    public static void openSessionSettings(Context context) {
        start(context, intentOf(context, SessionSettingActivity.class));
    }

    public static void openMessageAlertSettings(Context context) {
        start(context, intentOf(context, MessageAlertSettingActivity.class));
    }

    public static void openFontSettingsForResult(Context context) {
        // The request code is fixed at 1, so the caller's onActivityResult has to test for 1.
        startForResult(context, intentOf(context, FontSettingActivity.class), 1);
    }

    public static void openBackground(Context context, String sessionId) {
        Intent intent = intentOf(context, BackgroundActivity.class);
        // With a null sessionId no extra is put, so the screen is opened for no particular
        // session.
        if (sessionId != null) intent.putExtra("sessionId", sessionId);
        start(context, intent);
    }

    public static void openDefaultBackground(Context context, String sessionId) {
        Intent intent = intentOf(context, DefaultBackgroundActivity.class);
        if (sessionId != null) intent.putExtra("sessionId", sessionId);
        start(context, intent);
    }

    public static void openFileCacheClear(Context context) {
        start(context, intentOf(context, FileCacheClearActivity.class));
    }

    public static void openPhoneIdentify(Context context) {
        start(context, intentOf(context, PhoneIdentifyActivity.class));
    }

    /** The battery / self-start guide for this device's maker. */
    public static void openSelfStartGuide(Context context) {
        Intent intent = intentOf(context, LaunchPermissionActivity.class);
        // Lower case with Locale.ROOT so the maker name compares the same under any device
        // language; a null maker becomes an empty string.
        intent.putExtra("device", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        start(context, intent);
    }

    public static void openCollections(Context context) {
        start(context, intentOf(context, CollectionsActivity.class));
    }

    /** CollectDetailActivity reads the message from its static slot. */
    public static void openCollectDetailForResult(Context context, MessageItem message, int requestCode) {
        // The static slot is filled before the start so it holds the message when the screen reads
        // it; another call before then overwrites it.
        CollectDetailActivity.chatMsgInfo = message;
        startForResult(context, intentOf(context, CollectDetailActivity.class), requestCode);
    }

    public static void openAbout(Context context) {
        start(context, intentOf(context, AboutActivity.class));
    }

    public static void openFeedback(Context context) {
        start(context, intentOf(context, FeedBackActivity.class));
    }

    public static void openInvitationShow(Context context) {
        start(context, intentOf(context, InvitationShowActivity.class));
    }

    public static void openInvitationEdit(Context context, ArrayList<Long> selectedGids) {
        Intent intent = intentOf(context, InvitationEditActivity.class);
        // sessionId is empty here and a real id in openInvitationEditForSession; the selected gids
        // go only with this form.
        intent.putExtra("sessionId", "");
        intent.putExtra("SELECTED_GIDS", selectedGids);
        start(context, intent);
    }

    public static void openInvitationEditForSession(Context context, String sessionId) {
        Intent intent = intentOf(context, InvitationEditActivity.class);
        intent.putExtra("sessionId", sessionId);
        start(context, intent);
    }

    public static void openDownloadOrUpdate(Context context, UpgradeInfo upgradeInfo) {
        Intent intent = intentOf(context, DownloadOrUpdateActivity.class);
        String url = upgradeInfo == null ? null : upgradeInfo.getUpgradeUrl();
        intent.putExtra("url", StringUtils.isEmpty(url) ? "http://" : url);
        intent.putExtra("showMenu", false);
        start(context, intent);
    }

    public static void openCopyrightAgreement(Context context) {
        openWebPageWithTitle(context, serverUrl(COPYRIGHT_PATH), 0, "");
    }

    public static void openFaq(Context context) {
        // The path comes from YDURL; serverUrl leaves it alone when it is already a full url and
        // otherwise prefixes the server address.
        openWebPageWithTitle(context, serverUrl(YDURL.Html.FaqIndex.getUrl()), 0, context.getString(R.string.faq));
    }

    public static void openEnterpriseApps(Context context, boolean editCommon) {
        Intent intent = intentOf(context, EnterpriseAppActivity.class);
        intent.putExtra("editCommon", editCommon);
        start(context, intent);
    }

    // ==================== web ====================

    /** A server path made absolute with the jgapp address; full urls pass unchanged. */
    private static String serverUrl(String path) {
        // A null path comes back as null, and http or https urls are returned unchanged.
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) return path;
        String host = ApiManager.getInstance().getServerAddr("jgapp");
        // A missing jgapp address leaves the path relative.
        if (host == null) host = "";
        // One trailing slash is dropped so it is not doubled before a path that starts with one: a
        // host ending in a slash plus /v3/x joins as host/v3/x.
        if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        return host + path;
    }

    public static void openWebView(Context context, String url, int type, String title, boolean showMenu) {
        Intent intent = intentOf(context, WebActivity.class);
        // The url passes AppUtils.buildUrl before it is stored in the intent.
        intent.putExtra("url", AppUtils.buildUrl(url, 0));
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("showMenu", showMenu);
        start(context, intent);
    }

    public static void openWebPageWithTitle(Context context, String url, int type, String title) {
        // Relative server paths are completed first, and the menu is shown.
        openWebView(context, serverUrl(url), type, title, true);
    }

    /**
     * A link from a message. As the account, the page is reached through the jgapp redirect, which
     * signs the user in before it forwards to the link.
     */
    public static void openWebPageAsAccount(Context context, String url, boolean asAccount) {
        String target = url;
        if (asAccount) {
            String host = ApiManager.getInstance().getServerAddr("jgapp");
            // Without a known server address the link opens directly, without the redirect.
            if (!StringUtils.isEmpty(host)) {
                if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
                // The link is url-encoded so its own query and fragment stay inside the redirect
                // parameter instead of merging with the outer query.
                target = String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=$appVer$", host, AppUtils.urlEncode(url));
            }
        }
        // Passed to openWebView rather than openWebPageWithTitle, so the target does not go
        // through serverUrl.
        openWebView(context, target, 0, "", true);
    }

    /** A link of a card in an assistant message. */
    public static void openHelperItem(Context context, String url) {
        openWebView(context, AppUtils.ensureHttpPrefix(url), 0, "", true);
    }

    /** The mobile binding page; the bridge reports the bind state back to the page's opener. */
    public static void openMobileBindWeb(Context context, String url, int type, String data, boolean showMenu, boolean titleStyle) {
        // Unlike openWebView this sets no title extra, adds titleStyle and puts data only when it
        // is non-null.
        Intent intent = intentOf(context, WebActivity.class);
        intent.putExtra("url", AppUtils.buildUrl(url, 0));
        intent.putExtra("type", type);
        if (data != null) intent.putExtra("data", data);
        intent.putExtra("showMenu", showMenu);
        intent.putExtra("titleStyle", titleStyle);
        start(context, intent);
    }

    /** The vote page of a session. */
    public static void openVoteDetail(Context context, String sessionId) {
        // The session id is url-encoded since it becomes a query value; the path is then made
        // absolute by serverUrl.
        openWebView(context, serverUrl(VOTE_PATH + "?sessId=" + AppUtils.urlEncode(sessionId)),
                0, context.getString(R.string.vote), true);
    }

    /** After a vote is published the user is taken to its session. */
    public static void publishVote(Context context, String sessionId) {
        // Nothing happens for an empty id, and the current screen then stays open.
        if (StringUtils.isEmpty(sessionId)) return;
        gotoSession(context, sessionId);
        // The publishing screen is finished after the chat starts, so back from the chat does not
        // return to it.
        if (context instanceof Activity) ((Activity) context).finish();
    }

    public static void openWebFile(Context context, String url, String userAgent, String fileName) {
        // The url goes in raw, without buildUrl, along with the user agent and the file name.
        Intent intent = intentOf(context, WebFileActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("fileName", fileName);
        start(context, intent);
    }

    public static void openBrowserUrl(Context context, String url) {
        // The system picks the app for whatever scheme the string carries.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivitySafely(context, intent, context.getString(R.string.open_in_browser));
    }

    /** Route from one point to another on the AMap web page. */
    public static void openMapNavigationWeb(Context context, double fromLat, double fromLng, String fromName,
                                            double toLat, double toLng, String toName) {
        // This page takes longitude before latitude, so each pair is passed as lng then lat;
        // Locale.ROOT keeps %f using a dot, since a comma decimal separator would break the
        // comma-separated pair.
        String url = String.format(Locale.ROOT, "https://uri.amap.com/navigation?from=%f,%f,%s&to=%f,%f,%s&mode=car&coordinate=gaode&callnative=1",
                fromLng, fromLat, AppUtils.urlEncode(fromName), toLng, toLat, AppUtils.urlEncode(toName));
        openBrowserUrl(context, url);
    }

    /** Route on the Baidu map: its app when installed, else its web page. */
    public static void openMapNavigation(Context context, double fromLat, double fromLng, String fromName,
                                         double toLat, double toLng, String toName) {
        // Here the pairs are latitude first, the reverse of openMapNavigationWeb; Locale.ROOT
        // again keeps a dot as decimal separator, and the names are url-encoded because they are
        // query values.
        String query = String.format(Locale.ROOT, "origin=latlng:%f,%f|name:%s&destination=latlng:%f,%f|name:%s&mode=driving&coord_type=gcj02",
                fromLat, fromLng, AppUtils.urlEncode(fromName), toLat, toLng, AppUtils.urlEncode(toName));
        // The same query goes either to the installed map app through its own scheme or to the web
        // page with this app's package as src.
        if (AppUtils.isPackageInstalled(context, "com.baidu.BaiduMap")) {
            // Started through start, so a failure here does not turn into a hint.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/direction?" + query)));
        } else {
            openBrowserUrl(context, "https://api.map.baidu.com/direction?" + query + "&output=html&src=" + context.getPackageName());
        }
    }

    // ==================== apps ====================

    public static void openApp(Context context, AppInfo info) {
        openApp(context, info, null);
    }

    /**
     * Starts what the app's payload names: a native app (by class, package or action; its download
     * page when missing), a web page, a person, a department, or else the app's session.
     */
    public static void openApp(Context context, AppInfo info, String data) {
        // A null info opens nothing.
        if (info == null) return;
        // Checked first: a package or an action makes the app native, and then url, gid,
        // department and session are not looked at.
        if (!StringUtils.isEmpty(info.getPackageName()) || !StringUtils.isEmpty(info.getAction())) {
            Intent intent = null;
            if (!StringUtils.isEmpty(info.getPackageName()) && !StringUtils.isEmpty(info.getClassName())) {
                intent = new Intent();
                // Package and class together give an explicit component.
                intent.setClassName(info.getPackageName(), info.getClassName());
            } else if (!StringUtils.isEmpty(info.getAction())) {
                intent = new Intent(info.getAction());
                // An action alone is implicit; a package, when given, limits it to that app.
                if (!StringUtils.isEmpty(info.getPackageName())) intent.setPackage(info.getPackageName());
            } else {
                // A package alone uses its launcher intent, which is null when the package is not
                // installed.
                intent = context.getPackageManager().getLaunchIntentForPackage(info.getPackageName());
            }
            try {
                // A null intent is turned into the same exception so it reaches the same fallback
                // as a failed start.
                if (intent == null) throw new ActivityNotFoundException(info.getPackageName());
                start(context, intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                // Fallback: the download page in the browser when the app has one, else a hint on
                // a BaseActivity; other contexts show nothing.
                if (!StringUtils.isEmpty(info.getDownloadUrl())) openBrowserUrl(context, info.getDownloadUrl());
                else if (context instanceof BaseActivity) ((BaseActivity) context).showHint(context.getString(R.string.failed_to_start_app_session), false);
            }
            return;
        }
        if (!StringUtils.isEmpty(info.getUrl())) {
            Intent intent = intentOf(context, WebActivity.class);
            // A web app: its url gets an http prefix when it lacks one, its name becomes the
            // title, and data is passed only when given.
            intent.putExtra("url", AppUtils.ensureHttpPrefix(info.getUrl()));
            intent.putExtra("title", info.getDisplayName());
            if (data != null) intent.putExtra("data", data);
            start(context, intent);
            return;
        }
        if (info.getGid() != 0) {
            // A person opens the profile for a result with request code 3, together with the app's
            // department.
            openUserForResult(context, info.getGid(), 3, info.getDeptId());
            return;
        }
        if (info.getDeptId() != 0) {
            // A department opens with enterprise id 0.
            openDept(context, 0, info.getDeptId());
            return;
        }
        if (!StringUtils.isEmpty(info.getSessionId())) {
            openChat(context, info.getSessionId());
            return;
        }
        // the app's own session, opened (created when missing) on the server first
        AppRuntime.getModelManager().getSessionModel().openAppSession(info.getAppId(), session -> {
            // The callback gets the session or null; on null a BaseActivity shows the start-failed
            // hint and other contexts show nothing.
            if (session != null) openChat(context, session.getSessionId());
            else if (context instanceof BaseActivity) ((BaseActivity) context).showHint(context.getString(R.string.failed_to_start_app_session), false);
        });
    }

    // ==================== calls ====================

    private static ArrayList<Long> membersOf(String sessionId) {
        // Members come from the stored session first.
        ArrayList<Long> members = new ArrayList<>();
        SessionInfo info = AppRuntime.getModelManager().getSessionModel().findSession(sessionId);
        if (info != null && info.getMembers() != null) members.addAll(info.getMembers());
        // A one-to-one session without stored members is rebuilt from its id: the other gid when
        // non-zero, then the own gid. Example: an id whose other gid is 0 yields only the own gid,
        // while a group id with no stored members yields an empty list.
        if (members.isEmpty() && !SessionInfo.isGroupSessionId(sessionId)) {
            long other = SessionInfo.getOtherGid(sessionId);
            if (other != 0) members.add(other);
            members.add(CurrentUser.getGid());
        }
        return members;
    }

    private static void startCall(Context context, String sessionId, boolean called, long inviter, boolean video) {
        // With no context the application context is used, and start then adds the new-task flag.
        if (context == null) context = YouduApp.getContext();
        boolean group = SessionInfo.isGroupSessionId(sessionId);
        // A group session id opens the conference screen, any other the one-to-one call screen.
        Intent intent = intentOf(context, group ? VideoConferenceActivity.class : DoubleMeetingActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("called", called);
        // The member list is built here from the session, not passed in by the caller.
        intent.putExtra("members", membersOf(sessionId));
        intent.putExtra("defaultVideo", video);
        intent.putExtra("inviter", inviter);
        start(context, intent);
    }

    /**
     * A one-to-one call. An inviter of -1 joins the call that is already running; the own gid
     * starts a new one.
     */
    public static void openDoubleMeeting(Context context, String sessionId, long inviter, boolean isVideo) {
        // called is true unless the inviter is the own gid. Example: inviter -1 gives called true
        // and joins; the own gid gives false and starts a call.
        startCall(context, sessionId, inviter != CurrentUser.getGid(), inviter, isVideo);
    }

    /** Joins the running call of a session (a conference in a group). */
    public static void joinConference(String sessionId, long inviter) {
        // When no activity is current this may be null, and startCall then falls back to the
        // application context.
        Context context = YouduApp.currentActivity();
        // a video call is answered as one (the room says which kind it is)
        CallSession room = AppRuntime.getModelManager().getAgoraModel().getMember(sessionId);
        // called is true in every case here; with no room entry defaultVideo is false.
        startCall(context, sessionId, true, inviter, room != null && room.getVoipType() == 1);
    }

    /** Records a video clip for the chat. */
    public static void gotoAvSingleCall(Context context, int requestCode) {
        openVideoCaptureForResult(context, requestCode);
    }

    // ==================== camera, album, files ====================

    /** The system camera, writing to cameraName under FileUtils.cameraDir. */
    public static void takePhotoForResult(Context context, String cameraName, int requestCode) {
        File dir = new File(FileUtils.cameraDir);
        // The folder is created when missing, so it exists before the camera writes the file into
        // it.
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, cameraName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its full-size picture to this uri, a content uri from API 24 as
        // fileUri builds it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri(context, file));
        // The grant flags let the camera app write through the content uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startForResult(context, intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught: with no camera app a BaseActivity shows a
            // hint and other contexts show nothing.
            if (context instanceof BaseActivity) ((BaseActivity) context).showHint(context.getString(R.string.no_access_to_cammer), false);
        }
    }

    public static void takePhoto(Context context, String cameraName, int requestCode) {
        takePhotoForResult(context, cameraName, requestCode);
    }

    /** The send-location screen of the current chat (reached once location may be used). */
    public static void onPermissionDenied(Context context, String sessionId) {
        // An empty session id opens nothing.
        if (StringUtils.isEmpty(sessionId)) return;
        Intent intent = intentOf(context, MapLocationActivity.class);
        intent.putExtra("sessionId", sessionId);
        start(context, intent);
    }

    public static void openVideoCaptureForResult(Context context, int requestCode) {
        startForResult(context, intentOf(context, VideoCaptureActivity.class), requestCode);
    }

    public static void openAlbumForResult(Context context, boolean single, int maxCount, boolean withVideo, int requestCode) {
        openAlbumWithButtonForResult(context, single, maxCount, withVideo, null, requestCode);
    }

    /**
     * The album: gives back "size" and "path0".."pathN" (or "videoPath" for a clip) and "isOrig".
     */
    public static void openAlbumWithButtonForResult(Context context, boolean single, int maxCount, boolean withVideo,
                                                    String buttonText, int requestCode) {
        Intent intent = intentOf(context, AlbumActivity.class);
        intent.putExtra("single", single);
        // Going in, size is the most items that may be picked.
        intent.putExtra("size", maxCount);
        intent.putExtra("video", withVideo);
        // confirmText is put only when given, so otherwise the album keeps its own button label.
        if (buttonText != null) intent.putExtra("confirmText", buttonText);
        startForResult(context, intent, requestCode);
    }

    public static void openAlbumWithMenuForResult(Context context, boolean single, int maxCount, boolean withVideo,
                                                  String buttonText, int requestCode) {
        // Identical to openAlbumWithButtonForResult.
        openAlbumWithButtonForResult(context, single, maxCount, withVideo, buttonText, requestCode);
    }

    public static void openChatPhotoPreviewForResult(Context context, int position, int maxCount) {
        Intent intent = intentOf(context, ChatPhotoPreviewActivity.class);
        intent.putExtra("index", position);
        intent.putExtra("size", maxCount);
        // The request code is the preview screen's own constant, not chosen by the caller.
        startForResult(context, intent, ChatPhotoPreviewActivity.REQUEST_CODE);
    }

    public static void openSinglePhotoForResult(Context context, String path, String buttonText, int requestCode) {
        Intent intent = intentOf(context, SinglePhotoActivity.class);
        intent.putExtra("path", path);
        // The button text travels under the key text.
        intent.putExtra("text", buttonText);
        startForResult(context, intent, requestCode);
    }

    public static void openSinglePhotoWithSession(Context context, String path, String buttonText, int type,
                                                  String sessionId, int requestCode) {
        Intent intent = intentOf(context, SinglePhotoActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("text", buttonText);
        intent.putExtra("type", type);
        if (sessionId != null) intent.putExtra("sessionId", sessionId);
        startForResult(context, intent, requestCode);
    }

    public static void openAvatarCamera(Context context) {
        start(context, intentOf(context, AvatarCameraCaptureActivity.class));
    }

    public static void openAvatarEdit(Context context, String path) {
        Intent intent = intentOf(context, AvatarEditActivity.class);
        intent.putExtra("path", path);
        start(context, intent);
    }

    /** AvatarPreviewActivity takes the bitmap from BitmapHolder. */
    public static void openAvatarPreview(Context context, Bitmap bitmap) {
        // The bitmap is placed in the static holder before the start; a later call replaces it.
        BitmapHolder.cachedBitmap = bitmap;
        // The request code is the preview screen's own constant.
        startForResult(context, intentOf(context, AvatarPreviewActivity.class), AvatarPreviewActivity.REQUEST_CODE_AVATAR_PREVIEW);
    }

    public static void openSdCardForResult(Context context, int maxSelectedSize, int requestCode) {
        Intent intent = intentOf(context, SDCardActivity.class);
        intent.putExtra("maxSelectedSize", maxSelectedSize);
        startForResult(context, intent, requestCode);
    }

    public static void openSdCardFileForResult(Context context, String path, int requestCode) {
        Intent intent = intentOf(context, SDCardFileActivity.class);
        intent.putExtra("path", path);
        startForResult(context, intent, requestCode);
    }

    /** The app's own received files, picked into SDCardActivity's selection. */
    public static void openStorageBrowserForResult(Context context, int requestCode) {
        Intent intent = intentOf(context, FileBrowserActivity.class);
        // Select mode; openFileBrowser uses the view and clean modes instead.
        intent.putExtra("mode", FileBrowserActivity.MODE_SELECT);
        startForResult(context, intent, requestCode);
    }

    /** "My files": the app's received files, opened for preview. */
    public static void openFileBrowserForResult(Context context, String title, long sessionFilter, boolean clean,
                                                int timeType, int requestCode) {
        // The maximum time type passed on is 0.
        openFileBrowser(context, title, sessionFilter, clean, timeType, 0, requestCode);
    }

    /** The file browser; clean mode deletes the files the user picks. */
    public static void openFileBrowser(Context context, String title, long sessionFilter, boolean clean,
                                       int timeType, int maxTimeType, int requestCode) {
        Intent intent = intentOf(context, FileBrowserActivity.class);
        intent.putExtra("title", title);
        // clean picks MODE_CLEAN, anything else MODE_VIEW; the title is put as given.
        intent.putExtra("mode", clean ? FileBrowserActivity.MODE_CLEAN : FileBrowserActivity.MODE_VIEW);
        startForResult(context, intent, requestCode);
    }

    public static void openChatFile(Context context, UIFileInfo info, String sessionId, long msgId) {
        start(context, chatFileIntent(context, info, sessionId, msgId));
    }

    public static void openChatFile(Context context, UIFileInfo info, String sessionId, long msgId, int requestCode) {
        startForResult(context, chatFileIntent(context, info, sessionId, msgId), requestCode);
    }

    /**
     * Shared by both openChatFile forms so they carry the same extras: the file info under file,
     * next to the session and message ids.
     */
    private static Intent chatFileIntent(Context context, UIFileInfo info, String sessionId, long msgId) {
        Intent intent = intentOf(context, ChatFileActivity.class);
        intent.putExtra("file", info);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        return intent;
    }

    /** Plays a local video file. */
    public static void openVideoFile(Context context, String path) {
        Intent intent = intentOf(context, VideoViewActivity.class);
        intent.putExtra("videoPath", path);
        // message false here; openVideoView lets the caller set it and adds the session, message
        // and file ids.
        intent.putExtra("message", false);
        start(context, intent);
    }

    public static void openVideoView(Context context, String sessionId, long msgId, String fileId, String videoPath,
                                     boolean fromMessage) {
        Intent intent = intentOf(context, VideoViewActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        intent.putExtra("fileId", fileId);
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("message", fromMessage);
        start(context, intent);
    }

    /** An apk is installed; any other file opens in an app that views its type. */
    public static void openApkOrFile(Context context, String path) {
        if (path == null) return;
        // The check ignores case under Locale.ROOT, so App.APK is installed too.
        if (path.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            installApk(context, path);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A content or file uri depending on API level, with a type taken from the extension by
        // mimeTypeOf.
        intent.setDataAndType(fileUri(context, new File(path)), mimeTypeOf(path));
        // Read permission lets the chosen app open the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser asks for a viewer each time; with no viewer the open-with-other-app hint is
        // shown.
        startActivitySafely(context, Intent.createChooser(intent, context.getString(R.string.open_with)),
                context.getString(R.string.open_with_other_app));
    }

    /** The package installer for an apk; null when the file is missing. */
    public static Intent buildApkInstallIntent(Context context, String apkPath) {
        if (apkPath == null) return null;
        File file = new File(apkPath);
        // A missing file gives null, and installApk then does nothing.
        if (!file.exists()) return null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri(context, file), "application/vnd.android.package-archive");
        // NEW_TASK is set here so the intent can be started from any context the caller holds.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void installApk(Context context, String apkPath) {
        Intent intent = buildApkInstallIntent(context, apkPath);
        // A failure to start shows the install hint.
        if (intent != null) startActivitySafely(context, intent, context.getString(R.string.install));
    }

    public static void openSMSSend(Context context, String sessionId) {
        start(context, intentOf(context, SMSSendActivity.class).putExtra("sessionId", sessionId));
    }

    public static void openSMSResult(Context context, ArrayList<String> success, ArrayList<String> fail) {
        Intent intent = intentOf(context, SMSResultActivity.class);
        intent.putStringArrayListExtra("success", success);
        intent.putStringArrayListExtra("fail", fail);
        start(context, intent);
    }

    // ==================== system settings, qr ====================

    public static void openAppDetailsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme names this app, so its own details page opens.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        startActivitySafely(context, intent, context.getString(R.string.goto_alert_window_permission_activity_fail));
    }

    public static void openLocationSettings(Activity activity, int requestCode) {
        try {
            // This form needs an Activity, so it calls startActivityForResult directly.
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            // With no settings page the failure is only logged, and the caller gets no result.
            LogUtils.info("no location settings");
        }
    }

    /** The system page that grants drawing over other apps; false when it could not be opened. */
    public static boolean openOverlayPermission(Context context, int requestCode) {
        // Below API 23 this settings page does not exist, so false is returned without trying.
        if (Build.VERSION.SDK_INT < 23) return false;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        try {
            // A non-activity context falls back to a plain start, which still returns true though
            // no result arrives.
            startForResult(context, intent, requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * The QR scanner. Type 1 is a server address (saved by the scanner), 2 hands the text back to a
     * web page, other types act on what was scanned. The result arrives as request code
     * CaptureQrcodeActivity.REQUEST_CODE with "content".
     */
    public static void openCaptureQrcodeForResult(Activity activity, int type, boolean continuous) {
        Intent intent = intentOf(activity, CaptureQrcodeActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("continuous", continuous);
        // The request code is the scanner's own constant; the caller chooses only type and
        // continuous.
        activity.startActivityForResult(intent, CaptureQrcodeActivity.REQUEST_CODE);
    }
}
