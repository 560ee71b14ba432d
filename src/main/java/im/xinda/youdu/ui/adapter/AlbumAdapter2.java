/*
 * Shows a grid of chat photos split into groups, where the first entry of each group in the list
 * is drawn as a header row instead of a thumbnail. Each entry's getPosition() value is its group
 * index, and it picks both the row type and the header title. Selection is kept outside the
 * adapter: the SelectionListener answers whether a local path is selected and is told of every add
 * or remove. Thumbnail taps, long presses and header buttons all come back here through view tags
 * that hold the ChatImageInfo.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.HashSet;
import java.util.List;

public class AlbumAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,
        View.OnLongClickListener {


    private Context context;
    private List<ChatImageInfo> images;
    /**
     * When true, rows show select boxes and header select buttons, and a thumbnail tap toggles
     * selection instead of opening the preview.
     */
    private boolean selectMode;
    private SelectionListener selectionListener;

    public AlbumAdapter2(Context context, List<ChatImageInfo> images) {
        this.context = context;
        this.images = images;
        selectMode = false;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // Returns 1 (header) for the first entry and wherever the group index differs from the
        // entry before it, otherwise 0 (image). For group indexes [0,0,0,1,1] the types are
        // [1,0,0,1,0].
        if (position == 0) {
            return 1;
        }
        if (images.get(position).getPosition() != images.get(position - 1).getPosition()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(context).inflate(R.layout.album_image_item, viewGroup, false);
                return new ImageViewHolder(view);
            }
            case 1:
                View view = LayoutInflater.from(context).inflate(R.layout.file_header_item, viewGroup, false);
                return new HeaderViewHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder s, int i) {
        ChatImageInfo info = images.get(i);
        if (s instanceof ImageViewHolder) {
            ImageViewHolder holder = (ImageViewHolder) AppUtils.castObject(s);
            holder.videoIcon.setVisibility(View.GONE);
            holder.selectBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            ImageLoader.getInstance().loadImageUncached(holder.thumbnail, info.getImageInfo().getLocalPath(), ImageLoader.Flag.ALBUM);
            // A selected image gets a half-transparent white tint (alpha 125 of 255) and a checked
            // box. Both branches set the tint and the box, so a recycled holder never keeps the
            // previous entry's look.
            if (selectMode && selectionListener != null && selectionListener.contain(info.getImageInfo().getLocalPath())) {
                holder.thumbnail.setColorFilter(Color.argb(125, 255, 255, 255));
                holder.selectBox.setImageResource(R.drawable.checkbox_click);
            } else {
                holder.thumbnail.setColorFilter(null);
                holder.selectBox.setImageResource(R.drawable.checkbox_gallary);
            }
            // The tags carry the entry to onClick and onLongClick, which read it back with
            // getTag().
            holder.selectBox.setTag(info);
            holder.thumbnail.setTag(info);
            holder.thumbnail.setOnClickListener(this);
            holder.thumbnail.setOnLongClickListener(this);
        } else if (s instanceof HeaderViewHolder) {
            String title = getGroupTitle(info.getPosition());
            HeaderViewHolder holder = (HeaderViewHolder)AppUtils.castObject(s);
            holder.title.setText(title);
            holder.selectAction.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            if (selectMode) {
                // The button reads cancel when every selectable image in the group is already
                // selected, otherwise select.
                String selectText = ResourceUtils.getString( isGroupAllSelected(info.getPosition()) ? R.string.cancel : R.string.select);
                holder.selectAction.setText(selectText);
                holder.selectAction.setOnClickListener(this);
                holder.selectAction.setTag(info);
                // The shown text is also stored under tag_first, so onClick can compare it with
                // the select string to decide whether to select or clear the group.
                holder.selectAction.setTag(R.id.tag_first, selectText);
            }
        }
    }

    /**
     * Returns true when every entry of the given group with a nonzero getSendTime() has its local
     * path selected. Entries whose getSendTime() is 0 are skipped, so a group with none left
     * returns true. It scans the whole list, and selectionListener must already be set.
     */
    public boolean isGroupAllSelected(int position) {

        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getPosition() == position && images.get(i).getSendTime() != 0) {
                if (!selectionListener.contain(images.get(i).getImageInfo().getLocalPath())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Group 0 is titled as the last seven days, group 1 as a week earlier, and any other index as
     * a month earlier.
     */
    private String getGroupTitle(int position) {
        if (position == 0) {
            return ResourceUtils.getString(R.string.recent_7_days);
        }
        if (position == 1) {
            return ResourceUtils.getString(R.string.a_week_earlier);
        }
        return ResourceUtils.getString(R.string.a_month_earlier);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        AsyImageView thumbnail;
        ImageView videoIcon;
        ImageView selectBox;

        public ImageViewHolder(View itemView) {
            super(itemView);
            View relativeLayout = itemView.findViewById(R.id.album_gridview_item_rl);
            thumbnail = itemView.findViewById(R.id.album_gridview_item_img);
            videoIcon = itemView.findViewById(R.id.album_video_icon);
            selectBox = itemView.findViewById(R.id.album_gridview_item_selected);
            // Each cell is a square a quarter of the screen wide, e.g. 270 by 270 px on a 1080 px
            // wide screen.
            int size = AppUtils.getScreenWidth(context) / 4;
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView selectAction;
        RelativeLayout container;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.file_header_title);
            selectAction = itemView.findViewById(R.id.file_header_selected);
            container = itemView.findViewById(R.id.file_header_rl);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener there is nowhere to keep the selection, so every click is ignored.
        if (selectionListener == null) {
            return;
        }
        ChatImageInfo info = (ChatImageInfo)v.getTag();
        switch (v.getId()) {
            case R.id.album_gridview_item_img:
            case R.id.album_gridview_item_selected:
                String url = info.getImageInfo().getLocalPath();
                // In select mode a tap toggles the image, and the list is redrawn only when the
                // listener returns true for the add or remove. Outside select mode the context
                // must be a ChatPhotoPreviewActivity, which receives the entry's getSendTime()
                // value.
                if (selectMode) {
                    boolean selected;
                    if (selectionListener.contain(url)) {
                        selected = selectionListener.onRemoved(url);
                    } else {
                        selected = selectionListener.onSelected(url);
                    }
                    if (selected) {
                        notifyDataSetChanged();
                    }
                } else {
                    ((ChatPhotoPreviewActivity) context).onItemClick(info.getSendTime());
                }

                break;
            case R.id.file_header_selected:
                boolean selected = false;
                String selectText = (String)v.getTag(R.id.tag_first);
                // The local paths of the header's group are gathered into a set, skipping entries
                // whose getSendTime() is 0, so a path that repeats within the group is passed only
                // once.
                HashSet<String> ids = new HashSet<>();

                for (int i = 0; i < images.size(); i++) {
                    if (images.get(i).getPosition() == info.getPosition() &&
                            images.get(i).getSendTime() != 0) {
                        ids.add(images.get(i).getImageInfo().getLocalPath());
                    }
                }


                // Select hands the whole set to the listener at once and redraws only if it
                // returns true. Cancel removes each path one by one and always redraws.
                if (ResourceUtils.getString( R.string.select).equals(selectText)) {
                    selected = selectionListener.onSelected(ids);
                } else {
                    selected = true;
                    for (String id : ids) {
                        selectionListener.onRemoved(id);
                    }
                }
                if (selected) {
                    notifyDataSetChanged();
                }
                break;
        }


    }

    @Override
    public boolean onLongClick(View v) {
        // Outside select mode, a long press asks the listener to start multi-select, selects the
        // pressed image and redraws. selectionListener must be set by then. Returning false
        // reports the long press as not consumed.
        if (!selectMode) {
            ChatImageInfo info = (ChatImageInfo)v.getTag();
            selectionListener.onMultiSelected();
            selectionListener.onSelected(info.getImageInfo().getLocalPath());
            notifyDataSetChanged();
        }
        return false;
    }
}
