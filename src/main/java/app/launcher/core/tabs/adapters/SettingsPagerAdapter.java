/*
 * Feeds a view pager its pages from two parallel lists. addFragment appends a page and its title
 * together, and getItem, getCount and getPageTitle read them back by position. Pages must be added
 * before the pager asks for them.
 */
package app.launcher.core.tabs.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the settings screen, in the order they are added, each with its tab title.
 */
public final class SettingsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Index i here and index i in titles belong to the same page. Only addFragment keeps the two
     * lists the same length.
     */
    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();

    public SettingsPagerAdapter(FragmentManager fragmentManager, int behavior) {
        super(fragmentManager, behavior);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
