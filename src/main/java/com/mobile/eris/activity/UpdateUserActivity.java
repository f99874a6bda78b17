/*
 * Hosts the account settings screen: six fragments in a ViewPager with matching tabs, a toolbar
 * with an up button, and the main activity's bottom bar. onCreate reads from the intent which tab
 * to open and an optional verification file id, then builds the pager last. setupViewPager keeps
 * the fragment references that onActivityResult later uses to pass image picker, photo, location
 * and Facebook results to the right fragment.
 */
package com.mobile.eris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;
import com.google.android.material.tabs.TabLayout;

import app.base.ui.BaseActivity;
import app.base.ui.PageChangeListener;
import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.account.ui.TabPagerAdapter;
import app.account.ui.FilterFragment;
import app.account.ui.NotificationSettingsFragment;
import app.account.ui.UserPhotosFragment;
import app.account.ui.PrivacySettingsFragment;
import app.account.ui.ProfileEditFragment;
import app.account.ui.DiamondDialog;

public class UpdateUserActivity extends BaseActivity {

    public TabPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Index into the tab order set in setupViewPager, where 0 is account and 5 is notification.
     * The intent extra activeTabIndex overrides it.
     */
    public int activeTabIndex = 0;

    public UserPhotosFragment photosFragment;
    public ProfileEditFragment profileFragment;
    public DiamondDialog accountFragment;
    public FilterFragment filterFragment;
    public PrivacySettingsFragment privacyFragment;
    public NotificationSettingsFragment notificationFragment;
    public Toolbar toolbar;
    /**
     * Taken from SessionManager in onCreate. It is used for the bottom bar and to reload the
     * profile image after request 4.
     */
    public MainActivity mainActivity;

    /**
     * Reuses fragments restored by the fragment manager and builds the rest fresh. The fields
     * keep references that onActivityResult uses.
     */
    public final void setupViewPager() {
        this.viewPager = (ViewPager) findViewById(R.id.profileEditViewPager);
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        this.photosFragment = restoredOr(new UserPhotosFragment());
        this.profileFragment = restoredOr(new ProfileEditFragment());
        this.accountFragment = restoredOr(new DiamondDialog());
        this.filterFragment = restoredOr(new FilterFragment());
        this.privacyFragment = restoredOr(new PrivacySettingsFragment());
        this.notificationFragment = restoredOr(new NotificationSettingsFragment());

        // The order of addFragment calls fixes the tab indexes: account 0, profile 1, photos 2,
        // filter 3, privacy 4, notification 5. For example, activeTabIndex 2 opens photos.
        this.pagerAdapter.addFragment(this.accountFragment, StringUtils.getString(R.string.update_user_account));
        this.pagerAdapter.addFragment(this.profileFragment, StringUtils.getString(R.string.update_user_profile));
        this.pagerAdapter.addFragment(this.photosFragment, StringUtils.getString(R.string.update_user_photos));
        this.pagerAdapter.addFragment(this.filterFragment, StringUtils.getString(R.string.update_user_filter));
        this.pagerAdapter.addFragment(this.privacyFragment, StringUtils.getString(R.string.update_user_privacy));
        this.pagerAdapter.addFragment(this.notificationFragment, StringUtils.getString(R.string.update_user_notification));

        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new PageChangeListener(this));
        this.tabLayout = this.findViewById(R.id.profileEditTabs);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // activeTabIndex must be 0 to 5. Outside that range getTabAt returns null and this call
        // throws, which onCreate's catch reports.
        this.tabLayout.getTabAt(this.activeTabIndex).select();
    }

    /**
     * Returns the first fragment held by the support fragment manager whose class is exactly that
     * of fresh, so subclasses do not match. Otherwise it returns fresh. For example, a restored
     * ProfileEditFragment is reused and the newly built one is dropped.
     */
    @SuppressWarnings("unchecked")
    private <T> T restoredOr(final T fresh) {
        for (final Object f : getSupportFragmentManager().getFragments()) {
            if (f != null && f.getClass() == fresh.getClass()) {
                return (T) f;
            }
        }
        return fresh;
    }

    /**
     * Set only when the intent carries VERIFICATION_FILE_ID; otherwise it stays null.
     */
    public Long verificationFileId = null;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // Request 3 goes first to the photos fragment's image picker, before the photo list
            // refresh below.
            if (requestCode == 3) {
                this.photosFragment.getImagePicker().handleActivityResult(requestCode, resultCode, data);
            }

            // Codes 2, 3 and 4 refresh the photo grid from the cached photo list, which is skipped
            // while the adapter is null. Code 4 also reloads the main profile image.
            if (requestCode == 4 || requestCode == 2 || requestCode == 3) {
                if (this.photosFragment.photoAdapter != null) {
                    this.photosFragment.photoAdapter.refreshItems(AppState.instance.cache.photoList);
                    if (requestCode == 4) {
                        this.mainActivity.loadProfileImage(true);
                    }
                }
            }

            // Request 7 carries a picked location, whose country, region, city and id are passed
            // to the profile fragment.
            if (requestCode == 7) {
                if (data != null) {
                    final Long locId = data.getExtras().getLong("locId");
                    final String regionCode = data.getExtras().getString("regionCode");
                    final String countryCode = data.getExtras().getString("countryCode");
                    final String city = data.getExtras().getString("city");
                    if (locId != null) {
                        this.profileFragment.updateLocation(countryCode, regionCode, city, locId);
                    }
                }
            }

            // Every result is also forwarded to the Facebook callback manager when one exists. Its
            // own catch keeps a failure there from skipping the super call.
            if (this.photosFragment != null && this.photosFragment.facebook != null && this.photosFragment.facebook.getFacebookCallbackManager() != null) {
                try {
                    this.photosFragment.facebook.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
                } catch (final Throwable t) {
                    CrashReporter.instance.report(t, true);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        } catch (final Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_update_user);
            this.mainActivity = SessionManager.getInstance().activity;
            // getExtras must be non-null here. Without activeTabIndex, getInt yields 0 and the
            // account tab opens.
            this.activeTabIndex = getIntent().getExtras().getInt("activeTabIndex");
            if (getIntent().getExtras().containsKey("VERIFICATION_FILE_ID")) {
                this.verificationFileId = getIntent().getExtras().getLong("VERIFICATION_FILE_ID");
            }
            this.toolbar = (Toolbar) this.findViewById(R.id.update_user_toolbar);

            this.toolbar.setTitle(StringUtils.getString(R.string.action_settings));
            setSupportActionBar(this.toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            this.mainActivity.setupBottomBar(this);
            this.mainActivity.updateBottomBadges(this, AppState.instance.chatState);

            // Runs last because it selects the tab given by activeTabIndex, which is read above.
            this.setupViewPager();
        } catch (final Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();// android.R.id.home
        // Only the home item is handled here, by going back and consuming the event. Every other
        // item goes to super.
        if (id != 16908332) {
            return super.onOptionsItemSelected(item);
        }

        this.onBackPressed();
        return true;
    }
}
