/*
 * Forwards existing messages, a text, or content shared from another app into a session the user
 * picks. The screen has no views of its own: it opens the session picker at once and acts only on
 * the picker's result. A picked session is sent to directly. Picked colleagues first get a session
 * through the session model, and its creation notification calls send. The waitingForSession flag
 * makes sure only a creation this screen asked for is acted on, and only once. Outside content is
 * copied into the cache and sent on a background executor before the chat opens.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.chatview.ActivityNavigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reposts a message (or several), a text, or what another app shared to a session the user picks
 * with SessionCreatorActivity. Picked colleagues get a session first. The caller gets RESULT_OK
 * once the content was handed to the message model; content shared from outside then opens the
 * chat it was sent to.
 */
public class ShareActivity extends BaseActivity {

    /**
     * Request code for the session picker started in loadDataAndBindListeners.
     */
    private static final int AT_PICK = 1;

    private String fromSessionId;
    private long msgId;
    private ArrayList<Long> msgIds;
    private String text;
    /**
     * An outside share intent, whose action, type, EXTRA_TEXT and EXTRA_STREAM are read by
     * sendShared.
     */
    private Intent shared;
    /**
     * Set only while a session this screen asked for is being created.
     */
    private boolean waitingForSession;

    @Override
    public boolean handleIntent(Intent intent) {
        fromSessionId = intent.getStringExtra("sessionId");
        msgId = intent.getLongExtra("msgId", 0L);
        msgIds = (ArrayList<Long>) intent.getSerializableExtra("msgIds");
        text = intent.getStringExtra("text");
        shared = intent.getParcelableExtra("shared");
        // Nothing to send: the screen closes before it shows.
        return msgId == 0L && msgIds == null && text == null && shared == null;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(R.string.repost);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_share;
    }

    @Override
    public void findViewsId() {
    }

    @Override
    public void loadDataAndBindListeners() {
        // The picker opens as soon as the screen loads, so everything else happens in
        // onActivityResult.
        Intent intent = new Intent(this, SessionCreatorActivity.class);
        intent.putExtra("type", SessionCreatorActivity.SELECT_SESSION);
        intent.putExtra("title", getString(R.string.repost));
        startActivityForResult(intent, AT_PICK);
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != AT_PICK) return;
        // Backing out of the picker cancels the whole share.
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String target = data.getStringExtra("sessionId");
        // An existing session was picked, so no session needs to be created.
        if (!StringUtils.isEmpty(target)) {
            send(target);
            return;
        }
        List<Long> gids = (List<Long>) data.getSerializableExtra(SessionCreatorActivity.SELECTED_GIDS);
        // With neither a session nor colleagues, the screen finishes without setting a result, so
        // the caller sees Android's default RESULT_CANCELED.
        if (gids == null || gids.isEmpty()) {
            finish();
            return;
        }
        // The session is created first; its notification carries the id to send to.
        waitingForSession = true;
        showLoadingDialog(getString(R.string.repost));
        AppRuntime.getModelManager().getSessionModel().createSession(gids);
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    private void onSingleSessionCreated(boolean success, SessionInfo session) {
        // A false success flag and a null session both count as failure.
        onSessionCreated(success && session != null ? session : null);
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    private void onMultiSessionCreated(int result, SessionInfo session) {
        // Only a result of 0 counts as success.
        onSessionCreated(result == 0 ? session : null);
    }

    private void onSessionCreated(SessionInfo session) {
        // The flag ignores notifications this screen did not trigger. Clearing it means that if
        // both notification kinds arrive, only the first one sends.
        if (!waitingForSession) return;
        waitingForSession = false;
        dismissLoadingDialog();
        if (session == null) {
            showHint(getString(R.string.failed_to_start_up_conversation), false);
            finish();
            return;
        }
        send(session.getSessionId());
    }

    private void send(final String target) {
        // The branches are checked in this order, so an intent carrying several kinds sends only
        // the first: msgIds, then msgId, then text, then shared.
        if (msgIds != null) {
            AppRuntime.getModelManager().getMessageModel().repostMessagesTo(fromSessionId, msgIds, target);
        } else if (msgId != 0L) {
            AppRuntime.getModelManager().getMessageModel().forwardMessage(fromSessionId, msgId, target);
        } else if (text != null) {
            AppRuntime.getModelManager().getMessageModel().sendText(target, text);
        } else if (shared != null) {
            sendShared(target);
            // Returns here because sendShared sets the result and finishes on its own after its
            // background work.
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /** Text goes as a message; each shared stream is copied into the app and sent as image or file. */
    private void sendShared(final String target) {
        final String sharedText = shared.getStringExtra(Intent.EXTRA_TEXT);
        final List<Uri> uris = new ArrayList<>();
        // Streams are read as a list for ACTION_SEND_MULTIPLE and as a single extra for any other
        // action; entries that are not Uris are ignored.
        if (Intent.ACTION_SEND_MULTIPLE.equals(shared.getAction())) {
            ArrayList<Parcelable> list = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) for (Parcelable p : list) if (p instanceof Uri) uris.add((Uri) p);
        } else {
            Parcelable p = shared.getParcelableExtra(Intent.EXTRA_STREAM);
            if (p instanceof Uri) uris.add((Uri) p);
        }
        final String type = shared.getType();
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Shared text is sent only when there are no streams; when streams are present,
                // the text is dropped.
                if (uris.isEmpty() && !StringUtils.isEmpty(sharedText)) {
                    AppRuntime.getModelManager().getMessageModel().sendText(target, sharedText);
                }
                for (Uri uri : uris) {
                    String path = toLocalPath(uri);
                    // A stream that could not be copied is skipped; the others are still sent and
                    // the result is still OK.
                    if (path == null) continue;
                    if (type != null && type.startsWith("image/")) {
                        AppRuntime.getModelManager().getMessageModel().sendImageOrOriginal(target, path, false);
                    } else {
                        AppRuntime.getModelManager().getMessageModel().sendFile(target, path);
                    }
                }
                // Setting the result, opening the chat and finishing run back on the main executor
                // after every send has been handed over.
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        setResult(RESULT_OK);
                        ActivityNavigator.openChat(ShareActivity.this, target);
                        finish();
                    }
                });
            }
        });
    }

    private String toLocalPath(Uri uri) {
        // A file URI is used in place; any other scheme is copied into the cache.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String name = "shared_" + System.currentTimeMillis();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // Only the last path segment of the display name is kept, and an empty name, "."
                // or ".." is refused, so the copy lands directly in cache/share; e.g.
                // "../x/photo.jpg" becomes "photo.jpg".
                String base = new File(cursor.getString(0)).getName();
                if (!base.isEmpty() && !".".equals(base) && !"..".equals(base)) name = base;
            }
        } catch (Exception e) {
            LogUtils.info("no name for " + uri);
        }
        File dir = new File(getCacheDir(), "share");
        if (!dir.exists()) dir.mkdirs();
        // A file of the same name already in cache/share is overwritten, since FileOutputStream
        // truncates it.
        File file = new File(dir, name);
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return file.getPath();
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            return null;
        }
    }
}
