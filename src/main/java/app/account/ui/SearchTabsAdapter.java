/*
 * Provides the three search tabs, each with a localized title and a PeopleGridFragment created up
 * front. getItem returns the stored fragment for a position and sets its pageType to that
 * position. PeopleGridFragment then maps that value to a search type.
 */
package app.account.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.support.StringUtils;

import com.erra.dating.app.R;

import java.util.ArrayList;

public class SearchTabsAdapter extends FragmentStatePagerAdapter {

    public String tabTitles[];
    public PeopleGridFragment pages[];

    public SearchTabsAdapter(FragmentManager fm) {
        super(fm);
        new ArrayList<>();
        new ArrayList<>();
        String key;
        key = StringUtils.getString(R.string.search_tab_all);
        String key1 = StringUtils.getString(R.string.search_tab_near);
        String key2 = StringUtils.getString(R.string.search_tab_new);

        // Titles and fragments are matched by index, so both arrays must stay the same length.
        tabTitles = new String[]{key, key1, key2};
        pages = new PeopleGridFragment[]{
            new PeopleGridFragment(), new PeopleGridFragment(), new PeopleGridFragment()
        };
    }

    // return the number of pages
    @Override
    public int getCount() { return pages.length; }

    // return the tab titles
    @Override
    public CharSequence getPageTitle(int position) {
        // An index outside the three tabs throws ArrayIndexOutOfBoundsException.
        return tabTitles[position];
    }

    // pageType: All-Near-New
    @Override
    public Fragment getItem(int pageType) {
        PeopleGridFragment fragment;

        // Returns the fragment created in the constructor rather than a new one, so its cached
        // view and loader carry over.
        fragment = pages[pageType];
        // The tab index is set every time the fragment is requested, so it always matches the
        // position.
        fragment.pageType = pageType;

        return fragment;
    }
}
