/*
 * Browses the file system from the path in the intent, one ViewPager page per directory level.
 * pageViews, pathStack and scrollPositions together form a stack. goForwardPath saves the scroll
 * of the top list and pushes a new list, and goBack pops it and restores the saved scroll. Tapping
 * a directory goes forward, and tapping a file toggles its path in SDCardActivity's static
 * selection within the size cap. The send button finishes with RESULT_OK; back at the root level
 * or the home button finishes with RESULT_CANCELED, and the parent picker reacts to that code.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.adapter.FileListAdapter2;
import im.xinda.youdu.ui.adapter.OnItemSelectedListener;
import im.xinda.youdu.ui.adapter.FileSelectorAdapter;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.NonSlideViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDCardFileActivity extends BaseActivity implements View.OnClickListener {

	private View emptyView;
	private NonSlideViewPager viewPager;
	private PagerAdapter pagerAdapter;

	private List<ListView> pageViews;
	private TextView pathTextView;
	/**
	 * Paths of the open levels, parallel to pageViews. The last entry is the level on screen.
	 */
	private List<String> pathStack;
	/**
	 * First visible position and its top offset for each level below the top one, so it holds one
	 * entry fewer than pageViews.
	 */
	private List<Pair<Integer, Integer>> scrollPositions;
	private String rootPath;

	private ListView selectedListView;
	private Button toggleButton;
	private boolean inSelectedView;
	private FileSelectorAdapter selectedAdapter;
	private ColorGradButton sendButton;

	@Override
	public int getContentViewId() {
		return R.layout.activity_sdcard;
	}

	@Override
	public boolean handleIntent(Intent intent) {
		rootPath = intent.getStringExtra("path");
		return false;
	}

	@Override
	public void initSetting(ToolbarConfig config) {
		// Reads rootPath, so handleIntent must have run before this. / and the external storage
		// directory get their own titles, and any other path gets a generic one.
		if (rootPath.equals("/")) {
			config.title = getString(R.string.internal_storage);
		} else if (rootPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			config.title = getString(R.string.sd_card);
		} else {
			config.title = getString(R.string.file_selection);
		}
		config.navigationIcon = NavigationIcon.BACK;
	}

	@Override
	public void findViewsId() {
		viewPager = (NonSlideViewPager) findViewById(R.id.sdcard_viewpager);
		pathTextView = (TextView) findViewById(R.id.sdcard_textview);
		selectedListView = (ListView) findViewById(R.id.file_read_listview);
		toggleButton = (Button) findViewById(R.id.file_read_button);
		toggleButton.setOnClickListener(this);
		sendButton = (ColorGradButton) findViewById(R.id.toolbar_text_button);
		// Starts disabled. updateToolbar below enables it straight away if earlier picks are
		// already in SDCardActivity's static lists.
		sendButton.setEnabled(false);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(true);
			}
		});
		updateToolbar();
		updateTextview();

		// Inflated without a parent here, then added over the content in initSecondaryIfOvermuch,
		// where it starts hidden.
		emptyView = getLayoutInflater().inflate(R.layout.emptyview_nocontent, null, false);
	}

	public boolean isSelected(String path) {
		return SDCardActivity.contain(path);
	}

	@Override
	public void initSecondaryIfOvermuch() {
		TextView tv = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
		tv.setText(getString(R.string.no_file));

		addContentView(emptyView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		emptyView.setVisibility(View.GONE);

	}

	@Override
	public void loadDataAndBindListeners() {
		pathStack = new ArrayList<String>();
		pageViews = new ArrayList<ListView>();
		scrollPositions = new ArrayList<Pair<Integer, Integer>>();

		pagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// goBack removes pages from pageViews before the pager is told, so a position may
				// already be gone; such a position is skipped.
				if (position < pageViews.size()) {
					viewPager.removeView(pageViews.get(position));
				}
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is the stored ListView itself, which is why isViewFromObject compares
				// by identity.
				final ListView listView = pageViews.get(position);
				viewPager.addView(listView);
				return listView;
			}
		};

		viewPager.setAdapter(pagerAdapter);
		// Keeps one neighbouring page alive on each side of the current one.
		viewPager.setOffscreenPageLimit(1);
		goForwardPath(rootPath);
	}

	public void goForwardPath(String path) {
		if (pageViews.size() > 0) {
			// Saves the top list's scroll before a new level covers it: the first visible item and
			// the top edge of its first child. For example, item 12 scrolled 30 px past the top is
			// stored as (12, -30).
			int firstVisibleIndex = pageViews.get(pageViews.size() - 1).getFirstVisiblePosition();
			int top = pageViews.get(pageViews.size() - 1).getChildAt(0).getTop();
			scrollPositions.add(new Pair<Integer, Integer>(firstVisibleIndex, top));
		}

		ListView listView = new ListView(this);
		listView.setLayoutParams(new ViewPager.LayoutParams());
		listView.setDivider(drawableOf(R.color.spilt_line));
		listView.setDividerHeight(1);
		// The adapter lists the contents of path and reports taps as path strings.
		final FileListAdapter2 fileListAdapter2 = new FileListAdapter2(this, path);

		fileListAdapter2.setOnSelectListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(String fileStr) {
				File file = new File(fileStr);
				// Directories push a new level. Files toggle in or out of the selection, after
				// which the counter, toggle colour and row marks are refreshed.
				if (file.isDirectory()) {
					goForwardPath(file.getPath());
				} else {
					if (isSelected(file.getPath())) {
						SDCardActivity.remove(file.getPath());
					} else {
						// At the cap, a hint shows the maximum and nothing is added. Removing is
						// allowed at any count.
						if (SDCardActivity.isEqualMaxSize()) {
							showHint(getString(R.string.fs_can_select_up_to, SDCardActivity.getMaxSize() + ""), false);
						} else {
							SDCardActivity.addFile(file.getPath());
						}
					}
					updateToolbar();
					updateTextview();
					fileListAdapter2.notifyDataSetChanged();
				}
			}
		});
		listView.setAdapter(fileListAdapter2);

		pageViews.add(listView);

		pathStack.add(path);

		// After the push, setting the adapter again makes the pager rebuild from pageViews, and
		// the newest page is shown without animation.
		pagerAdapter.notifyDataSetChanged();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(pageViews.size() - 1, false);
		updatePath();
	}

	public void send(boolean justDoIt) {
		// Only the result code is set. The selection lives in SDCardActivity's static lists, which
		// the parent reads when it sends.
		setResult(justDoIt ? RESULT_OK : RESULT_CANCELED);
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the selected list first, then steps up one level. Only at the root does it
		// cancel with RESULT_CANCELED and pass the key to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inSelectedView) {
				closeSelectedView();
				return true;
			} else if (goBack()) {
				return true;
			}
			send(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			send(false);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns false at the root level. Example: with levels /, /a, /a/b there are two saved
	 * positions. Back drops /a/b, trims the list to two, restores /a from the second entry and drops it.
	 */
	public boolean goBack() {
		if (pageViews.size() > 1) {
			// Moves to the level below before removing the top page, so the pager is never left on
			// a removed page.
			viewPager.setCurrentItem(pageViews.size() - 2, false);
			pageViews.remove(pageViews.size() - 1);
			pathStack.remove(pathStack.size() - 1);
			while (scrollPositions.size() > pathStack.size()) {
				scrollPositions.remove(scrollPositions.size() - 1);
			}
			pagerAdapter.notifyDataSetChanged();

			pageViews.get(pageViews.size() - 1).setSelectionFromTop(scrollPositions.get(scrollPositions.size() - 1).first, scrollPositions.get(scrollPositions.size() - 1).second);
			scrollPositions.remove(scrollPositions.size() - 1);

			updatePath();

			return true;
		}
		return false;
	}

	public void updatePath() {
		String path = pathStack.get(pathStack.size() - 1);
		pathTextView.setText(path);
		// Indexes pageViews by pathStack's size, relying on both lists having the same length.
		ListAdapter adapter = pageViews.get(pathStack.size() - 1).getAdapter();
		// An empty directory shows the shared empty view over the pager.
		if(adapter.getCount() == 0){
			emptyView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);
		}
	}

	public void updateToolbar() {
		String txt = getString(R.string.send);
		if (SDCardActivity.getSeletedSize() > 0) {
			// Same counter as the parent picker, read from its static lists.
			txt += "(" + SDCardActivity.getSeletedSize() + "/" + SDCardActivity.getMaxSize() + ")";
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}
		sendButton.setText(txt);
	}

	public void showSelectedView() {

		if (inSelectedView) {
			return;
		}

		inSelectedView = true;
		toggleButton.setText(getString(R.string.back_to_all_files));
		// Combines attachment files and plain paths, in that order. Paths are wrapped as
		// im.xinda.youdu.utils.File marked nativeFile; the class name is written out because
		// java.io.File is imported here.
		List<im.xinda.youdu.utils.File> selected = new ArrayList<im.xinda.youdu.utils.File>();
		for (int i = 0; i < SDCardActivity.selectedFile.size(); ++i) {
			selected.add(SDCardActivity.selectedFile.get(i));
		}
		for (int i = 0; i < SDCardActivity.selectedPath.size(); ++i) {
			im.xinda.youdu.utils.File file = new im.xinda.youdu.utils.File(new File(SDCardActivity.selectedPath.get(i)), true);
			file.nativeFile = true;
			selected.add(file);
		}
		selectedAdapter = new FileSelectorAdapter(this, selected);
		selectedAdapter.setListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(String path) {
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
			updateTextview();
			selectedListView.setAdapter(selectedAdapter);
			ViewAnimator.animateOut(selectedListView, 300L);
		}
	}

	public void toggleSelectedView() {
		if (inSelectedView) {
			closeSelectedView();
		} else if (SDCardActivity.getSeletedSize() > 0) {
			showSelectedView();
		}
	}

	public void updateTextview() {
		if (SDCardActivity.getSeletedSize() > 0) {
			// Blue when anything is picked, grey otherwise, matching the parent picker's toggle.
			toggleButton.setTextColor(colorOf(R.color.logo_blue));
		} else {
			toggleButton.setTextColor(Color.GRAY);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.file_read_button) {
			toggleSelectedView();
		}
	}
}
