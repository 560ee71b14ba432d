/*
 * One tappable tile for a chat's extra-actions panel, built from an icon and a title. Tapping the
 * icon picks an action by comparing the current title text with localized strings. The actions
 * include permission requests passed to the ChatMenuHandler with a numeric request code, opening
 * the album or file picker, list and confirm dialogs, and calls into ChatActivity. The handler is
 * created at the end of the constructor and read only at click time. The title must be set through
 * setTag(String) before tapping, or no branch matches.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.PermissionHelper;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.service.AppNotifier;
import im.xinda.youdu.ui.utils.ChatMenuHandler;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.UiStyleHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoreView extends FrameLayout {
    private ImageView imageView;
    private TextView titleView;

    private Context context;
    private int mode;
    private int position;

    public ChatMenuHandler inputHelper;

    /**
     * Delegates with null attributes so the layout is inflated first, then records mode and
     * position.
     */
    public MoreView(Context context, int mode, int position){
        this(context, null, 0);
        this.mode = mode;
        this.position = position;
    }

    public MoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Passing this as the root attaches the inflated children to this FrameLayout, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.more_item, this);

        imageView = (ImageView) findViewById(R.id.more_item_img);
        titleView = (TextView) findViewById(R.id.more_item_title);

        // 根据条目标题分派对应的操作
        imageView.setOnClickListener(view -> {
            // The title text is the only dispatch key, so renaming a string resource changes which
            // branch runs.
            String name = titleView.getText().toString();
            if (name.equals(ResourceUtils.getString(R.string.take_pic))) {
                PermissionHelper.requestPermissionsInternal(inputHelper, PermissionHelper.cameraPermissions, 3, true);
            } else if (name.equals(ResourceUtils.getString(R.string.camera))) {
                List<String> items = new ArrayList<>();
                items.add(ResourceUtils.getString(R.string.take_pic));
                items.add(ResourceUtils.getString(R.string.video));

                ListDialog dialog = new ListDialog(context, items);
                dialog.setItemClickListener(name1 -> {
                    // Clears the video-conference flag before either choice; the voice-and-video
                    // branch sets it to true instead.
                    inputHelper.setVideoConferenceActive(false);
                    if (items.get(0).equals(name1)) {
                        PermissionHelper.requestPermissionsInternal(inputHelper, PermissionHelper.cameraPermissions, 3, true);
                    } else if (items.get(1).equals(name1)) {
                        PermissionHelper.requestPermissionsInternal(inputHelper, PermissionHelper.audioCameraPermissions, 7, true);
                    }
                });
                dialog.show();
            } else if (name.equals(ResourceUtils.getString(R.string.picture))) {
                // The boolean argument tells the album whether the host is a ChatActivity.
                ActivityNavigator.openAlbumForResult(context, false, 9, context instanceof ChatActivity, 2);
            } else if (name.equals(ResourceUtils.getString(R.string.file))) {
                ActivityNavigator.openSdCardForResult(context, 9, 3);
            } else if (name.equals(ResourceUtils.getString(R.string.log))) {
                List<File> itemfiles = new ArrayList<>();
                // Logs are read from the external storage root joined with LogUtils.logDir and a
                // trailing slash.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + LogUtils.logDir + "/";
                File rootdir = new File(path);
                // listFiles returns null when the directory is missing or unreadable, which leaves
                // the list empty and leads to the no-log hint.
                File[] files = rootdir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        // Keeps only regular files ending in .log whose path does not contain
                        // "agora-rtc".
                        if (file.isFile() && file.getPath().endsWith(".log") && !file.getPath().contains("agora-rtc")) {
                            itemfiles.add(file);
                        }
                    }
                }
                if (itemfiles.size() > 0) {
                    // File.compareTo orders by pathname, and all entries share one directory, so
                    // this sorts by file name in ascending order; yyyy-MM-dd names therefore run
                    // oldest to newest.
                    Collections.sort(itemfiles, (o1, o2) -> o1.compareTo(o2));

                    List<String> itemNames = new ArrayList<String>();
                    for (int i = 0; i < itemfiles.size(); i++) {
                        String itemname = itemfiles.get(i).getName();
                        // Drops the four-character ".log" suffix, so "name.log" is listed as
                        // "name".
                        itemNames.add(itemname.substring(0, itemname.length() - 4));
                    }
                    // With exactly one log there is nothing to choose, so a confirm dialog sends
                    // it on the determine button.
                    if (itemNames.size() == 1) {
                        new TextDialog(context)
                                .setText(ResourceUtils.getString(R.string.send_log))
                                .setPositiveText(ResourceUtils.getString(R.string.determine))
                                .setNegativeText(ResourceUtils.getString(R.string.cancel))
                                .setClickListener(btnText -> {
                                    if (btnText.equals(ResourceUtils.getString(R.string.determine))) {
                                        if (context instanceof ChatActivity) {
                                            ((ChatActivity) context).sendFile(itemfiles.get(0).getPath());
                                        }
                                    }
                                })
                                .show();
                    } else {
                        // Removes entries from the front of both lists together, which keeps the
                        // last five by sort order and keeps the indices aligned; with 7 logs, 2
                        // are removed.
                        while (itemNames.size() > 5) {
                            itemNames.remove(0);
                            itemfiles.remove(0);
                        }
                        long currentTimeMills = System.currentTimeMillis();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        String today = format.format(currentTimeMills);
                        // Yesterday is now minus 86,400,000 ms, formatted in the default time zone
                        // like today.
                        String yesterday = format.format(currentTimeMills - 24 * 60 * 60 * 1000);
                        for (int i = 0; i < itemNames.size(); i++) {
                            // Only the display labels are replaced, and itemfiles is left as is,
                            // so index i still names the same file.
                            if (itemNames.get(i).equals(today)) {
                                itemNames.set(i, ResourceUtils.getString(R.string.today));
                            } else if (itemNames.get(i).equals(yesterday)) {
                                itemNames.set(i, ResourceUtils.getString(R.string.yesterday));
                            }
                        }
                        new ListDialog(context, itemNames)
                                .setItemClickListener(name1 -> {
                                    // The clicked label is matched back to its index to pick the
                                    // file; the first matching label wins.
                                    for (int i = 0; i < itemNames.size(); i++) {
                                        if (itemNames.get(i).equals(name1)) {
                                            if (context instanceof ChatActivity) {
                                                ((ChatActivity) context).sendFile(itemfiles.get(i).getPath());
                                            }
                                            break;
                                        }
                                    }
                                })
                                .setPositiveText(ResourceUtils.getString(R.string.cancel))
                                .setTitle(ResourceUtils.getString(R.string.select_log_to_send))
                                .show();
                    }
                } else {
                    ((BaseActivity) context).showHint(ResourceUtils.getString(R.string.no_log_available), false);
                }
            } else if (name.equals(ResourceUtils.getString(R.string.location))) {
                // Location permissions use request code 8.
                PermissionHelper.requestPermissionsInternal(inputHelper, PermissionHelper.phoneLocationPermissions, 8, true);
            } else if (name.equals(ResourceUtils.getString(R.string.voice_and_video))) {
                // The dialog opens only after the VoIP check reports configured; otherwise the tap
                // does nothing.
                UiStyleHelper.INSTANCE.checkVoipConfigured(context, configured -> {
                    if (!configured) return;

                    List<String> items = new ArrayList<>();
                    items.add(ResourceUtils.getString(R.string.voice_call));
                    items.add(ResourceUtils.getString(R.string.video_call));
                    ListDialog dialog = new ListDialog(context, items);
                    dialog.setItemClickListener(name1 -> {
                        // A click reported as "/out_side" is ignored.
                        if (name1.equals("/out_side")) return;

                        // Without a current session id nothing happens, and the conference flag
                        // stays unchanged.
                        if (null == AppNotifier.currentSessionId) return;
                        inputHelper.setVideoConferenceActive(true);

                        // In group sessions both choices request audio and camera permissions,
                        // with code 5 for voice and 7 for anything else. In one-to-one sessions
                        // voice asks only for audio permissions with code 5, and video asks for
                        // audio and camera with code 7.
                        if (SessionInfo.isGroupSessionId(AppNotifier.currentSessionId)) {
                            PermissionHelper.requestPermissionsInternal(inputHelper,
                                    PermissionHelper.audioCameraPermissions, items.get(0).equals(name1) ? 5 : 7, true);
                        } else {
                            if (items.get(1).equals(name1)) {
                                PermissionHelper.requestPermissionsInternal(inputHelper, PermissionHelper.audioCameraPermissions, 7, true);
                            } else if (items.get(0).equals(name1)) {
                                PermissionHelper.requestPermissionsInternal(inputHelper, PermissionHelper.audioPermissions, 5, true);
                            }
                        }
                    });
                    dialog.show();
                });
            } else if (name.equals(ResourceUtils.getString(R.string.vote))) {
                // Opens vote details only for a non-empty current session, and casts the host to
                // BaseActivity.
                String sessionId = AppNotifier.currentSessionId;
                if (!StringUtils.isEmpty(sessionId)) {
                    ActivityNavigator.openVoteDetail(((BaseActivity) context), sessionId);
                }
            } else if (name.equals(ResourceUtils.getString(R.string.receipt_msg)) || name.equals(ResourceUtils.getString(R.string.cancel_receipt))) {
                // Turns receipt mode on for the receipt_msg title and off for cancel_receipt.
                if (context instanceof ChatActivity) {
                    ((ChatActivity) context).setReceiptMode(name.equals(ResourceUtils.getString(R.string.receipt_msg)));
                }
            }
        });

        // The click listener reads this public field when a tap happens, so creating it after
        // registering the listener still works, and a replacement assigned later is used by later
        // taps.
        inputHelper = new ChatMenuHandler(context);
    }

    public void setImageDrawable(Drawable drawable){
        imageView.setImageDrawable(drawable);
    }

    /**
     * This overloads View.setTag(Object) rather than overriding it, so only calls with a
     * String-typed argument come here. It sets the title that the click dispatch compares against.
     */
    public void setTag(String text){
        titleView.setText(text);
    }
}
