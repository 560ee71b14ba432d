/*
 * Lists one directory's entries for a file picker. loadDirectory reads the folder into the shared
 * files list, skipping dot-names and zero-length files, and puts folders before files. getView
 * then draws one of two row layouts by entry kind. File rows get a checkbox whose state is read
 * from the hosting SDCardFileActivity, so the Context passed in must be that activity. Every click
 * is turned back into a row position through a view tag and reported to the listener as that
 * entry's path. The adapter never calls notifyDataSetChanged itself.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.activities.SDCardFileActivity;
import im.xinda.youdu.ui.widget.FileCoverView;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.UiStyleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListAdapter2 extends BaseAdapter implements View.OnClickListener {
	private Context context;
	/**
	 * Filtered, sorted entries of the current directory; getCount, getView and onClick all index
	 * into it by the same position.
	 */
	private List<File> files = new ArrayList<>();
	private OnItemSelectedListener listener;
	private String currentPath;

	public void setOnSelectListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public FileListAdapter2(Context context,String path) {
		this.context = context;
		// Loading in the constructor means getCount already has entries before the list first asks
		// for them.
		loadDirectory(path);
	}

	public void loadDirectory(String directory){
		currentPath = directory;
		File dir = new File(directory);
		// listFiles returns null when the path is not a readable directory; the list is still
		// cleared first, so such a path shows as empty.
		File[] fileArray = dir.listFiles();
		files.clear();
		if(fileArray!=null){
			for(int i=0;i<fileArray.length;i++){
				// Names beginning with a dot are treated as hidden and never listed.
				if(fileArray[i].getName().startsWith(".")) {
					continue;
				}
				// Files whose length() is 0 are left out, so empty files never appear.
				if(fileArray[i].isDirectory() || fileArray[i].length()>0) {
					files.add(fileArray[i]);
				}
			}
			// 按名称排序
			Collections.sort(files, (lfile, rFile) -> {
				boolean lisDir = lfile.isDirectory();
				boolean lRight = rFile.isDirectory();
				if((lisDir && lRight) || (!lisDir && !lRight)) {
					return lfile.getPath().compareTo(rFile.getPath());
				} else if(lisDir) {//lfile是文件夹
					return -1;
				} else {
					return 1;
				}
			});
		}
		currentPath = directory;
	}
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself, boxed as an Integer, not the File at that position.
		return i;
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0L;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a file row and type 1 a folder row; getView's switch and its holder casts
		// depend on these exact values.
		return !files.get(position).isDirectory() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderBase ho = null;
		// A recycled view is rebuilt when its holder was made for the other type; otherwise the
		// FileHolder or FolderHolder cast below would fail.
		boolean update = convertView == null;
		if(!update){
			ho = (ViewHolderBase) convertView.getTag();
			update = ho.viewType != getItemViewType(position);
		}
		/* 创建view，利用Holder保持对控件的引用*/
		if (update) {
			switch (getItemViewType(position)){
				case 0:
					FileHolder ho0 = new FileHolder();
					/* 得到LayoutInflater用于将XML布局转换为View对象 */
					convertView = View.inflate(context, R.layout.file_item, null);
					ho0.nameView = (TextView) convertView
							.findViewById(R.id.name_textview);
					ho0.sizeView = (TextView) convertView
							.findViewById(R.id.bottom_textview);
					ho0.iconView = (FileCoverView) convertView.findViewById(R.id.file_icon);
					ho0.checkBox = (ImageView) convertView.findViewById(R.id.cbSelected);
					// Forced visible here because every file row is selectable.
					ho0.checkBox.setVisibility(View.VISIBLE);
					ho0.fileView = (LinearLayout)convertView.findViewById(R.id.ll_file_view);
					ho0.viewType = getItemViewType(position);
					convertView.setTag(ho0);
					ho = ho0;
					break;
				case 1:
					FolderHolder ho1 = new FolderHolder();
					/* 得到LayoutInflater用于将XML布局转换为View对象 */
					convertView = View.inflate(context, R.layout.folder_item, null);
					ho1.viewType = getItemViewType(position);
					ho1.nameView = (TextView) convertView
							.findViewById(R.id.name_textview);
					convertView.setTag(ho1);
					ho = ho1;
					break;
			}
		}
		File rowFile = files.get(position);
		if(!rowFile.isDirectory()){
			String filename = rowFile.getName();
			String ext = FileUtils.getFileExtension(filename);
			int type = FileIconHelper.getIconResId(ext);
			FileHolder ho0 = (FileHolder) ho;

			ho0.sizeView.setText(FileUtils.describeFile(rowFile));
			// Drops the last ext.length() characters from the name, so the shown label is the name
			// without whatever getFileExtension returned.
			ho0.nameView.setText(filename.substring(0, filename.length()-ext.length()));
			ho0.iconView.setImageDrawable(ResourceUtils.getDrawable(type));

			// Casts the Context to SDCardFileActivity to ask whether this path is selected; any
			// other Context type throws ClassCastException here.
			boolean isSelected = ((SDCardFileActivity)context).isSelected(rowFile.getPath());
			ho0.checkBox.setImageBitmap(isSelected ? UiStyleHelper.INSTANCE.getCheckboxClickBitmap() : UiStyleHelper.INSTANCE.getCheckboxBitmap());
			ho0.fileView.setOnClickListener(this);
			ho0.checkBox.setOnClickListener(this);
			// Positions are re-tagged on every bind because recycled views move between rows;
			// onClick reads this tag.
			ho0.fileView.setTag(R.id.tag_first, position);
			ho0.checkBox.setTag(R.id.tag_first, position);
		} else {
			FolderHolder ho1 = (FolderHolder) ho;
			ho1.nameView.setText(rowFile.getName());
		}
		// The whole row is also clickable, so folder rows report their path through the same
		// onClick.
		convertView.setOnClickListener(this);
		convertView.setTag(R.id.tag_first, position);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		// The tag is the position stored by getView; it is used against the current files list, so
		// a reload between bind and click changes which entry it names.
		Integer path = (Integer) view.getTag(R.id.tag_first);
		
		if(listener!=null){
			listener.onItemSelected(files.get(path).getPath());
		}
	}

	/**
	 * Records which layout a holder was built for, so getView can spot a recycled view of the
	 * wrong type.
	 */
	class ViewHolderBase{
		int viewType;
	}
	class FolderHolder extends ViewHolderBase{
		/** 名称 */
		TextView nameView;
	}
	
	class FileHolder extends ViewHolderBase {
		TextView nameView;
		/** 大小 */
		TextView sizeView;
		FileCoverView iconView;
		ImageView checkBox;
		LinearLayout fileView;
	}
}
