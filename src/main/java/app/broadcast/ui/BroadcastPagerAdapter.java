/*
 * Pager adapter for four broadcast tabs, with titles from string resources and four
 * BroadcastTabFragment instances created once in the constructor. getItem sets the fragment's
 * broadcastMode to its position, so tab 0 gets mode 0 and tab 3 gets mode 3. The page count comes
 * from the fragment array, and titles are read at the same position.
 */
package app.broadcast.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.erra.dating.app.R;

import java.util.ArrayList;

import app.support.StringUtils;

public class BroadcastPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Kept in the same order as fragments; a position past 3 throws from either array.
     */
    public String[] titles;
    public BroadcastTabFragment[] fragments;

    public BroadcastPagerAdapter(FragmentManager fm) {
        super(fm);
        // allocations whose results are never stored
        new ArrayList<>();
        new ArrayList<>();
        titles = new String[]{
                StringUtils.getString(R.string.broadcast_tabs_all),
                StringUtils.getString(R.string.broadcast_tabs_girls),
                StringUtils.getString(R.string.broadcast_tabs_guys),
                StringUtils.getString(R.string.broadcast_tabs_groups)};
        fragments = new BroadcastTabFragment[]{
                new BroadcastTabFragment(),
                new BroadcastTabFragment(),
                new BroadcastTabFragment(),
                new BroadcastTabFragment()};
    }

    @Override
    public Fragment getItem(int position) {
        // Mode is reassigned on every getItem call, before the pager uses the fragment.
        fragments[position].broadcastMode = position;

        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
