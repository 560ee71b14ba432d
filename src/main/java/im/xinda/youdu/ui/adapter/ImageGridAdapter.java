/*
 * Feeds an ImageList to a grid, one ImageOneItem cell per image, flagging videos and GIFs by file
 * extension and loading each thumbnail through ImageLoader without caching.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.ImageOneItem;
import im.xinda.youdu.utils.Image;
import im.xinda.youdu.utils.ImageList;

public class ImageGridAdapter extends BaseAdapter {
    private Context context;
    private boolean browserMode;
    private ImageList images;

    public ImageGridAdapter(Context c, ImageList i, boolean browserMode) {
        this.browserMode = browserMode;
        context = c;
        images = i;
    }

    /**
     * Only the reference is swapped, so the grid redraws only once notifyDataSetChanged is called.
     */
    public void setImages(ImageList i) {
        images = i;
    }

    public Image getImage(int position) {
        return null;
    }

    public int getCount() {
        // A null list shows an empty grid rather than failing.
        return images == null ? 0 : images.size();
    }

    public Object getItem(int position) {
        return getImage(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageOneItem imageOneItem = (ImageOneItem) convertView;
        if (imageOneItem == null) {
            imageOneItem = new ImageOneItem(context, browserMode);
            imageOneItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        boolean isdp = false;
        boolean isvp = false;
        // The suffix checks are case-sensitive, so only lower-case ".mp4" and ".gif" are matched.
        if (images.get(position).path.endsWith(".mp4")) {
            isvp = true;
        }
        if (images.get(position).path.endsWith(".gif")) {
            isdp = true;
        }
        imageOneItem.setIsBrowserMode(browserMode);
        // The first flag marks any non-still item and the second marks video: "a.mp4" gives (true,
        // true), "a.gif" gives (true, false) and "a.jpg" gives (false, false).
        imageOneItem.setVideoState(isvp | isdp, isvp);
        ImageLoader.getInstance().loadImageUncached(imageOneItem, images.get(position).path, ImageLoader.Flag.ALBUM);
        return imageOneItem;
    }
}
