/*
 * Shows member profiles in a pager swiped sideways, starting at the profile given by the
 * PROFILE_ID extra and followed by the other members held in the session cache. onCreate checks
 * that ID against the signed-in member and works out the photo size. It then calls setupPager,
 * which builds the order of IDs and attaches a page listener. That listener stores the visible
 * ProfilePage in currentProfile. The menu, back, keyboard and activity-result handlers all act on
 * that page or on its chat controller. Until a page has been selected, currentProfile is null, and
 * most of those handlers either skip their work or pass a null ID.
 */
package com.mobile.eris.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.mobile.eris.custom.CustomViewPager;
import com.mopub.mobileads.MoPubView;

import app.account.ui.AbuseReportDialog;
import app.account.ui.GiftDialog;
import app.account.ui.ProfileGridAdapter;
import app.account.ui.ProfileMenu;
import app.account.ui.ProfilePage;
import app.account.ui.ProfilePagerAdapter;
import app.anim.AdManager;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.chat.photo.ChatInputController;
import app.image.LayoutUtils;
import app.model.AppSettings;
import app.model.FlagRecord;
import app.model.User;
import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity {

    /**
     * The adapter to flip through the profiles.
     */
    public ProfilePagerAdapter pagerAdapter;

    /**
     * Reference to mopub ad view
     */
    public MoPubView adView;

    /**
     * Reference to the profile pager view
     */
    public CustomViewPager profilePager;

    /**
     * Reference to main activity singleton
     */
    public MainActivity mainActivity;

    /**
     * Currently visible profile page. This can change while user is scrolling through profiles
     */
    public ProfilePage currentProfile;

    /**
     * Width of the photo being displayed
     */
    public Integer width;
    /**
     * Height of the photo being displayed
     */
    public Integer height;

    /**
     * Keeps track of the first load
     */
    public boolean isFirstLoad;

    /**
     * Indicates if the profile is opened from search results page
     */
    public boolean fromSearchResults;

    /**
     * Allocates memory for the view pager and registers for events
     */
    public final void setupPager(final Long profileId) {

        // ids stays null when profileId is null or when reading the cache throws, and in that case
        // the adapter is built with null.
        Long[] ids = null;
        // figure out which profiles should be used
        if (profileId != null) {
            try {
                Object[] users = (Object[]) SessionManager.getInstance().cache.get("ALL_PEOPLE");

                // With no cached list, the pager holds only the requested profile.
                if (users == null || users.length == 0) { // user not returned yet
                    ids = new Long[1];
                    ids[0] = profileId;
                } else {

                    // generate the user ID list here
                    ArrayList<Long> idList = new ArrayList<Long>();
                    idList.add(profileId);
                    // startIndex counts entries, nulls included, until the requested member is
                    // found; if no entry matches, it ends equal to users.length.
                    int startIndex = 0;
                    for (Object entry : users) {
                        User user = (User) entry;
                        if (user != null && profileId.equals(user.userId)) {
                            break;
                        }
                        startIndex++;
                    }

                    // take the profiles after this one, then the ones before it
                    if (startIndex < users.length) {
                        for (int i = startIndex + 1; i < users.length; i++) {
                            User user = (User) users[i];
                            // Null entries and the grid's header placeholder are skipped in each
                            // loop, so they never become pages.
                            if (user != null && !ProfileGridAdapter.headerId.equals(user.userId)) {
                                idList.add(user.userId);
                            }
                        }
                        for (int i = 0; i < startIndex; i++) {
                            User user = (User) users[i];
                            if (user != null && !ProfileGridAdapter.headerId.equals(user.userId)) {
                                idList.add(user.userId);
                            }
                        }
                    } else {
                        // When the requested member is not in the cache, it still comes first, and
                        // every non-null, non-header cached member follows in cache order.
                        for (Object entry : users) {
                            User user = (User) entry;
                            if (user != null && !ProfileGridAdapter.headerId.equals(user.userId)) {
                                idList.add(user.userId);
                            }
                        }
                    }

                    // Copies the list into the array form that ProfilePagerAdapter is built with.
                    ids = new Long[idList.size()];
                    int index = 0;
                    for (Long id : idList) {
                        ids[index] = id;
                        index++;
                    }
                }
            } catch (Exception ex) {
                CrashReporter.instance.report(ex, true);
            }
        }

        pagerAdapter = new ProfilePagerAdapter(mainActivity, ids);
        profilePager = (CustomViewPager) findViewById(com.erra.dating.app.R.id.profile_pager);

        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // State 1 is ViewPager's dragging state; maxCount rises on every drag, including
                // drags that settle back on the same page.
                if (state == 1) {
                    // dragging started: grow the page count and refresh the adapter
                    pagerAdapter.maxCount++;
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position == 0) {
                    if (positionOffset > 0) {
                    } else if (positionOffset == 0) {
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Only a page whose view the adapter has already stored and tagged with a
                // ProfilePage becomes current; otherwise currentProfile keeps the previous page.
                final View profileCell = pagerAdapter.views.get(position);
                if (profileCell != null) {
                    ProfilePage profilePage = (ProfilePage) profileCell.getTag();
                    if (profilePage != null) {
                        // Within this class currentProfile is assigned only here, and the write
                        // locks on the activity itself.
                        synchronized (ProfileActivity.this) {
                            currentProfile = profilePage;
                        }
                        profilePage.setupToolbar(profileCell);
                    }
                }
            }
        };
        // set the adapter
        profilePager.setAdapter(pagerAdapter);
        profilePager.addOnPageChangeListener(listener);
    }

    /**
     * Gets the current page's chat controller
     */
    public ChatInputController getCurrentChat() {
        // Returns null before any page has been selected, or when the current page has no helper.
        if (currentProfile != null) {
            return currentProfile.helper;
        }
        return null;
    }

    @Override
    public void finish() {
        // The banner is released after the activity has been marked as finishing.
        super.finish();

        // finally destroy the ads of the activity
        AdManager.destroyBanner(adView);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Code 3 results go to the current chat's attachment scroll loader and are dropped
            // when there is no current chat.
            if (requestCode == 3) {
                if (getCurrentChat() != null) {
                    getCurrentChat().attachmentController.scrollLoader.handleActivityResult(requestCode, resultCode, data);
                }

            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
        try {
            // Code 8 carries filePath and msgId extras, which are sent through the current chat
            // with type "V" and the final flag set to true.
            if (requestCode == 8 && data != null) {
                final String filePath = data.getExtras().getString("filePath");
                final String msgId = data.getExtras().getString("msgId");

                if (getCurrentChat() != null) {
                    try {
                        getCurrentChat().sendVoiceMessage(msgId, filePath, "V", true);
                    } catch (Throwable e) {
                        CrashReporter.instance.report(e, true);
                    }
                }

            } else if (requestCode == 12) {
                // Code 12 rebuilds the current chat's sticker group tabs, passing null as the
                // argument.
                getCurrentChat().stickerPanel.buildGroupTabs(null);
            } else if (requestCode == 14 && resultCode == RESULT_OK) {
                if (data != null) {
                    // put the best match of the recognizer into the message field
                    final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && matches.size() > 0) {
                        ChatInputController chatInputController = getCurrentChat();
                        EditText messageInput = chatInputController.messageText;
                        if (messageInput != null) {
                            messageInput.setText(matches.get(0));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Implements android's back button default behavior
     */
    @Override
    public void onBackPressed() {
        try {
            // The field is read once into a local, so the checks below use the same page even if a
            // swipe changes currentProfile in the meantime.
            ProfilePage currentPage = currentProfile;
            if (currentPage != null) {
                // close any active panels
                if (currentPage.helper != null && currentPage.helper.toggleBottomPanel(false, null)) {
                    return;
                }
            }

            // if not handled, close the activity
            super.onBackPressed();
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // wrap everything within try/catch block to report the crashes
        try {
            setContentView(com.erra.dating.app.R.layout.activity_profile);

            mainActivity = SessionManager.getInstance().activity;

            // read parameters and set properties
            final Long profileId = getIntent().getExtras().getLong("PROFILE_ID");

            // don't open if talking to yourself
            AppSettings settings = AppState.instance.settings;
            // getLong returns 0 when PROFILE_ID is missing, so profileId is never null here.
            // Opening your own profile finishes at once, before the pager is built, but only when
            // settings, the cache and its userId are all non-null.
            if (settings != null
                    && AppState.instance.cache != null
                    && AppState.instance.cache.userId != null
                    && AppState.instance.cache.userId.equals(profileId)) {
                finish();
                return;
            }

            try {
                // getInt yields 0 for a missing key rather than throwing, so a missing size
                // reaches the fallback below as 0.
                width = getIntent().getExtras().getInt("WIDTH");
                height = getIntent().getExtras().getInt("HEIGHT");
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }

            // Without a usable width, the photo area becomes a square as wide as the screen; for
            // example, a screen 1080 pixels wide gives width and height of 1080.
            if (width == null || width == 0) {
                Point screenSize = LayoutUtils.getScreenSize(mainActivity);
                width = screenSize.x;
                height = width;
            }

            isFirstLoad = false;
            // Only the exact string "true" sets the flag; a missing extra or any other value
            // leaves it false.
            fromSearchResults = "true".equals(getIntent().getExtras().getString("fromSearchResults"));

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // setupPager runs after mainActivity is read, because the adapter is built with it.
            setupPager(profileId);
        } catch (Throwable th) {
            CrashReporter.instance.report(th, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(com.erra.dating.app.R.menu.profile_top_menu, menu);

        // Other profiles is made visible on every menu build, while block and unblock are switched
        // only when the current page has a profile with location data.
        menu.findItem(com.erra.dating.app.R.id.action_other_profiles).setVisible(true);
        if (currentProfile != null && currentProfile.profile != null && currentProfile.profile.location != null) {
            // show either the block or the unblock button
            MenuItem unblock = menu.findItem(com.erra.dating.app.R.id.action_unblock);
            MenuItem block = menu.findItem(com.erra.dating.app.R.id.action_block);

            final FlagRecord meta = currentProfile.profile.location;
            if (block != null && unblock != null && meta != null) {
                // The muted flag decides which of the two items is visible, so when both exist
                // exactly one of them shows.
                if (meta.muted) {
                    unblock.setVisible(true);
                    block.setVisible(false);
                } else {
                    block.setVisible(true);
                    unblock.setVisible(false);
                }
            }
        }

        // Returning true lets the inflated menu be displayed.
        return true;
    }

    /**
     * Fires when keyboard is hidden. Only handles the ads for the chat screen here.
     */
    @Override
    public void onHideKeyboard() {
        // Any current page that has a helper gets showAdsLayout; unlike onShowKeyboard, no
        // chat-screen check is made here.
        if (currentProfile != null && currentProfile.helper != null) {
            currentProfile.helper.showAdsLayout();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up navigation finishes the activity but does not return, so the item still runs through
        // the switch and the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // check the menu buttons
        final Long userId = currentProfile != null ? currentProfile.userId : null;
        Intent intent;
        ProfileMenu profileMenu;
        // userId is null when no page is current, and the actions below are still called with that
        // null.
        switch (item.getItemId()) {

            // Broadcast groups and other profiles each start a new screen, passing the current
            // page's user as PROFILE_ID.
            case com.erra.dating.app.R.id.action_broadcast_groups: {
                intent = new Intent(this, GroupListActivity.class);
                intent.putExtra("PROFILE_ID", userId);
                startActivity(intent);
                break;
            }

            case com.erra.dating.app.R.id.action_send_gift:
                new GiftDialog(this, userId).showGiftDialog();
                break;
            case com.erra.dating.app.R.id.action_report_abuse:
                new AbuseReportDialog(this, userId).showReportDialog("PR");
                break;
            // Block and unblock both go through the shared ProfileMenu instance, with null as the
            // last argument.
            case com.erra.dating.app.R.id.action_block:
                profileMenu = ProfileMenu.instance;
                profileMenu.setBlocked(userId, true, null);
                break;
            case com.erra.dating.app.R.id.action_unblock:
                profileMenu = ProfileMenu.instance;
                profileMenu.setBlocked(userId, false, null);
                break;
            // Show on map needs the page's full User record and does nothing without one.
            case com.erra.dating.app.R.id.action_show_on_map:
                final User escort = currentProfile != null ? currentProfile.profile : null;
                if (escort != null) {
                    profileMenu = ProfileMenu.instance;
                    profileMenu.showOnMap(escort);
                }
                break;
            case com.erra.dating.app.R.id.action_show_interest:
                profileMenu = ProfileMenu.instance;
                profileMenu.sendShowInterest(userId);
                break;
            case com.erra.dating.app.R.id.action_other_profiles: {
                intent = new Intent(this, OtherProfilesActivity.class);
                intent.putExtra("PROFILE_ID", userId);
                startActivity(intent);
            }
            break;
        }

        // The result of the base class is always returned, whether or not a case above matched.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fires when keyboard is shown. Only handles the ads for the chat screen here.
     */
    @Override
    public void onShowKeyboard(int keyboardDimension) {

        // hide the ad view
        if (currentProfile != null && currentProfile.helper != null && currentProfile.helper.isChatScreen) {
            // Only a chat screen hides its ad layout when the keyboard appears, and the keyboard
            // size passed in is not used.
            View parentView = currentProfile.helper.rootView;
            parentView.findViewById(com.erra.dating.app.R.id.chat_ads_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Only delegates to the base class; the banner is released in finish instead.
        super.onDestroy();
    }
}
