/*
 * Pager adapter backed by two parallel lists, so page i shows fragments[i] under titles[i]; the
 * page count is the number of fragments.
 */
package app.account.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);

	}

	public final List<Fragment> fragments = new ArrayList<Fragment>();

	public final List<String> titles = new ArrayList<String>();

	/**
	 * Adding to both lists together keeps each title at the same index as its fragment.
	 */
	public void addFragment(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int pos) {
		return fragments.get(pos);
	}

	@Override
	public CharSequence getPageTitle(int pos) {
		return titles.get(pos);
	}
}
