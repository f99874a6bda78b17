/*
 * Builds the main search screen. It takes the pager view from the current activity and gives it a
 * tab adapter, then shows it as dynamic content under the search title. Finally it binds the
 * activity's tab strip to the pager in fixed mode, with the first tab selected and the strip made
 * visible. The reset flag goes into shared app state before anything else, and any failure is
 * passed to the crash reporter instead of being thrown.
 */
package app.account.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;
import com.google.android.material.tabs.TabLayout;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.CustomTabLayout;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.support.CrashReporter;

public class MainPagerInitializer {

	public static MainPagerInitializer instance = new MainPagerInitializer();

	public void setupMainPager(final MainActivity activity, boolean reset) {
		try {
			AppState.instance.mainPagerReset = reset;
			ViewPager mainViewPager = (ViewPager) ActivityStack.instance.getCurrentActivity().getViewFromLayout(R.layout.main_view_pager, R.id.main_view_pager);
			final SearchTabsAdapter adapter = new SearchTabsAdapter(activity.getSupportFragmentManager());

			mainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Records the selected index as that page's type; this relies on adapter.pages
					// having an entry for every position the pager can select.
					adapter.pages[position].pageType = position;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			activity.showDynamicContent(mainViewPager, R.string.left_menu_search);
			mainViewPager.setAdapter(adapter);

			// init the tabs
			CustomTabLayout mainTabLayout = activity.getPageTabs();
			mainTabLayout.setTabMode(TabLayout.MODE_FIXED);
			// Must come after setAdapter: the tabs are created from the adapter's pages, and
			// without them getTabAt(0) below would return null.
			mainTabLayout.setupWithViewPager(mainViewPager);
			mainTabLayout.getTabAt(0).select();
			mainTabLayout.setVisibility(View.VISIBLE);
		} catch (Throwable e) {
			CrashReporter.instance.reportError(e);
		}
	}
}
