/*
 * Scroll callback for the profile page that, on each scroll change, turns the app bar from
 * transparent to a solid color with the title once the page is scrolled far enough, and hides the
 * native ad while the banner ad is on screen, showing it again when it is not.
 */
package app.account.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;
import com.google.android.material.appbar.AppBarLayout;

import app.support.CrashReporter;

public class ProfileScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final ScrollView scrollView;
    public final String title;
    public final AppBarLayout appBar;
    public final TypedValue typedValue;
    public final Toolbar toolbar;
    public final View rootView;
    public final ProfilePage holder;

    public ProfileScrollListener(final ProfilePage holder, final ScrollView scrollView, final String title, final AppBarLayout appBar, final TypedValue typedValue, final Toolbar toolbar, final View rootView) {
        super();

        this.holder = holder;
        this.scrollView = scrollView;
        this.title = title;
        this.appBar = appBar;
        this.typedValue = typedValue;
        this.toolbar = toolbar;
        this.rootView = rootView;
    }

    @Override
    public void onScrollChanged() {
        try {
            int scrollY = scrollView.getScrollY();

            // The threshold is the activity height minus the app bar height: with height 1200 and
            // a 150 px bar, scrollY 1100 passes 1050 and the bar is colored. A null title keeps it
            // transparent.
            if (title != null && scrollY > holder.activity.height - appBar.getHeight()) {
                appBar.setBackgroundColor(holder.activity.getResources().getColor(typedValue.resourceId));
                toolbar.setTitle(title);
            } else {
                appBar.setBackgroundColor(Color.TRANSPARENT);
                toolbar.setTitle(null);
            }

            // Hide the native ads while the banner ads are visible, show them again otherwise
            View nativeAdsView = rootView.findViewById(R.id.profile_native_ads);
            Rect scrollBounds = new Rect();
            scrollView.getHitRect(scrollBounds);
            View bannerAdView = rootView.findViewById(R.id.profile_banner_ads);
            // getLocalVisibleRect fills scrollBounds with the banner's visible part and returns
            // true when any of it is on screen.
            boolean bannerVisible = bannerAdView.getLocalVisibleRect(scrollBounds);
            // Only VISIBLE and GONE are switched, so a native view in any other state is left
            // alone.
            if (nativeAdsView.getVisibility() == View.VISIBLE && bannerVisible)
                nativeAdsView.setVisibility(View.GONE);
            else if (nativeAdsView.getVisibility() == View.GONE && !bannerVisible)
                nativeAdsView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
