/*
 * Turns a flat list of files into a RecyclerView list grouped by time type, inserting a header
 * entry in front of each run of equal time types. Selection is kept by a SelectionListener. Its
 * contain() drives the check boxes, and row taps, check taps and header select/cancel taps go
 * through it, after which the adapter redraws. Outside select mode, tapping a file opens its
 * preview through ActivityNavigator using the file's session and message ids, and a long press
 * starts multi-select. removeFiles deletes rows by path and then prunes headers left with no
 * files. The adapter is the click listener for every row and finds the File in the clicked view's
 * tag.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.widget.FileCoverView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.UiStyleHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 按时间分组的文件列表
 */
public class FileListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Used to inflate rows and to open the file preview.
     */
    private Context context;

    /**
     * The grouped list built by setFiles, headers included, so indices are adapter positions. It
     * is never null once the constructor has run.
     */
    private List<File> files;

    /**
     * May be null, and onClick then ignores every click. isGroupSelected and onLongClick call it
     * directly, so it must be set before select mode is used or a row can be long-pressed.
     */
    private SelectionListener selectionCallback;

    private boolean selectMode = false;

    public FileListAdapter(Context context, List<File> files) {
        super();
        this.context = context;
        selectMode = false;
        setFiles(files);
    }

    public void setSelectionCallback(SelectionListener selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    /**
     * 移除多条数据
     *
     * @param paths 多条数据的文件路径
     */
    public void removeFiles(Set<String> paths) {

        // Each path removes only its first match, and unknown paths are ignored. notifyItemRemoved()
        // gets the index before the element is removed.
        for (String path : paths) {
            for (int i = 0; i < files.size(); i++)
                if (files.get(i).path.equals(path)) {
                    notifyItemRemoved(i);
                    files.remove(i);
                    break;
                }
        }

        //删除后面的分组抬头
        while (files.size() > 0) {
            // Peels headers off the end one at a time until the last entry is a file or the list
            // is empty, so several emptied groups at the tail all lose their headers.
            if (files.get(files.size() - 1).isSectionHeader()) {
                notifyItemRemoved(files.size() - 1);
                files.remove(files.size() - 1);
            } else
                break;
        }

        //删除中间的分组抬头
        for (int i = 1; i < files.size(); i++) {
            // Two adjacent headers mean the earlier group is empty, so its header is removed.
            // Stepping i back rechecks the pair that has shifted into place; for example, [H0, H1,
            // f] becomes [H1, f].
            if (files.get(i).isSectionHeader() && files.get(i - 1).isSectionHeader()) {
                notifyItemRemoved(i - 1);
                files.remove(i - 1);
                i--;
            }
        }
    }

    /**
     * Returns the first entry with an equal path, or null. Header entries carry an empty path, so
     * a search for "" returns a header.
     */
    public File findFile(String path) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).path.equals(path)) {
                return files.get(i);
            }
        }
        return null;
    }

    /**
     * Rebuilds the grouped list inside the same list object. A header is added whenever the time
     * type differs from the previous file's, so the input must already be ordered by time type.
     * For example, types [0,0,1,0] give H0,a,b,H1,c,H0,d, with two headers for type 0.
     */
    public void setFiles(List<File> files) {
        if (this.files == null) {
            this.files = new ArrayList<File>();
        } else {
            this.files.clear();
        }

        // The start value of -2 makes the first file open a header, unless its time type is also
        // -2.
        int prevMsgTimeType = -2;
        // A null input leaves an empty list, which still triggers a full redraw.
        if (files != null) {
            for (File file : files) {
                if (prevMsgTimeType != file.getTimeType()) {
                    prevMsgTimeType = file.getTimeType();

                    // A header is a File with an empty path that is flagged as a section header
                    // and carries the group's time type.
                    File timeTypeHeaderFile = new File("");
                    timeTypeHeaderFile.setSectionHeader(true);
                    timeTypeHeaderFile.setTimeType(file.getTimeType());
                    this.files.add(timeTypeHeaderFile);
                }

                this.files.add(file);
            }
        }

        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Rebinds every row so check boxes and header labels appear or hide. The listener's
        // selection is left untouched.
        notifyItemRangeChanged(0, files.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Headers use view type 1 and files use 0, matching the cases in onCreateViewHolder.
        return files.get(position).isSectionHeader() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(context).inflate(R.layout.file_item, parent, false);
                return new FileViewHolder(view);
            }
            case 1: {
                View view = LayoutInflater.from(context).inflate(R.layout.file_header_item, parent, false);
                return new FileHeaderViewHolder(view);
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        File file = files.get(position);

        if (holder instanceof FileViewHolder) {
            FileViewHolder fileHolder = AppUtils.castObject(holder);

            // A null entry leaves the recycled row showing whatever it held before.
            if (file != null) {
                String suffix = file.getSuffix();
                fileHolder.sizeText.setText(FileUtils.describeFileInfo(file.getName(), file.time, file.len));
                // Drops the last suffix.length() characters of the name, so getSuffix must return
                // a tail of the name for this to display and not throw.
                fileHolder.nameText.setText(file.getName().substring(0, file.getName().length() - suffix.length()));
                fileHolder.iconView.setCollected(file.isCollected());

                fileHolder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
                if (selectMode) {
                    // The checkbox image is set only in select mode. Outside it the box is hidden,
                    // so a stale image does not show.
                    fileHolder.checkBox.setImageBitmap(selectionCallback != null && selectionCallback.contain(file.path) ?
                            UiStyleHelper.INSTANCE.getCheckboxClickBitmap() : UiStyleHelper.INSTANCE.getCheckboxBitmap());
                }

                fileHolder.iconView.setImageDrawable(ResourceUtils.getDrawable(FileIconHelper.getIconResId(suffix)));

                // The tags give onClick and onLongClick the File behind the tapped view.
                fileHolder.checkBox.setTag(file);
                fileHolder.itemLayout.setTag(file);
                fileHolder.checkBox.setOnClickListener(this);
                fileHolder.itemLayout.setOnClickListener(this);
                fileHolder.itemLayout.setOnLongClickListener(this);
            }
        } else if (holder instanceof FileHeaderViewHolder) {
            String title = getTimeTypeTitle(file.getTimeType());

            FileHeaderViewHolder titleViewHolder = AppUtils.castObject(holder);
            if (titleViewHolder != null) {
                titleViewHolder.titleText.setText(title);
                titleViewHolder.selectText.setVisibility(selectMode ? View.VISIBLE : View.GONE);

                if (selectMode) {
                    // The label reads cancel when every file of this time type is selected, else
                    // select. It is stored under tag_first so that onClick performs the action
                    // matching the shown label.
                    String selected = ResourceUtils.getString(isGroupSelected(file.getTimeType()) ? R.string.cancel : R.string.select);

                    titleViewHolder.selectText.setText(selected);
                    titleViewHolder.selectText.setOnClickListener(this);
                    titleViewHolder.selectText.setTag(file);
                    titleViewHolder.selectText.setTag(R.id.tag_first, selected);
                }
            }
        }
    }

    /**
     * 计算这一组的文件是否全被选中了
     */
    public boolean isGroupSelected(int timeType) {
        // Headers are skipped. A time type with no files returns true. Needs selectionCallback to
        // be set.
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getTimeType() == timeType) {
                if (!files.get(i).isSectionHeader()) {
                    if (!selectionCallback.contain(files.get(i).path))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Time type 0 maps to the last-7-days title and 1 to the week-earlier title. Every other value
     * maps to the month-earlier title.
     */
    private String getTimeTypeTitle(int timeType) {
        String title;
        if (timeType == 0) {
            title = ResourceUtils.getString(R.string.recent_7_days);
        } else if (timeType == 1) {
            title = ResourceUtils.getString(R.string.a_week_earlier);
        } else {
            title = ResourceUtils.getString(R.string.a_month_earlier);
        }
        return title;
    }

    @Override
    public int getItemCount() {
        // The files list is always non-null after construction, so this returns its size, headers
        // included.
        return files == null ? 0 : files.size();
    }

    @Override
    public void onClick(View v) {
        // Without a listener, both selection and preview taps are ignored.
        if (selectionCallback == null)
            return;

        File file = (File) v.getTag();

        int id = v.getId();
        // The checkbox and the whole row both land here. In select mode they toggle the path;
        // otherwise they open the preview.
        if (id == R.id.cbSelected || id == R.id.ll_file_view) {
            String path = file.path;

            if (selectMode) {
                if (selectionCallback.contain(path)) {
                    selectionCallback.onRemoved(path);
                } else {
                    selectionCallback.onSelected(path);
                }

                // Redraws after every toggle whatever the listener returns.
                notifyDataSetChanged();
            } else {
                //跳转到文件预览界面
                UIFileInfo info = MessageHelper.toUIFileInfo(file);
                // The File is converted to UIFileInfo and opened with its session and message ids.
                ActivityNavigator.openChatFile(context, info, file.getSessionId(), file.getMsgId());
            }
        } else if (id == R.id.file_header_selected) {
            // The label saved at bind time picks the action: if it equals the select string, the
            // whole group is added; otherwise every file in it is removed.
            String selected = (String) v.getTag(R.id.tag_first);

            boolean modified = false;

            // Paths of all non-header files sharing the clicked header's time type. The set drops
            // duplicate paths.
            HashSet<String> filePaths = new HashSet<>();
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getTimeType() == file.getTimeType()) {
                    if (!files.get(i).isSectionHeader()) {
                        filePaths.add(files.get(i).path);
                    }
                }
            }

            if (ResourceUtils.getString(R.string.select).equals(selected)) {
                modified = selectionCallback.onSelected(filePaths);
            } else {

                // The results of onRemoved are ignored, and a group deselect always counts as a
                // change.
                for (String p : filePaths)
                    selectionCallback.onRemoved(p);

                modified = true;
            }

            if (modified)
                notifyDataSetChanged();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Requires selectionCallback to be set. A long press that starts select mode is consumed.
        // Otherwise returning false leaves it unconsumed, so the view's click handling still runs
        // on release.
        if (!selectMode) {
            File file = (File) v.getTag();
            selectionCallback.onMultiSelected();
            selectionCallback.onSelected(file.path);
            notifyDataSetChanged();
            return true;
        }

        return false;
    }

    /**
     * Header holder. Only titleText and selectText are used by this adapter.
     */
    class FileHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView selectText;
        RelativeLayout headerLayout;

        public FileHeaderViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.file_header_title);
            selectText = (TextView) itemView.findViewById(R.id.file_header_selected);
            headerLayout = (RelativeLayout) itemView.findViewById(R.id.file_header_rl);
        }
    }

    /**
     * Holder for a file row. selectLayout is looked up but not read in this class.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        LinearLayout selectLayout;
        ImageView checkBox;
        FileCoverView iconView;
        TextView nameText;
        TextView sizeText;
        View divider;

        public FileViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.name_textview);
            iconView = (FileCoverView) itemView.findViewById(R.id.file_icon);
            checkBox = (ImageView) itemView.findViewById(R.id.cbSelected);
            sizeText = (TextView) itemView.findViewById(R.id.bottom_textview);
            selectLayout = (LinearLayout) itemView.findViewById(R.id.file_select_ll);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_file_view);
            divider = itemView.findViewById(R.id.line);
            // Every file row shows its divider line.
            divider.setVisibility(View.VISIBLE);
        }
    }

}
