/*
 * Supplies the five message tabs to a view pager, with titles and fragments held in parallel
 * arrays indexed by position. The fragments are created once in the constructor and getItem
 * returns the same instance each time, stamping its position into tabIndex so the fragment picks
 * its layout and controller mode. Position 0 to 4 map to the all, online, chat, interests and
 * blocked title strings in that order.
 */
package app.chat.photo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.erra.dating.app.R;

import app.support.StringUtils;

import java.util.ArrayList;

public class MessageTabsAdapter extends FragmentStatePagerAdapter {
    public MessageTabFragment[] fragments;
    public String[] titles;

    public MessageTabsAdapter(FragmentManager fm) {
        super(fm);
        new ArrayList<>();
        new ArrayList<>();
        titles = new String[]{StringUtils.getString(R.string.message_tab_all), StringUtils.getString(R.string.message_tab_online), StringUtils.getString(R.string.message_tab_chat), StringUtils.getString(R.string.message_tab_interests), StringUtils.getString(R.string.message_tab_blocked)};
        this.fragments = new MessageTabFragment[]{
                new MessageTabFragment(),
                new MessageTabFragment(),
                new MessageTabFragment(),
                new MessageTabFragment(),
                new MessageTabFragment()
        };
    }


    @Override
    public int getCount() {
        // The count follows the fragments array, so titles must have at least as many entries or
        // getPageTitle fails.
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        MessageTabFragment fragment = fragments[position];
        // tabIndex must be set here, before the fragment creates its view, because onCreateView
        // and loadData read it.
        fragment.tabIndex = position;
        return fragment;
    }

}
