/*
 * Singleton that ties the live-stream tab pager to the list loaders of its tab fragments.
 * setupViewPager builds the pager and its adapter and keeps selectedIndex in step with the
 * selected page. selectTab reads that index to pick the tab fragment, creates the fragment's list
 * loader on first use and runs it again. selectTab does nothing until setupViewPager has created
 * pagerAdapter, and errors in either method go to the crash reporter.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;
import com.google.android.material.tabs.TabLayout;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.CustomTabLayout;

import app.support.CrashReporter;
import app.support.SessionManager;

public class StreamTabsController {

    public static StreamTabsController instance = new StreamTabsController();
    public BroadcastPagerAdapter pagerAdapter;
    public BroadcastTabFragment currentTab = null;
    public int selectedIndex = 0;
    public BroadcastListFragment streamFragment = null;

    /**
     * Indexes outside the fragment array are ignored. The fragment's broadcastMode is set to the
     * tab index, and its loader, built once from the fragment's grid view and clampMode of that
     * mode, is run through requestHelper.executeTask with both flags passed on.
     */
    public void selectTab(boolean updateCounter, boolean detail) {

        if (pagerAdapter == null) {
            return;
        }

        if ((selectedIndex >= 0) && (selectedIndex < pagerAdapter.fragments.length)) {
            BroadcastTabFragment broadcastListFragment = pagerAdapter.fragments[selectedIndex];
            broadcastListFragment.broadcastMode = selectedIndex;
            currentTab = broadcastListFragment;
            try {
                if (broadcastListFragment.listLoader == null) {
                    broadcastListFragment.listLoader = new BroadcastListFragment(broadcastListFragment.gridView, broadcastListFragment.clampMode(broadcastListFragment.broadcastMode));
                }
                BroadcastListFragment listFragment = broadcastListFragment.listLoader;
                // Restarts the list from page 0.
                listFragment.reset();
                SessionManager.getInstance().activity.appManager.requestHelper.executeTask(listFragment, 88, true, updateCounter, detail);
            } catch (Throwable t) {
                CrashReporter.instance.report(t, true);
            }
        }
    }

    public void setupViewPager(MainActivity activity) {

        try {
            // Each setup starts on the first tab; the listener below then tracks the selected
            // page.
            selectedIndex = 0;
            ViewPager viewPager = (ViewPager) activity.getViewFromLayout(R.layout.main_view_pager, R.id.main_view_pager);
            pagerAdapter = new BroadcastPagerAdapter(activity.getSupportFragmentManager());
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    selectedIndex = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            activity.showDynamicContent(viewPager, R.string.left_menu_live_streams);
            viewPager.setAdapter(pagerAdapter);

            CustomTabLayout tabLayout = activity.getPageTabs();
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            // The adapter is set before setupWithViewPager so the tab layout can build its tabs
            // from the adapter's pages; the tab at selectedIndex is then selected and the tab bar
            // shown.
            tabLayout.setupWithViewPager(viewPager);

            TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);
            tab.select();
            tabLayout.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }
}
