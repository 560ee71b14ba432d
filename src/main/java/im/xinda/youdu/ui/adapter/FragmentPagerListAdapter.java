/*
 * Serves a fixed list of fragments to a ViewPager and can look up the fragment instance the pager
 * has already attached for a position.
 */
package im.xinda.youdu.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a fixed list of fragments.
 */
public class FragmentPagerListAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private List<Fragment> fragments = new ArrayList<>();

    public FragmentPagerListAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
    }

    private static String makeSwitcherTag(int view, long id) {
        return "android:switcher:" + view + ":" + id;
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives its fragments, which by default uses the
     * position as item id; for example, pager id 7 and position 2 give "android:switcher:7:2". If
     * no fragment has that tag yet, the list entry is returned instead.
     */
    public Fragment findFragment(ViewPager viewPager, int position) {
        Fragment fragment = fragmentManager.findFragmentByTag(makeSwitcherTag(viewPager.getId(), position));
        return fragment == null ? getItem(position) : fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
