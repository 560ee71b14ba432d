/*
 * Builds every page of the emoticon pager up front: five fixed pages of built-in expressions, then
 * pages of custom stickers, eight to a page. Each page is a GridView kept in a list for the
 * adapter's lifetime, and the pager attaches and detaches those same views as the user swipes.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.FileRef;
import im.xinda.youdu.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpressPagerAdapter extends PagerAdapter {
    private List<GridView> pages;
    private Context context;

    public ExpressPagerAdapter(Context context, List<FileRef> stickers) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        pages = new ArrayList<>();
        // Pager positions 0 to 4 are the built-in sets, each ExpressAdapter receiving its page
        // index.
        for(int i = 0; i < 5; i++) {
            GridView gridView = (GridView)inflater.inflate(R.layout.express_gridview, null);
            gridView.setAdapter(new ExpressAdapter(context, i));
            pages.add(gridView);
        }

        if (stickers != null) {
            // Sticker pages follow from pager position 5; each adapter gets its index among
            // sticker pages plus the whole list, so pager position 6 holds StickerAdapter page 1.
            for(int i = 0; i < AppUtils.ceilDiv(stickers.size(), 8); i++) {
                GridView gridView = (GridView)inflater.inflate(R.layout.express_custom_gridview, null);
                gridView.setAdapter(new StickerAdapter(context, i, stickers));
                pages.add(gridView);
            }
        }
    }

    /**
     * Only sticker pages are refreshed; positions below 5 hold ExpressAdapters and positions past
     * the end are ignored, so the cast below only meets StickerAdapters.
     */
    public void refreshCustomPage(int page) {
        if (page < 5 || page >= pages.size())
            return;

        GridView gridView = pages.get(page);
        StickerAdapter adapter = (StickerAdapter) gridView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The page list is built once in the constructor, so the count never changes for this
        // adapter.
        return pages.size();
    }

    /**
     * The view is only detached; it stays in the list and instantiateItem adds the same view
     * again.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView(pages.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager)container).addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so comparing by identity is
        // enough.
        return view == object;
    }
}
