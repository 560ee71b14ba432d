/*
 * Shows one favorited message in detail. The static chatMsgInfo must be set before the activity
 * starts, and the screen closes at once when it is null. The ListView has no items of its own. It
 * shows a header with the sender's avatar, name and send time plus a content view built by
 * MessageViewBinder, and a footer with the time the message was favorited. Taps on the content
 * open files and videos, toggle voice playback through ChatMediaPlayer (whose callbacks update the
 * progress bar), or zoom images into a ChatPhotoFragment laid over the screen. The more menu
 * reposts the message or removes it from favorites, and a matching removal result finishes the
 * activity with RESULT_OK.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.ListItem;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.loader.ChatMediaPlayer;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.MessageViewBinder;
import im.xinda.youdu.ui.loader.ChatImageSource;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.preview.ChatPhotoFragment;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.ui.widget.OptionPopupMenu;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.AudioPlayer;
import im.xinda.youdu.utils.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectDetailActivity extends BaseActivity implements View.OnClickListener, ChatMediaPlayer.PlayerListener {
		@Override
		public boolean handleIntent(Intent intent) {
			// The message comes from a static field rather than the Intent. Without it nothing can
			// be shown, so the activity finishes and returns true.
			if (chatMsgInfo == null) {
				this.finish();
				return true;
			}
			return false;
		}

		@Override
		public void initSetting(ToolbarConfig toolbarSetting) {
			toolbarSetting.title = getString(R.string.favorit);
			toolbarSetting.navigationIcon = NavigationIcon.BACK;
		}

		@Override
		public void initSecondaryIfOvermuch() {}

		private ChatMediaPlayer audioPlayer;
		private AudioPlayer audioPlayListener;
		private OptionPopupMenu optionsPopup;
		private LinearLayout contentContainer;

		/**
		 * Screen rect of the tapped image, used as the start point of the zoom animation into the
		 * photo viewer.
		 */
		private Rect photoRect;
		private ChatPhotoFragment photoFragment;
		/**
		 * Set on the first showPhotoFragment call, so the fragment lookup or creation happens only
		 * once per activity.
		 */
		private boolean photoFragmentAdded;
		private FrameLayout fragmentContainer;
		private FrameLayout fragmentBackground;

		@Override
		public int getContentViewId() {
			return R.layout.message_detail;
		}

		@Override
		public void findViewsId() {
			listView = (ListView) findViewById(R.id.listView);

			// Header and footer are added before setAdapter; with a null adapter the list shows
			// only these two views.
			View root = LayoutInflater.from(this).inflate(R.layout.collect_detail_content, null, false);
			View bottomRoot = View.inflate(this, R.layout.collect_detail_content_footview, null);
			listView.addHeaderView(root);
			listView.addFooterView(bottomRoot);
			listView.setAdapter(null);

			headPortraitView = (HeadPortraitView) root.findViewById(R.id.head_iamgeview);
			nameTextView = (TextView) root.findViewById(R.id.name);
			sendTimeView = (TextView) root.findViewById(R.id.sendTime);
			contentContainer = (LinearLayout) root.findViewById(R.id.contentContainer);
			collectTimeView = (TextView) bottomRoot.findViewById(R.id.collectTime);
			fragmentContainer = (FrameLayout) findViewById(R.id.chat_frgment_contain);
			fragmentBackground = (FrameLayout) findViewById(R.id.chat_frgment_bg);
		}

		private ProgressBar voiceProgressBar;
		private ImageView voiceIcon;
		/**
		 * Static, so it is shared by every instance and keeps its value after the activity ends;
		 * it has to be set before the activity is started.
		 */
		public static MessageItem chatMsgInfo = null;
		/**
		 * True when no voice playback is running; progress updates are ignored while it is set.
		 */
		private boolean notPlaying = true;
		private TextView collectTimeView;
		private HeadPortraitView headPortraitView;
		private TextView nameTextView;
		private TextView sendTimeView;
		private View contentView;

		@Override
		public void loadDataAndBindListeners() {
			audioPlayer = new ChatMediaPlayer(this);
			PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioRecThread");
			audioPlayListener = new AudioPlayer(wakeLock);
			audioPlayer.setPlayer(audioPlayListener);
			// When playback stops, the bar and icon are reset and notPlaying is set, so late
			// progress callbacks are dropped.
			audioPlayer.setStopListener(() -> {
																			notPlaying = true;
																			voiceProgressBar.setProgress(0);
																			voiceIcon.setImageResource(R.drawable.player_play_btn);
																		});
			audioPlayer.setTarget(chatMsgInfo.getAudioInfo().getFileId(), null, chatMsgInfo.isUploaded());
			initToolbarViews();
		}

		private Context context = this;
		private ListView listView;

		private void initToolbarViews() {
			// User and avatar are both looked up with chatMsgInfo.getSendTime() as the key, and
			// the display name comes from that user.
			UserInfo sender = AppRuntime.instance.getModelManager().getOrgModel().getUser(chatMsgInfo.getSendTime());
			ImageLoader.getInstance().loadUserAvatar(headPortraitView, chatMsgInfo.getSendTime());
			nameTextView.setText(MessageHelper.getDisplayName(sender));
			sendTimeView.setText(TimeFormatter.format(chatMsgInfo.getTime()));
			String collectTime = getString(R.string.fs_add_favorite_at, TimeFormatter.format(chatMsgInfo.getAckTime()));
			collectTimeView.setText(collectTime);
			// The content view routes its clicks to this activity's onClick and loads images with
			// the CHAT cache flag.
			MessageViewBinder.BindConfig bindConfig = new MessageViewBinder.BindConfig();
			bindConfig.clickListener = this;
			bindConfig.imageFlag = ImageLoader.Flag.CHAT;
			contentView = MessageViewBinder.createContentView(this, chatMsgInfo, bindConfig);

			// Only type 3 messages have their voice progress bar and icon looked up; for other
			// types these fields stay null.
			if (chatMsgInfo.getType() == 3) {
				voiceProgressBar = (ProgressBar) contentView.findViewById(R.id.voiceProgress);
				voiceIcon = (ImageView) contentView.findViewById(R.id.chat_voice_iamgeview);
			}

			// Clearing the container first keeps a single content view if this method runs again.
			contentContainer.removeAllViews();
			contentContainer.addView(contentView);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.menu_more, menu);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.chat_file_ll:
					ActivityNavigator
							.openChatFile(context, chatMsgInfo.getFileInfo(), chatMsgInfo.getMsgId(), chatMsgInfo.getFileSize());
					break;
				case R.id.chat_voice_rl:
					// A tap toggles playback. When nothing is playing, the listener and source are
					// set first. Then a ready player is stopped; otherwise playback resumes with
					// the stop icon shown.
					if (!audioPlayer.isAudioPlaying()) {
						audioPlayer.setPlayerListener(this);
						audioPlayer.switchSource(chatMsgInfo.getAudioInfo().getFileId());
					}

					if (audioPlayer.isPlayerReady()) {
						voiceIcon.setImageResource(R.drawable.player_play_btn);
						audioPlayer.stop();
					} else {
						voiceIcon.setImageResource(R.drawable.player_stop_btn);
						notPlaying = false;
						audioPlayer.resume();
					}
					break;
				case R.id.img:
				case R.id.img1:
					int[] location = new int[2];
					view.getLocationOnScreen(location);
					int left = location[0];
					// The top is made relative to the area below the status bar: a view at screen
					// y 300 under a 60 px bar gives a top of 240. The rect keeps the view's width
					// and height.
					int topWithoutStatusBar = location[1] - AppUtils.getStatusBarHeight(this);
					photoRect = new Rect(left, topWithoutStatusBar, left + view.getWidth(), topWithoutStatusBar + view.getHeight());
					// img opens the viewer at index 0 and img1 at index 1.
					int flag = view.getId() == R.id.img?0:1;
					showPhotoFragment(flag);
					break;
				case R.id.video_img:
					String itemNetUrl = chatMsgInfo.getVideoInfo().getFileId();
					String itemLocalPath = chatMsgInfo.getVideoInfo().getLocalPath();

					ActivityNavigator.openVideoView(this, chatMsgInfo.getMsgId(), chatMsgInfo.getFileSize(), itemNetUrl, itemLocalPath,false);
					break;
				default:
					break;
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
			if (audioPlayer != null) {
				// Playback is stopped whenever the screen leaves the foreground.
				audioPlayer.stopPlayback(true);
			}
		}

		public void showPhotoFragment(int fromIndex) {
			if (!photoFragmentAdded) {
				// A fragment the FragmentManager already holds under this tag is reused before a
				// new one is added, so only one viewer exists in the container.
				Fragment fragment = getSupportFragmentManager().findFragmentByTag("CollectDetailActivity-ChatPhotoFragment");
				if (fragment != null && fragment instanceof ChatPhotoFragment) {
					photoFragment = (ChatPhotoFragment) fragment;
				}
				if (photoFragment == null) {
					photoFragment = new ChatPhotoFragment();
					photoFragment.setImageList(photoDataSource);
					getSupportFragmentManager().beginTransaction().add(R.id.chat_frgment_contain, photoFragment, "CollectDetailActivity-ChatPhotoFragment")
							.commit();
				}
				photoFragmentAdded = true;
			}
			// A tap while the viewer is open is ignored.
			if (photoFragment.isPreviewing()) {
				return;
			}
			photoFragment.setAnimateBack(true);
			photoFragment.setActionsEnabled(false);

			// The list is rebuilt on every open. The fragment already holds photoDataSource, so
			// setting images on it changes what the viewer shows. Image 1 is added only when its
			// file id is non-null.
			photoList = new ArrayList<ChatImageInfo>();
			ChatImageInfo imageInfo = ChatImageInfo.fromMessage(chatMsgInfo, 0);
			photoList.add(imageInfo);
			if (chatMsgInfo.getImageInfo(1).getFileId() != null) {
				ChatImageInfo imageInfo2 = ChatImageInfo.fromMessage(chatMsgInfo, 1);
				photoList.add(imageInfo2);
			}
			photoDataSource.setImages(photoList);

			// The viewer animates from the tapped image's rect to the full container, then shows
			// the image at fromIndex.
			Rect viewerRect = new Rect(0, 0, fragmentContainer.getWidth(), fragmentContainer.getHeight());

			photoFragment.open(photoRect, viewerRect);
			photoFragment.reloadAt(fromIndex);
		}

		/** 请求关闭PhotoFragment */
		public void closePhotoFragment() {
			photoFragment.closeViewer();
		}

		private ChatImageSource photoDataSource = new ChatImageSource();
		private List<ChatImageInfo> photoList;

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back first closes an open image preview; only when none is open does the key
				// reach the base class.
				if (photoFragment != null && photoFragment.isPreviewing()) {
					closePhotoFragment();
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == R.id.system_more) {
				// Repost is offered only for previewable messages; remove from favorites is always
				// listed.
				final List<ListItem> items = new ArrayList<ListItem>();
				if (chatMsgInfo.isPreviewable()) {
					items.add(new ListItem(0, getString(R.string.repost)));
				}
				items.add(new ListItem(0, getString(R.string.remove_fav)));

				optionsPopup = new OptionPopupMenu(this, null, items, (int idx) -> {
					optionsPopup.dismiss();
					// The chosen entry is matched by its title text rather than by index, since
					// the list length depends on whether repost was added.
					if (getString(R.string.remove_fav).equals(items.get(idx).title)) {
						AppRuntime.instance.getModelManager().getFileModel().removeFavoriteMessage(chatMsgInfo.getMsgId(),
						                                            chatMsgInfo.getFileSize());
					} else {
						// Repost also needs canPreview; otherwise a hint says an undownloaded file
						// cannot be reposted. The share screen is started for a result with
						// request code 7.
						if (chatMsgInfo.canPreview()) {
							ActivityNavigator.shareMessageForResult(this, chatMsgInfo.getMsgId(),
							                                        chatMsgInfo.getFileSize(), 7);
						} else {
							showHint(getString(R.string.unable_to_repost_undownloaded_file), false);
						}
					}
				});
				if (!optionsPopup.isShowing()) {
					// The popup is anchored to the toolbar of the BaseActivity.
					optionsPopup.show(((BaseActivity) context).toolbar);
				}
			}
			return super.onOptionsItemSelected(item);
		}

		@NotificationHandler(name = "REMOVE_FAV_MSG_RESULT")
		void onRemFavMsg(String msgId, long fileSize, boolean success) {
			// Both msgId and fileSize must match this message, so results for other favorites are
			// ignored; a match closes the screen with RESULT_OK.
			if (success && msgId.equals(chatMsgInfo.getMsgId()) && fileSize == chatMsgInfo.getFileSize()) {
				this.setResult(RESULT_OK);
				this.finish();
			}
		}

		/**
		 * Progress is shown on a 0 to 100 scale and only while audio is actually playing; a value
		 * of 40 fills 40% of the bar.
		 */
		private void updateVoiceProgress(int progress) {
			if (notPlaying) {
				return;
			}
			if (audioPlayer.isAudioPlaying()) {
				voiceProgressBar.setMax(100);
				voiceProgressBar.setProgress(progress);
			}
		}

		@Override
		public void onPrepared() {
			// Once the player is prepared, the stop icon is shown and the bar starts at zero.
			notPlaying = false;
			voiceIcon.setImageResource(R.drawable.player_stop_btn);
			updateVoiceProgress(0);
		}

		@Override
		public void onProgress(int process) {
			updateVoiceProgress(process);
		}

		@NotificationHandler(name = "NOTIFICATION_REPOST_FINISH")
		void onRepostFinish() {
			showHint(getString(R.string.sent), true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// After destruction, the decrypted audio folder is deleted in the background.
			FileUtils.deleteRecursivelyAsync(new File(FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/audio"));
		}
}
