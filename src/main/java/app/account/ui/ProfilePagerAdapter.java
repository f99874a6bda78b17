/*
 * Pager adapter that builds one profile page per visible position from an array of profile ids,
 * tracking the live page views by position. instantiateItem creates the page, loads it into an
 * inflated profile layout and adds it to the pager. Position 0 becomes the current profile of the
 * latest ProfileActivity. destroyItem removes the view and its map entry.
 */
package app.account.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;

import java.util.HashMap;
import java.util.Map;

import app.api.mapper.ActivityStack;
import app.support.CrashReporter;

public class ProfilePagerAdapter extends PagerAdapter {

    public Long[] profileIds;
    /**
     * Upper bound on pages shown; getCount lowers it permanently to the array length when larger.
     */
    public int maxCount = 1;
    public Map<Integer, View> views;

    public ProfilePagerAdapter(MainActivity activity, Long[] profileIds) {
        this.profileIds = profileIds;
        this.views = new HashMap<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        ViewPager viewPager = (ViewPager) container;
        View view = (View) o;
        viewPager.removeView(view);
        views.remove(position);
    }

    @Override
    public int getCount() {
        // A null or empty array gives 0 pages without touching maxCount.
        if (profileIds == null ||profileIds.length == 0)
            return 0;

        // For example, maxCount 5 with 3 ids becomes 3, while the default 1 with 3 ids stays 1.
        if (maxCount > this.profileIds.length)
            maxCount = this.profileIds.length;

        return this.maxCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity works because instantiateItem returns the page's root view itself.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            final ProfilePage profilePage = new ProfilePage(profileIds[position]);
            ProfileActivity activity = (ProfileActivity) ActivityStack.instance.findLatestOf(ProfileActivity.class);
            if (position == 0) {
                // Locks on the activity while setting its current profile.
                synchronized (activity) {
                    activity.currentProfile = profilePage;
                }
            }
            try {
                LayoutInflater inflater = (LayoutInflater) profilePage.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                profilePage.loadProfile(inflater.inflate(R.layout.profile, null));
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
            View v = profilePage.rootView;
            v.setTag(profilePage);

            ViewPager viewPager = (ViewPager) container;
            viewPager.addView(v);
            views.put(position, v);
            return v;
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
            return null;
        }
    }
}
