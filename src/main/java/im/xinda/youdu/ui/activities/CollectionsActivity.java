/*
 * Lists the user's favorite messages. The fetch is started in initSecondaryIfOvermuch, and its
 * result arrives as the FETCH_FAV_MSGS notification, which fills the adapter and shows an empty
 * hint when there are no favorites. An ImageSource given to the image loader maps each image or
 * video preview URL back to its message, so it can pick the cache or file path and the right
 * download call. Tapping an item opens its detail screen, and a successful removal notice drops
 * the matching item from the list.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.loader.ResourceDownloader;
import im.xinda.youdu.ui.adapter.CollectAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageSource;
import im.xinda.youdu.ui.loader.LoadPolicy;

import java.util.ArrayList;
import java.util.List;

public class CollectionsActivity extends BaseActivity {
		private ListView listView;
		CollectAdapter collectionAdapter;
		View emptyView;

		@Override
		public void initSetting(ToolbarConfig toolbarSetting) {
			toolbarSetting.title = getString(R.string.favorit);
			toolbarSetting.navigationIcon = NavigationIcon.BACK;
		}

		@Override
		public void initSecondaryIfOvermuch() {
			AppRuntime.instance.getModelManager().getFileModel().fetchFavoriteMessages();
		}

		@Override
		public void findViewsId() {
			listView = (ListView) findViewById(R.id.listView);

			// The empty hint is laid over the whole content area and stays hidden until a fetch
			// result shows the list is empty.
			emptyView = getLayoutInflater().inflate(R.layout.emptyview_nocontent, null, false);
			TextView emptyTextView = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
			emptyTextView.setText(getString(R.string.long_press_to_add_favorite));
			addContentView(emptyView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
			                                                       AbsListView.LayoutParams.MATCH_PARENT));
			emptyView.setVisibility(View.GONE);
		}


		List<MessageItem> favoriteMessages = new ArrayList<MessageItem>();

		@Override
		public void loadDataAndBindListeners() {
			ImageLoader.getInstance().display(ImageLoader.Flag.CHAT, new ImageSource() {
				// Returns null for URLs not in the list. Type 9 messages resolve a cache path and
				// other types a file path, both paired with false.
				@Override
				public Pair<String, Boolean> getLoadInfo(String url, int number) {
					Point pos = findPosition(url);
					if (pos.x == -1) {
						return null;
					}
					if (favoriteMessages.get(pos.x).getType() == 9) {
						return new Pair<>(
								AppRuntime.instance.getModelManager().getFileDataModel().resolveCachePath(url, false), false);
					} else {
						Pair<String, Integer> result = AppRuntime.instance.getModelManager().getFileDataModel().resolveFilePath(url, false);
						return new Pair<>(result.first, false);
					}
				}

				@Override
				public Drawable getPlaceholder(int i) {
					// Slot 1 gets a black placeholder; other slots get none.
					return i == 1 ? drawableOf(R.color.black) : null;
				}

				@Override
				public boolean tryLoad(String url, int number) {
					// Unknown URLs are not loaded. Known ones start a video preview download for
					// type 9 and an image download otherwise.
					Point pos = findPosition(url);
					if (pos.x == -1) {
						return false;
					}
					if (favoriteMessages.get(pos.x).getType() == 9) {
						ResourceDownloader.downloadVideoPreview(url);
					} else {
						ResourceDownloader.downloadImage(url, 0);
					}
					return true;
				}

				// Returns (message index, image slot). For types 1 and 5 both image slots are
				// checked, so a URL equal to slot 1 of message 2 gives (2, 1). Type 9 checks only
				// the video file id, and no match gives x = -1.
				private Point findPosition(String url) {
					for (int i = 0; i < favoriteMessages.size(); ++i) {
						String findUrl = null;
						if (favoriteMessages.get(i).getType() == 1 ||
								favoriteMessages.get(i).getType() == 5) {
							for (int number = 0; number < 2; ++number) {
								findUrl = favoriteMessages.get(i).getImageInfo(number).getFileId();
								if (url.equals(findUrl)) {
									return new Point(i, number);
								}
							}
							if (url.equals(findUrl)) {
								return new Point(i, 0);
							}
						} else if (favoriteMessages.get(i).getType() == 9) {
							findUrl = favoriteMessages.get(i).getVideoInfo().getFileId();
							if (url.equals(findUrl)) {
								return new Point(i, 0);
							}
						}
					}
					return new Point(-1, 0);
				}

				@Override
				public boolean shouldSkip(String s) {
					return LoadPolicy.deferLoad(this, s);
				}

				@Override
				public boolean isCurrent(String s) {
					return LoadPolicy.allowLoad(this, s);
				}
			});
			collectionAdapter = new CollectAdapter(this, favoriteMessages);
			listView.setAdapter(collectionAdapter);
			listView.setOnItemClickListener((adapterView, view, position, id) -> {
					// The click position indexes favoriteMessages directly, which works because
					// the list has no header rows.
					ActivityNavigator.openCollectDetailForResult(this, favoriteMessages.get(position), REQUEST_CODE_COLLECT_DETAIL);
			});
		}

		public static final int REQUEST_CODE_COLLECT_DETAIL = 1;

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Frees the CHAT image cache when the screen is destroyed.
			ImageLoader.getInstance().trimMemory(ImageLoader.Flag.CHAT);
		}

		@Override
		public boolean handleIntent(Intent intent) {
			return false;
		}

		@NotificationHandler(name = "FETCH_FAV_MSGS")
		private void onFetchFavMsg(List<MessageItem> messageItems) {
			collectionAdapter.setItems(messageItems);
			// The activity's list is re-read from the adapter, so URL lookups and click positions
			// use the same items the adapter shows.
			favoriteMessages = collectionAdapter.getItems();
			collectionAdapter.notifyDataSetChanged();

			initTag();
		}

		private void initTag() {
			if (favoriteMessages.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}

		@NotificationHandler(name = "REMOVE_FAV_MSG_RESULT")
		private void onRemFavMsg(String msgId, long fideSize, boolean success) {
			if (success) {
				for (MessageItem item : favoriteMessages) {
					if (item.getMsgId().equals(msgId) && item.getFileSize() == fideSize) {
							favoriteMessages.remove(item);

							collectionAdapter.setItems(favoriteMessages);

							collectionAdapter.notifyDataSetChanged();

							initTag();
							break;
					}
				}
			}
		}

		@Override
		public int getContentViewId() {
			return R.layout.collections;
		}
}
