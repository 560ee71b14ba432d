/*
 * Lets the user pick files to send from three sources: the app's storage, internal storage rooted
 * at /, and external storage. Picks are held in two static lists, attachment files and plain
 * paths, which the child browser activities edit through the static helpers here. Their combined
 * size is checked against maxSelectedSize. A child returning RESULT_OK makes this activity send at
 * once, and send packs both lists into the result intent and finishes. onDestroy clears both
 * lists, so a selection lasts only as long as this activity.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.AboutItem;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.ui.adapter.FileSelectorAdapter;
import im.xinda.youdu.ui.adapter.OnItemSelectedListener;
import im.xinda.youdu.ui.adapter.MoreListAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.utils.IntentUtils;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class SDCardActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Static, so child activities edit the same selection. It is shared by every instance and
	 * emptied in onDestroy.
	 */
	public static ArrayList<String> selectedPath = new ArrayList<String>();
	public static ArrayList<File> selectedFile = new ArrayList<File>();
	private ListView listView;
	private Button toggleButton;
	private ColorGradButton sendButton;
	private Context context = this;
	private ListView selectedListView;
	private FileSelectorAdapter selectedAdapter;
	private boolean inSelectedView;
	public final static int YOUDU_AT = 1;
	public final static int SD_CARD_AT = 2;
	/**
	 * Cap read from the intent, 9 when the extra is absent. It is static so children can read it
	 * through getMaxSize.
	 */
	private static int maxSelectedSize;

	@Override
	public int getContentViewId() {
		return R.layout.activity_sdcard_sinple;
	}

	@Override
	public boolean handleIntent(Intent intent) {
		maxSelectedSize = intent.getIntExtra("maxSelectedSize", 9);
		LogUtils.debug("maxSize is " + maxSelectedSize);
		return false;
	}

	@Override
	public void initSetting(ToolbarConfig config) {
		config.title = getString(R.string.all_file);
		config.navigationIcon = NavigationIcon.CLOSE;
	}

	@Override
	public void findViewsId() {
		listView = (ListView) findViewById(R.id.listview);
		toggleButton = (Button) findViewById(R.id.file_read_button);
		selectedListView = (ListView) findViewById(R.id.file_read_listview);
		sendButton = (ColorGradButton) findViewById(R.id.toolbar_text_button);
	}

	@Override
	public void initSecondaryIfOvermuch() {
	}

	@Override
	public void loadDataAndBindListeners() {
		final ArrayList<AboutItem> list = new ArrayList<AboutItem>();

		// The first row has icon 0 and empty text. The other three each carry an icon and pass
		// true.
		list.add(new AboutItem(0, "", false));
		list.add(new AboutItem(R.drawable.list_document_icon, LanguageUtil.prefixAppName(getString(R.string.storage)), true));
		list.add(new AboutItem(R.drawable.list_phone_memory_icon, getString(R.string.internal_storage), true));
		list.add(new AboutItem(R.drawable.list_sd_card_icon, getString(R.string.sd_card), true));

		MoreListAdapter adapter = new MoreListAdapter(this, list);
		adapter.setSelectionListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(String value) {
				// Rows are told apart by label text, so these strings must match the ones used to
				// build the list. Storage opens the app's browser with YOUDU_AT. Internal storage
				// browses from /, and anything else from the external storage directory, both with
				// SD_CARD_AT.
				if (value.equals(LanguageUtil.prefixAppName(getString(R.string.storage)))) {
					ActivityNavigator.openStorageBrowserForResult(context, YOUDU_AT);
				} else {
					String path = "";
					if (value.equals(getString(R.string.internal_storage))) {
						path = "/";
					} else {
						path = Environment.getExternalStorageDirectory().getPath();
					}
					ActivityNavigator.openSdCardFileForResult(context, path, SD_CARD_AT);
				}
			}
		});
		listView.setAdapter(adapter);

		toggleButton.setOnClickListener(this);
		// Stays disabled until something is picked; updateToolbar then enables it and adds the
		// count.
		sendButton.setEnabled(false);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		updateToolbar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Children change the static lists, so the counter and toggle colour are refreshed however
		// the child ended. SDCardFileActivity returns RESULT_OK only from its send button, and
		// that result is passed on by sending here.
		updateToolbar();
		updateTextView();
		if (resultCode == RESULT_OK) {
			send();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the selected-files list when it is open and consumes the key. Repeated
		// key events fall through to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (inSelectedView) {
				setActionBarTitle(getString(R.string.all_file));
				closeSelectedView();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void send() {
		// Both static lists go into the result. They are cleared only later, in onDestroy.
		Intent intent = IntentUtils.createResultIntent(selectedPath, selectedFile);

		setResult(RESULT_OK, intent);
		finish();
	}

	public void showSelectedView() {
		if (inSelectedView) {
			return;
		}

		inSelectedView = true;
		toggleButton.setText(getString(R.string.back_to_all_files));
		// Attachment files come first, then each path wrapped as a File marked nativeFile, so both
		// kinds show in one list.
		List<File> selected = new ArrayList<File>();
		for (int i = 0; i < selectedFile.size(); ++i) {
			selected.add(selectedFile.get(i));
		}
		for (int i = 0; i < selectedPath.size(); ++i) {
			File file = new File(new java.io.File(selectedPath.get(i)), true);
			file.nativeFile = true;
			selected.add(file);
		}
		selectedAdapter = new FileSelectorAdapter(this, selected);
		selectedAdapter.setListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(String path) {
				// After any change the adapter reports, the send counter and the list are
				// refreshed.
				updateToolbar();
				selectedAdapter.notifyDataSetChanged();
			}

		});
		selectedListView.setAdapter(selectedAdapter);
		selectedListView.setVisibility(View.VISIBLE);

		ViewAnimator.animateIn(selectedListView, 300L);
	}

	public void closeSelectedView() {
		if (inSelectedView) {
			inSelectedView = false;
			toggleButton.setText(getString(R.string.view_selected_files));
			updateToolbar();
			updateTextView();
			selectedListView.setAdapter(selectedAdapter);
			ViewAnimator.animateOut(selectedListView, 300L);
		}
	}

	public void toggleSelectedView() {
		if (inSelectedView) {
			setActionBarTitle(getString(R.string.all_file));
			closeSelectedView();
		} else if (getSeletedSize() > 0) {
			setActionBarTitle(getString(R.string.selected_file));
			showSelectedView();
		}
	}

	public void updateTextView() {
		if (getSeletedSize() > 0) {
			toggleButton.setTextColor(colorOf(R.color.logo_blue));
		} else {
			toggleButton.setTextColor(Color.GRAY);
		}
	}

	public void updateToolbar() {
		String txt = getString(R.string.send);
		if (getSeletedSize() > 0) {
			// Example: one attachment and two paths with a cap of 9 give the send label followed
			// by (3/9).
			txt += "(" + getSeletedSize() + "/" + maxSelectedSize + ")";
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}
		sendButton.setText(txt);
	}

	public static int getMaxSize() {
		return maxSelectedSize;
	}

	public static int getPosition(File file) {
		for (int i = 0; i < selectedFile.size(); ++i) {
			// Matches by message attachment id, so another File object with the same id counts as
			// already selected.
			if (selectedFile.get(i).getMessageAttachmentId() == file.getMessageAttachmentId()) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isEqualMaxSize() {
		// True once the count reaches the cap. Children check this before adding.
		return getSeletedSize() >= getMaxSize();
	}

	public static int getSeletedSize() {
		return selectedFile.size() + selectedPath.size();
	}

	public static boolean contain(File file) {
		return getPosition(file) != -1;
	}

	public static int getPosition(String path) {
		for (int i = 0; i < selectedPath.size(); ++i) {
			if (selectedPath.get(i).equals(path)) {
				return i;
			}
		}
		return -1;
	}

	public static boolean contain(String path) {
		return getPosition(path) != -1;
	}

	public static void addFile(File file) {
		// Adding an item that is already selected does nothing, so each entry appears once. Paths
		// are compared with equals.
		if (!contain(file)) {
			selectedFile.add(file);
		}
	}

	public static void remove(File fileinfo) {
		// Removing an item that isn't selected does nothing.
		int pos = getPosition(fileinfo);
		if (pos != -1) {
			selectedFile.remove(pos);
		}
	}

	public static void addFile(String filePath) {
		if (!contain(filePath)) {
			selectedPath.add(filePath);
		}
	}

	public static void remove(String filePath) {
		int pos = getPosition(filePath);
		if (pos != -1) {
			selectedPath.remove(pos);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the shared selection after the base teardown, so a later picker starts empty.
		selectedFile.clear();
		selectedPath.clear();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.file_read_button) {
			toggleSelectedView();
		}
	}

}
