/*
 * Shared entry point that shows the travel tabs in the main activity. setupPager records the ready
 * flag in AppState, places the main view pager as dynamic content, gives it a new
 * TravelPagerAdapter and links the page tabs to it. Selecting a page sets that fragment's type
 * from its index and calls loadGrid. loadGrid fetches page 0 again on every selection and does
 * nothing if the fragment's view is not yet created.
 */
package app.travel;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;
import com.google.android.material.tabs.TabLayout;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.CustomTabLayout;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.support.CrashReporter;

public class TravelTabsController {
	public static TravelTabsController instance = new TravelTabsController();

	public void setupPager(final MainActivity activity, boolean travelsReady) {
		try {
			AppState.instance.travelsReady = travelsReady;

			ActivityStack stack = ActivityStack.instance;
			ViewPager viewPager = (ViewPager) stack.getCurrentActivity().getViewFromLayout(R.layout.main_view_pager, R.id.main_view_pager);
			activity.showDynamicContent(viewPager, R.string.left_menu_travels);

			final TravelPagerAdapter pagerAdapter = new TravelPagerAdapter(activity.getSupportFragmentManager());

			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i1) { }

				@Override
				public void onPageSelected(int i) {
					// The page index doubles as the travel type here, matching what getItem
					// assigns.
					TravelFragment currentFragment = pagerAdapter.fragments[i];
					currentFragment.travelType = i;
					currentFragment.loadGrid();
				}

				@Override
				public void onPageScrollStateChanged(int i) { }
			});

			viewPager.setAdapter(pagerAdapter);

			CustomTabLayout pageTabs = activity.getPageTabs();
			pageTabs.setTabMode(TabLayout.MODE_FIXED);
			pageTabs.setupWithViewPager(viewPager);
			// The first tab is selected and the tabs are shown only after setupWithViewPager has
			// built them from the adapter's page titles.
			pageTabs.getTabAt(0).select();
			pageTabs.setVisibility(View.VISIBLE);
		}
		catch (Throwable e) {
			// Failures are reported instead of thrown, so setup errors do not reach the caller.
			CrashReporter.instance.report(e, true);
		}
	}
}
