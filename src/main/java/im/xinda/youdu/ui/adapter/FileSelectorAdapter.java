/*
 * ListView adapter for picking files, where the chosen set is held by static methods on
 * SDCardActivity. A native file is tracked by its path and any other file by its File object, and
 * isSelected applies the same split. The check button adds or removes the file and then passes its
 * path to the optional listener. Tapping the row opens a preview: the file preview for regular
 * files, and a single-photo view otherwise. Rows whose isFile is set get an icon chosen by suffix,
 * and the others get a thumbnail loaded from their path.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.activities.SDCardActivity;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.List;

public class FileSelectorAdapter extends BaseAdapter {

    private Context context;
    private List<File> files;


    /**
     * Optional. It is told the path after each check toggle.
     */
    private OnItemSelectedListener listener;

    public FileSelectorAdapter(Context context, List<File> files) {
        this.context = context;
        this.files = files;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (files == null) {
            return 0;
        }
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // Standard ListView recycling: a new row stores its ViewHolder in the view tag, and a
        // reused row reads it back.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.file_selector_item,null);
            viewHolder.checkButton = (ImageButton) convertView.findViewById(R.id.file_selected);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name_textview);
            viewHolder.iconView = (AsyImageView) convertView.findViewById(R.id.file_icon);
            viewHolder.sizeText = (TextView) convertView.findViewById(R.id.size_textview);
            viewHolder.selectLayout = (LinearLayout) convertView.findViewById(R.id.file_select_ll);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Fresh lambdas are attached on every bind so a recycled row always acts on its current
        // file, which the final local captures.
        final File file = files.get(position);
        if(isSelected(file)) {
            viewHolder.checkButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.checkbox_click));
        }else {
            viewHolder.checkButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.checkbox));
        }
        // Nothing here redraws the row after a toggle. Only the listener, if set, is told about
        // the change.
        viewHolder.checkButton.setOnClickListener(v -> {
            if (isSelected(file)) {
                if (file.nativeFile) {
                    SDCardActivity.remove(file.path);
                } else {
                    SDCardActivity.remove(file);
                }
            } else {
                if (file.nativeFile) {
                    SDCardActivity.addFile(file.path);
                } else {
                    SDCardActivity.addFile(file);
                }
            }
            if (listener != null) {
                listener.onItemSelected(file.path);
            }
        });

        // The size text is always hidden in this list.
        viewHolder.sizeText.setVisibility(View.GONE);

        viewHolder.nameText.setText(file.getName());

        if (file.isFile) {
            viewHolder.iconView.setImageDrawable(ResourceUtils.getDrawable(FileIconHelper.getIconResId(file.getSuffix())));
        } else {
            ImageLoader.getInstance().loadImageUncached(viewHolder.iconView, file.path, ImageLoader.Flag.ALBUM);
        }

        viewHolder.selectLayout.setOnClickListener(v -> {
            // Regular files go to the chat-file preview with their session and message ids.
            // Everything else is opened as a single photo by path.
            if(file.isFile) {
                //跳转到文件预览界面
                UIFileInfo info = MessageHelper.toUIFileInfo(file);
                ActivityNavigator.openChatFile(context, info, file.getSessionId(), file.getMsgId());
            }else {
                ActivityNavigator.openSinglePhotoForResult(context, file.path,"",0);

            }
        });

        return convertView;
    }

    class ViewHolder {
        LinearLayout selectLayout;
        ImageButton checkButton;
        AsyImageView iconView;
        TextView nameText;
        TextView sizeText;
    }

    /**
     * Uses the same path-or-object split as the add and remove calls, so selection is checked by
     * the key that was stored.
     */
    public boolean isSelected(File file) {
        return (file.nativeFile && SDCardActivity.contain(file.path))
                || (!file.nativeFile && SDCardActivity.contain(file));
    }
}
