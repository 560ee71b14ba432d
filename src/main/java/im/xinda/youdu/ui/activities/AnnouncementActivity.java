package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.Announcement;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.TimeFormatter;

/**
 * A group's announcement: its title, text, author and time. The group's admin may edit it.
 */
public class AnnouncementActivity extends BaseActivity {

    private static final int MENU_EDIT = Menu.FIRST + 1;

    private String sessionId;
    private boolean isAdmin;
    private String title;
    private String content;

    private TextView titleView;
    private TextView contentView;
    private TextView authorView;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        isAdmin = intent.getBooleanExtra("isAdmin", false);
        return StringUtils.isEmpty(sessionId);
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(R.string.group_announcement);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_announcement;
    }

    @Override
    public void findViewsId() {
        titleView = (TextView) findViewById(R.id.announcement_title_textview);
        contentView = (TextView) findViewById(R.id.announcement_content_textview);
        authorView = (TextView) findViewById(R.id.announcement_author_textview);
    }

    @Override
    public void loadDataAndBindListeners() {
        AppRuntime.getModelManager().getFileModel().loadAnnouncement(sessionId, true, new Callback<Announcement>() {
            @Override
            public void onResult(final Announcement info) {
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (info == null) return;
                        show(info.getTitle(), info.getContent());
                        authorView.setText(MessageHelper.getNameOfGid(info.getAuthor()) + "  " + TimeFormatter.formatTime(info.getTime(), true));
                    }
                });
            }
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    private void show(String newTitle, String newContent) {
        title = newTitle;
        content = newContent;
        titleView.setText(newTitle == null ? "" : newTitle);
        contentView.setText(newContent == null ? "" : newContent);
    }

    /** A changed announcement of this group is read again. */
    @NotificationHandler(name = "ANNOUNCEMENT_UPDATE_NOTIFICATION")
    private void onAnnouncementUpdated(String updatedId, Object author, Object content) {
        if (sessionId.equals(updatedId)) loadDataAndBindListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isAdmin) menu.add(0, MENU_EDIT, 0, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            ActivityNavigator.openAnnouncementModify(this, sessionId, title, content);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
