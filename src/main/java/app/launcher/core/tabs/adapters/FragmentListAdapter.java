/*
 * Pager adapter that serves fragments from a list swapped in through setFragments; with no list
 * set it reports zero pages.
 */
package app.launcher.core.tabs.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public final class FragmentListAdapter extends FragmentPagerAdapter {
    public List<? extends Fragment> fragments;

    public FragmentListAdapter(FragmentManager fragmentManager, int behavior) {
        super(fragmentManager, behavior);
    }

    public final void setFragments(List<? extends Fragment> list) {
        this.fragments = list;
        // Makes the attached pager query the count and items again for the new list.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        List<? extends Fragment> list = this.fragments;
        if (list != null) {
            return list.get(position);
        }
        // Reached only when no list is set; getCount is 0 then, so a pager should not ask for
        // items.
        throw new NullPointerException();
    }

    @Override
    public int getCount() {
        List<? extends Fragment> list = this.fragments;
        return list != null ? list.size() : 0;
    }
}
