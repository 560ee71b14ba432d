/*
 * Turns a map of album name to ImageList into an ordered list of rows for an album picker. The
 * constructor copies each album's cover path, name and size into AlbumItem entries. It puts the
 * combined album first when that album has images, then every other album in the map's iteration
 * order. getView binds an entry to a recycled row and ticks the row whose name matches
 * AlbumActivity.nowName, while getItem and getAlbumPath hand back the cover path for a position.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.activities.AlbumActivity;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.ImageList;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlbumListAdapter extends BaseAdapter {
    private Context context;
    private List<AlbumItem> albums;

    public AlbumListAdapter(Context context, Map<String, ImageList> albums) {
        this.context = context;
        this.albums = new ArrayList<>();

        // The combined album is looked up under the pictures_and_videos name first and then under
        // all_pictures, and the map is expected to hold one of them; allPicName keeps whichever
        // name was used so the loop below can leave that album out.
        String allPicName = ResourceUtils.getString(R.string.pictures_and_videos);
        ImageList allPic = albums.get(allPicName);

        if (allPic == null) {
            allPicName = ResourceUtils.getString(R.string.all_pictures);
            allPic = albums.get(allPicName);
        }

        // An empty combined album gets no row, and position 0 is then the first other album.
        if (allPic.size() > 0) {
            this.albums.add(new AlbumItem(allPic.getCover().path, allPic.getName(), allPic.size()));
        }

        Iterator<Map.Entry<String, ImageList>> all = albums.entrySet().iterator();
        while (all.hasNext()) {
            Map.Entry<String, ImageList> oneAlbum = all.next();
            String name = oneAlbum.getKey();
            // Skipping the combined album's key keeps it from being listed twice.
            if (!allPicName.equals(name)) {
                ImageList one = oneAlbum.getValue();
                this.albums.add(new AlbumItem(one.getCover().path, one.getName(), one.size()));
            }
        }
    }

    public String getAlbumName(int i) {
        return albums.get(i).name;
    }

    public int getCount() {
        return albums.size();
    }

    public String getAlbumPath(int i) {
        return albums.get(i).path;
    }

    /**
     * Compares cover paths, not album names, and stops at the first match.
     */
    public boolean containsAlbumPath(String path) {
        for (int i = 0; i < albums.size(); ++i) {
            if (albums.get(i).path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public Object getItem(int position) {
        return getAlbumPath(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder = null;
        if (convertView == null) {
            holder = new AlbumViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.album_listview_item, parent, false);
            holder.image = (AsyImageView) convertView.findViewById(R.id.album_listview_item_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.album_listview_item_name);
            holder.selectedView = (ImageView) convertView.findViewById(R.id.album_listview_item_selected);
            holder.countView = (TextView) convertView.findViewById(R.id.album_listview_item_num);
            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }

        AlbumItem item = albums.get(position);
        holder.nameView.setText(item.name);
        holder.countView.setText(ResourceUtils.getString(R.string.fs_pieces, "" + item.count));
        // Matching is by name, so every row whose name equals AlbumActivity.nowName shows the
        // tick.
        holder.selectedView.setVisibility(item.name.equals(AlbumActivity.nowName) ? View.VISIBLE : View.GONE);
        ImageLoader.getInstance().loadImageUncached(holder.image, item.path, ImageLoader.Flag.ALBUM);

        return convertView;
    }

    private class AlbumViewHolder {
        AsyImageView image;
        TextView nameView;
        TextView countView;
        ImageView selectedView;
    }

    /**
     * path is the album's cover image path, taken once when the adapter is built, so later changes
     * to an ImageList do not show here.
     */
    class AlbumItem {
        String path;
        String name;
        int count;

        AlbumItem(String path_, String name_, int count_) {
            path = path_;
            name = name_;
            count = count_;
        }
    }
}
