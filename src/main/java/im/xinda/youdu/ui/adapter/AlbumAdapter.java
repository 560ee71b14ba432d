/*
 * Feeds a RecyclerView from an ImageList whose entries are either images or section headers,
 * inflating a square image cell or a header row for each entry. Selection state lives outside the
 * adapter: a SelectionListener answers contain() and receives onSelected/onRemoved, and the
 * adapter redraws when those calls report a change. Long-pressing an image outside select mode
 * calls onMultiSelected and selects that image, and setSelectMode shows or hides the check icons
 * and the header select/cancel text. removeImages drops entries by path and then prunes headers
 * that no longer have images under them. The adapter is the click listener for every cell and
 * tells cells apart by view id and by the Image kept in the view's tag.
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
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.Image;
import im.xinda.youdu.utils.ImageList;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 相册多选的Adapter
 */
public class AlbumAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Used to inflate rows and to read the screen width when sizing image cells.
     */
    private Context context;
    /**
     * When true, every bound image shows its check icon and every header shows its select/cancel
     * text. It changes only through setSelectMode, which rebinds all rows.
     */
    private boolean selectMode;
    /**
     * Rows map one-to-one onto this list, headers included, so list indices are adapter positions.
     * removeImages changes it through getImages().
     */
    private ImageList images;

    /**
     * May be null, and onClick then ignores every click. isGroupSelected and onLongClick call it
     * directly, so it must be set before select mode is used or a long press can reach the
     * adapter.
     */
    private SelectionListener selectionCallback;

    public AlbumAdapter(Context context, ImageList items) {
        super();
        this.context = context;
        this.images = items;
        selectMode = false;
    }

    /**
     * Indices are read through images.get() but removed through getImages(), so both must index
     * the same list. notifyItemRemoved() gets each index before the removal.
     */
    public void removeImages(Set<String> paths) {
        // Each path removes only its first match, and paths that are not in the list are skipped
        // without error.
        for (String path : paths) {
            for (int i = 0; i < images.size(); i++)
                if (images.get(i).path.equals(path)) {
                    notifyItemRemoved(i);
                    images.getImages().remove(i);
                    break;
                }
        }

        //删除后面的分组抬头
        while (images.size() > 0) {
            // Removing images can leave a header at the end with nothing after it. Trailing
            // headers are peeled off one at a time until the last entry is an image or the list is
            // empty, which covers several emptied groups at the tail.
            if (images.get(images.size() - 1).isSectionHeader()) {
                notifyItemRemoved(images.size() - 1);
                images.getImages().remove(images.size() - 1);
            } else
                break;
        }

        //删除中间的分组抬头
        for (int i = 1; i < images.size(); i++) {
            // Two headers in a row mean the group of the first one is now empty, so the earlier
            // header goes. For example, [H0, H1, img] at i=1 removes H0 to give [H1, img]. The i--
            // then makes the next pass look at the pair that has just shifted into place.
            if (images.get(i).isSectionHeader() && images.get(i - 1).isSectionHeader()) {
                notifyItemRemoved(i - 1);
                images.getImages().remove(i - 1);
                i--;
            }
        }

    }

    /**
     * Linear scan that returns the first entry whose path matches, or null if none does.
     */
    public Image findImage(String path) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).path.equals(path))
                return images.get(i);
        }
        return null;
    }

    public void setSelectionCallback(SelectionListener selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    /**
     * Rebinds every row so check icons and header labels appear or disappear. The selection held
     * by the listener is left as it is.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyItemRangeChanged(0, images.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Headers use view type 1 and images use 0. onCreateViewHolder switches on these same
        // values, and any other value gets a null holder.
        return images.get(position).isSectionHeader() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(context).inflate(R.layout.album_image_item, parent, false);
                return new ImageViewHolder(view);
            }
            case 1: {
                View view = LayoutInflater.from(context).inflate(R.layout.file_header_item, parent, false);
                return new AlbumHeaderViewHolder(view);
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The same entry serves both row kinds: an image row reads its path and type, a header row
        // reads only its time type.
        Image image = images.get(position);

        if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageHolder = AppUtils.castObject(holder);

            // A type of 1 shows the video badge over the thumbnail.
            imageHolder.videoIcon.setVisibility(image.type == 1 ?
                    View.VISIBLE : View.GONE);
            imageHolder.selectIcon.setVisibility(selectMode ? View.VISIBLE : View.GONE);

            ImageLoader.getInstance()
                    .loadImageUncached(imageHolder.imageView, image.path, ImageLoader.Flag.ALBUM);
            // A selected image gets a half-transparent white wash (alpha 125 of 255) and the
            // checked icon. The else branch clears the filter, because a recycled holder would
            // otherwise keep the wash from its previous item.
            if (selectMode && selectionCallback != null && selectionCallback.contain(image.path)) {
                imageHolder.imageView.setColorFilter(Color.argb(125, 255, 255, 255));
                imageHolder.selectIcon.setImageResource(R.drawable.checkbox_click);
            } else {
                imageHolder.imageView.setColorFilter(null);
                imageHolder.selectIcon.setImageResource(R.drawable.checkbox_gallary);
            }

            // The tags carry the Image to onClick and onLongClick, which have only the clicked
            // view to go on.
            imageHolder.selectIcon.setTag(images.get(position));
            imageHolder.imageView.setTag(images.get(position));
            imageHolder.imageView.setOnClickListener(this);
            imageHolder.imageView.setOnLongClickListener(this);
        } else if (holder instanceof AlbumHeaderViewHolder) {
            String title = getTimeTypeTitle(image.getTimeType());

            AlbumHeaderViewHolder titleViewHolder = AppUtils.castObject(holder);
            titleViewHolder.titleText.setText(title);
            titleViewHolder.selectText.setVisibility(selectMode ? View.VISIBLE : View.GONE);

            // Outside select mode the header's label stays hidden, so its text, listener and tags
            // are not refreshed.
            if (!selectMode) return;

            // The label reads cancel when every image of this time type is already selected, and
            // select otherwise. The same string is stored under tag_first so that onClick acts on
            // the label the user actually saw.
            String selected = ResourceUtils.getString(isGroupSelected(image.getTimeType()) ?
                    R.string.cancel : R.string.select);
            titleViewHolder.selectText.setText(selected);
            titleViewHolder.selectText.setOnClickListener(this);
            titleViewHolder.selectText.setTag(images.get(position));
            titleViewHolder.selectText.setTag(R.id.tag_first, selected);
        }
    }

    /**
     * 计算这一组的图片是否全被选中了
     */
    public boolean isGroupSelected(int timeType) {
        // Header entries are skipped. A time type with no images returns true, because no image
        // can fail the check. Needs selectionCallback to be set.
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getTimeType() == timeType) {
                if (!images.get(i).isSectionHeader()) {
                    if (!selectionCallback.contain(images.get(i).path))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Time type 0 maps to the last-7-days title and 1 to the week-earlier title. Any other value,
     * including unexpected ones, falls through to the month-earlier title.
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
        return images.size();
    }

    @Override
    public void onClick(View v) {
        // Without a listener there is nowhere to record a selection, so all clicks are dropped.
        if (selectionCallback == null)
            return;

        Image image = (Image) v.getTag();

        int id = v.getId();
        // Tapping the thumbnail or its check icon toggles that path, but only in select mode.
        // Outside select mode a tap does nothing here.
        if (id == R.id.album_gridview_item_img || id == R.id.album_gridview_item_selected) {
            String path = image.path;

            if (selectMode) {
                boolean modified = false;
                if (selectionCallback.contain(path)) {
                    modified = selectionCallback.onRemoved(path);
                } else {
                    modified = selectionCallback.onSelected(path);
                }
                // The whole grid is redrawn only when the listener returns true for the add or
                // remove. A refused change leaves the rows as they are.
                if (modified)
                    notifyDataSetChanged();
            }
        } else if (id == R.id.file_header_selected) {
            // The label saved at bind time decides the action: if it equals the select string, the
            // whole group is added; otherwise every path in the group is removed.
            String selected = (String) v.getTag(R.id.tag_first);

            boolean modified = false;

            // Gathers the paths of all non-header entries that share the clicked header's time
            // type. Using a set drops duplicate paths.
            HashSet<String> imagePaths = new HashSet<>();
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getTimeType() == image.getTimeType()) {
                    if (!images.get(i).isSectionHeader()) {
                        imagePaths.add(images.get(i).path);
                    }
                }
            }

            if (ResourceUtils.getString(R.string.select).equals(selected)) {
                modified = selectionCallback.onSelected(imagePaths);
            } else {

                // The return values of onRemoved are ignored, and a deselect of the group always
                // counts as a change.
                for (String p : imagePaths)
                    selectionCallback.onRemoved(p);

                modified = true;
            }

            if (modified)
                notifyDataSetChanged();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Outside select mode a long press hands over to the listener to start multi-select,
        // selects the pressed image and redraws. In select mode it does nothing. It returns false
        // in both cases, leaving the event unconsumed.
        if (!selectMode) {
            Image image = (Image) v.getTag();

            selectionCallback.onMultiSelected();
            selectionCallback.onSelected(image.path);
            notifyDataSetChanged();
        }

        return false;
    }

    /**
     * Holder for one thumbnail cell. Its constructor forces the cell's root layout into a square.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        AsyImageView imageView;
        ImageView videoIcon;
        ImageView selectIcon;

        public ImageViewHolder(View itemView) {
            super(itemView);

            View itemLayout = itemView.findViewById(R.id.album_gridview_item_rl);
            imageView = (AsyImageView) itemView.findViewById(R.id.album_gridview_item_img);
            videoIcon = (ImageView) itemView.findViewById(R.id.album_video_icon);
            selectIcon = (ImageView) itemView.findViewById(R.id.album_gridview_item_selected);

            // The side is a quarter of the screen width using integer division; for example, a
            // 1080 px wide screen gives 270×270 cells.
            int width = AppUtils.getScreenWidth(context) / 4;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,
                    width);
            itemLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Header holder that reuses the file list's header layout. headerLayout is looked up but not
     * read in this class.
     */
    class AlbumHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView selectText;
        RelativeLayout headerLayout;

        public AlbumHeaderViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.file_header_title);
            selectText = (TextView) itemView.findViewById(R.id.file_header_selected);
            headerLayout = (RelativeLayout) itemView.findViewById(R.id.file_header_rl);
        }
    }
}
