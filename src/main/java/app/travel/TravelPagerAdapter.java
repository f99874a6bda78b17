/*
 * Pager adapter with two fixed travel tabs, whose titles come from string resources and whose
 * fragments are created once and kept in the fragments array. getItem gives each fragment its
 * index as travelType, so tab 0 is type 0 and tab 1 is type 1. The tabs controller reads the same
 * array to reload a selected page.
 */
package app.travel;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.erra.dating.app.R;

import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TravelPagerAdapter extends FragmentStatePagerAdapter {
    private List<String> pageTitles = new ArrayList<String>();
    private List<String> iconTitles = new ArrayList<String>();

    public String[] titles = { StringUtils.getString(R.string.travel_tab_seekers), StringUtils.getString(R.string.travel_tab_offers) };

    public TravelFragment[] fragments = { new TravelFragment(), new TravelFragment() };

    public TravelPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return titles[i];
    }

    @Override
    public Fragment getItem(int i) {
        TravelFragment currentFragment = fragments[i];
        currentFragment.travelType = i;

        return currentFragment;
    }
}
