package app.base.ui;

import androidx.viewpager.widget.ViewPager;

import com.mobile.eris.activity.UpdateUserActivity;

/**
 * Keeps the settings screen's activeTabIndex on the page the user has moved to, so it always
 * names the tab that is shown.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    public final UpdateUserActivity activity;

    public PageChangeListener(UpdateUserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        activity.activeTabIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
