/*
 * Resolves a list of drawable resource ids into Drawables once, at construction, and shows each
 * one in a grid as a MoreView cell whose tag is the matching string. The item count follows the
 * drawables list, so the tags list must be at least as long, or getView fails when it reads the
 * tag.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.xinda.youdu.ui.widget.MoreView;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class IconGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Resolved once in the constructor, so each getView reuses the same Drawable instead of
     * loading the resource again.
     */
    private List<Drawable> drawables;
    private List<String> tags;
    private int style;

    public IconGridAdapter(Context context, int style, List<Integer> drawables, List<String> tags) {
        this.context = context;
        this.style = style;
        this.drawables = new ArrayList<Drawable>();
        for (int i = 0; i < drawables.size(); i++) {
            this.drawables.add(ResourceUtils.getDrawable(drawables.get(i)));
        }
        this.tags = tags;
    }

    @Override
    public int getCount() {
        return drawables.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MoreView iconView;
        if (convertView == null) {
            // Position and style reach the MoreView constructor only when a cell is first built; a
            // recycled cell gets no new position, only the image and tag set below.
            iconView = new MoreView(context,style,position);
            // MATCH_PARENT in both directions makes each cell fill the slot the grid gives it.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            iconView.setLayoutParams(params);
        } else {
            iconView = (MoreView) convertView;
        }

        iconView.setImageDrawable(drawables.get(position));
        iconView.setTag(tags.get(position));

        return iconView;
    }
}
