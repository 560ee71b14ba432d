/*
 * Shows a fixed list of prebuilt views in a ViewPager. Each view is added to the pager when its
 * page is created and removed when the page is destroyed. The view itself is returned as the page
 * key, which is why isViewFromObject compares by identity.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * 用于ViewPager显示View列表的Adapter
 */
public class ViewListPagerAdapter extends PagerAdapter {

    private List<View> views;
    private Context context;

    public ViewListPagerAdapter(Context context,List<View> views) {
        this.context = context;
        this.views = views;
    }

    /**
     * Returns the stored view at the position, whether or not the pager currently holds it.
     */
    public View getView(int position) {
        return views.get(position);
    }

    @Override
    public int getCount() {
        if (views == null) {
            return 0;
        }
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * These overloads take a plain View container and cast it, so the container must be a
     * ViewPager.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position));
        // The view itself serves as the page key that isViewFromObject compares against.
        return views.get(position);
    }
}
