/*
 * Keeps a shared, capped list of open screens, newest last, and answers queries against it: the
 * top screen, the latest or all screens of an exact class, and a screen's coordinator layout view.
 * Screens register through pushActivity, which moves a re-pushed screen to the end, drops the
 * oldest once more than five are held and records a MainActivity in the session manager. When the
 * list is empty, getTopActivity falls back to that recorded MainActivity, so the two stay linked.
 * The list is a static field, so every instance, including the shared one, reads and writes the
 * same state.
 */
package app.api.mapper;

import android.view.View;

import com.erra.dating.app.R;
import com.mobile.eris.activity.BoostUpProfileActivity;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.CommentActivity;
import com.mobile.eris.activity.ExternalMediaActivity;
import com.mobile.eris.activity.GroupActivity;
import com.mobile.eris.activity.GroupListActivity;
import com.mobile.eris.activity.GroupMembersActivity;
import com.mobile.eris.activity.InfoActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.LiveVideoEndActivity;
import com.mobile.eris.activity.LocationMapActivity;
import com.mobile.eris.activity.LocationSelectorActivity;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MatchesActivity;
import com.mobile.eris.activity.MediaPlayerActivity;
import com.mobile.eris.activity.MediaSelectionActivity;
import com.mobile.eris.activity.OtherProfilesActivity;
import com.mobile.eris.activity.PaymentMethodActivity;
import com.mobile.eris.activity.PhoneValidatorActivity;
import com.mobile.eris.activity.PhotoActivity;
import com.mobile.eris.activity.PhotoShotActivity;
import com.mobile.eris.activity.PhotoStackActivity;
import com.mobile.eris.activity.PhotoValidatorActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.activity.SearchSettingsActivity;
import com.mobile.eris.activity.SelectImageActivity;
import com.mobile.eris.activity.SignupActivity;
import com.mobile.eris.activity.StickerActivity;
import com.mobile.eris.activity.TermsActivity;
import com.mobile.eris.activity.ThemeActivity;
import com.mobile.eris.activity.TopUpCoinsActivity;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mobile.eris.activity.VipActivity;
import com.mobile.eris.activity.WallpaperActivity;

import app.base.ui.BaseActivity;
import app.config.ConfigBase;
import app.support.CrashReporter;
import app.support.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances hold no state of their own; the shared instance is the usual entry point and the
 * screen list is static.
 */
public class ActivityStack extends ConfigBase {

    //region Singleton
    public static ActivityStack instance = new ActivityStack();
    //endregion

    //region Fields
    public static List<BaseActivity> activities = new ArrayList<>();
    //endregion

    //region Helpers
    public final BaseActivity getTopActivity() {
        // Returns the newest pushed screen. With an empty list it returns whatever MainActivity
        // the session manager holds, which this class sets only when a MainActivity is pushed.
        if (activities.size() > 0) {
            return activities.get(activities.size() - 1);
        } else {
            return SessionManager.getInstance().activity;
        }
    }

    /**
     * Maps a screen to the coordinator layout in its own content, looked up by a per-screen view
     * id. Class names are compared exactly, so a subclass of a listed screen matches no branch and
     * gets null. Null also comes back for a null screen, for an unlisted class and after an
     * exception, which is reported rather than thrown. A new screen needs its own branch and
     * layout id here before callers can find its coordinator view.
     */
    public View findCoordinatorView(BaseActivity activity) {
        try {
            if (activity != null) {
                if (activity.getClass().getName().equals(MainActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityMain);
                } else if (activity.getClass().getName().equals(ChatActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityChat);
                } else if (activity.getClass().getName().equals(InfoActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityInfoMessage);
                } else if (activity.getClass().getName().equals(LoginActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityLogin);
                } else if (activity.getClass().getName().equals(PhotoActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityPhotoFullscreen);
                } else if (activity.getClass().getName().equals(ProfileActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityProfile);
                } else if (activity.getClass().getName().equals(SearchSettingsActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivitySearchSettings);
                } else if (activity.getClass().getName().equals(SelectImageActivity.class.getName())
                        || activity.getClass().getName().equals(UpdateUserActivity.class.getName())) {
                    // Both screens look up the same id, so each layout must contain that view;
                    // otherwise findViewById returns null.
                    return activity.findViewById(R.id.coordinatorActivityUpdateUser);
                } else if (activity.getClass().getName().equals(SignupActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivitySignup);
                } else if (activity.getClass().getName().equals(LocationMapActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityLocationMap);
                } else if (activity.getClass().getName().equals(PhotoStackActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityPhotoStack);
                } else if (activity.getClass().getName().equals(CommentActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityComment);
                } else if (activity.getClass().getName().equals(LocationSelectorActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityLocationSelector);
                } else if (activity.getClass().getName().equals(MediaPlayerActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityMediaPlayer);
                } else if (activity.getClass().getName().equals(MediaSelectionActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityMediaSelection);
                } else if (activity.getClass().getName().equals(PhoneValidatorActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityPhoneValidator);
                } else if (activity.getClass().getName().equals(PhotoValidatorActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityPhotoValidator);
                } else if (activity.getClass().getName().equals(PhotoShotActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityPhotoShot);
                } else if (activity.getClass().getName().equals(VipActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityVip);
                } else if (activity.getClass().getName().equals(StickerActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivitySticker);
                } else if (activity.getClass().getName().equals(WallpaperActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityWallpaper);
                } else if (activity.getClass().getName().equals(BoostUpProfileActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityBoostProfile);
                } else if (activity.getClass().getName().equals(TopUpCoinsActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityTopUpCoins);
                } else if (activity.getClass().getName().equals(ExternalMediaActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityExternalMedia);
                } else if (activity.getClass().getName().equals(LiveVideoBroadcastActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityBroadcaster);
                } else if (activity.getClass().getName().equals(PaymentMethodActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityPaymentMethod);
                } else if (activity.getClass().getName().equals(LiveVideoEndActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityLiveVideoEnd);
                } else if (activity.getClass().getName().equals(OtherProfilesActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityOtherProfiles);
                } else if (activity.getClass().getName().equals(GroupActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityGroup);
                } else if (activity.getClass().getName().equals(GroupMembersActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityGroupMembers);
                } else if (activity.getClass().getName().equals(GroupListActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityGroupList);
                } else if (activity.getClass().getName().equals(ThemeActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityTheme);
                } else if (activity.getClass().getName().equals(MatchesActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityMatches);
                } else if (activity.getClass().getName().equals(TermsActivity.class.getName())) {
                    return activity.findViewById(R.id.coordinatorActivityTerms);
                }
            }
        } catch (Exception e) {
            // A failure during lookup is reported and falls through to the null return.
            CrashReporter.instance.report(e, true);
        }
        return null;
    }

    /**
     * Registers a screen as the newest entry. Removing it first means a screen pushed again moves
     * to the end instead of appearing twice.
     */
    public void pushActivity(BaseActivity inActivity) {
        if (activities.contains(inActivity)) {
            activities.remove(inActivity);
        }

        activities.add(inActivity);

        // Example: with A, B, C, D, E held, pushing F makes six entries, so A at index 0 is
        // dropped, leaving B to F. Pushing C again instead only moves C to the end, and nothing is
        // trimmed.
        if (activities.size() > 5) {
            activities.remove(0);
        }

        // Exact class-name match, so only a MainActivity itself becomes the fallback that
        // getTopActivity returns when the list is empty.
        if (MainActivity.class.getName().equals(inActivity.getClass().getName())) {
            SessionManager.getInstance().activity = (MainActivity) inActivity;
        }
    }

    /**
     * Walks from the newest entry back, so the most recently pushed screen of exactly that class
     * wins. Returns null when nothing matches, including on an empty list. Subclasses of the given
     * class never match.
     */
    public BaseActivity findLatestOf(Class inClass) {
        if (activities.size() > 0) {
            // The index starts at size and is pre-decremented, so the first index read is size
            // minus one and the last is 0.
            for (int i = activities.size(); --i >= 0; ) {
                BaseActivity activity = activities.get(i);
                if (activity.getClass().getName().equals(inClass.getName())) {
                    return activity;
                }
            }
        }

        return null;
    }

    /**
     * Same newest-first walk as findLatestOf, but it collects every match. The result is a new
     * list ordered newest first, and it is empty rather than null when nothing matches.
     */
    public List<BaseActivity> findAllOf(Class inClass) {
        List<BaseActivity> list = new ArrayList<>();
        if (activities.size() > 0) {
            for (int i = activities.size(); --i >= 0; ) {
                BaseActivity activity = activities.get(i);
                if (activity.getClass().getName().equals(inClass.getName())) {
                    list.add(activity);
                }
            }
        }

        return list;
    }

    /**
     * Delegates to getTopActivity. After an exception it calls the same method once more, and an
     * exception from that second call reaches the caller.
     */
    public BaseActivity getCurrentActivity() {
        try {
            return getTopActivity();
        } catch (Exception e) {
            return getTopActivity();
        }
    }

    /**
     * Null when there is no current screen or when its class has no coordinator mapping.
     */
    public View getCurrentCoordinatorView() {
        return findCoordinatorView(getCurrentActivity());
    }
    //endregion
}
