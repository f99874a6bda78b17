package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.LocationSelectorActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.OtherProfilesActivity;
import com.mobile.eris.activity.PhotoActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.activity.ThemeActivity;
import com.mobile.eris.activity.SearchSettingsActivity;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mobile.eris.custom.LabelWithCheckBox;
import com.mobile.eris.custom.SeekBarRangeSelector;
import com.mobile.eris.custom.TextWithLabel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import app.api.mapper.AppState;
import app.model.MessageRecord;
import app.model.User;
import app.support.FileUploader;
import host.AppHost;
import server.StandInServer;
import server.Store;

/** Profile and settings: the member's account, profile, photos, privacy, filters, notifications and theme; other profiles. */
@RunWith(RobolectricTestRunner.class)
// native graphics, where text and a scrolled page measure as on a device
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private final AppHost host = new AppHost();
    private MainActivity main;

    /** Job 12: name, user name (with the taken-name check) and e-mail from the account tab; the new e-mail reads back. */
    @Test
    public void editsAccountData() throws Exception {
        Member ada = new Member("Ada");
        ada.signUp(host, true);
        Member.logOut();
        main = ada.logIn(host);
        UpdateUserActivity screen = openSettings(R.id.user_settings_edit_account);
        TextWithLabel name = screen.findViewById(R.id.edit_name_group);
        enter(name, "Ada Lovelace");
        assertTrue(host.runUntil(() -> "Ada Lovelace".equals(mine("account").optString("name")), 5000));
        assertEquals("Ada Lovelace", name.getTextView().getText().toString());

        TextWithLabel username = screen.findViewById(R.id.edit_username_group);
        enter(username, "ada_first");
        assertTrue(host.runUntil(() -> "ada_first".equals(mine("account").optString("username")), 5000));
        assertEquals("@ada_first", username.getTextView().getText().toString());

        // A name another member holds is checked while typing, marked, and not sent.
        Store store = StandInServer.forApp().store;
        synchronized (store) {
            Store.account(store.addMember("Other", "other" + System.nanoTime() + "@example.org", "pw", 0, "M", "en"))
                    .put("username", "taken_name");
        }
        tap(host, username);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class, v -> true);
        field.setText("taken_name");
        assertTrue(host.runUntil(() -> "false".equals(field.getTag()), 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("taken_name"));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(500);
        assertEquals("ada_first", mine("account").optString("username"));

        // A malformed e-mail address is refused on the screen.
        enter(screen.findViewById(R.id.edit_email_group), "not-an-address");
        assertEquals(main.getString(R.string.signup_email_error), ShadowToast.getTextOfLatestToast());
        assertTrue(mine("account").optString("email").endsWith("@example.org"));
        String mail = "ada" + System.nanoTime() + "@example.org";
        enter(screen.findViewById(R.id.edit_email_group), mail);
        assertTrue(host.runUntil(() -> mail.equals(mine("account").optString("email")), 5000));
        screen.finish();
        assertEquals(mail, value(openSettings(R.id.user_settings_edit_account), R.id.edit_email_group));
        assertEquals(mail, main.appManager.preferences.prefs.getString("USER_NAME", null));
        assertEquals(ada.password, main.appManager.preferences.prefs.getString("PASSWORD", null));
    }

    /**
     * Job 13: free text, a lookup option from the server's list, the height and the place, from the profile tab; saved
     * tags and options read back by name after a new login, and the drawer's header shows the city.
     */
    @Test
    public void editsProfile() throws Exception {
        // A member whose country the server knows (from an earlier login's place).
        Member bea = new Member("Bea");
        main = bea.signUp(host, true);
        Store store = StandInServer.forApp().store;
        synchronized (store) {
            JSONObject p = store.members.get(AppState.instance.cache.userId);
            p.put("currCountryCode", "DE").put("currCountry", "Germany").put("currCity", "Berlin").put("profileHeader", "3,6");
            p.getJSONObject("personSelect").put("hairColorType", "2").put("languageType", "2,4");
        }
        logIn(bea);
        assertEquals("Bea, Berlin", ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.userProfileName)).getText().toString());
        UpdateUserActivity screen = openSettings(R.id.user_settings_edit_profile);
        assertEquals("Tag 3,Tag 6", value(screen, R.id.profile_tags_group));
        assertEquals("Brown", value(screen, R.id.profile_haircolor_group));
        assertEquals("German, Turkish", value(screen, R.id.profile_languagetype_group));
        tap(host, screen.findViewById(R.id.profile_tags_group));
        tap(host, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, text("Tag 48")));
        tap(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(host.runUntil(() -> "3,6,48".equals(mine(null).optString("profileHeader")), 5000));
        // the lowest field is reached by scrolling the page
        tap(host, screen.findViewById(R.id.profile_starsigntype_group));
        tap(host, (View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, text("Taurus")).getParent());
        assertTrue(host.runUntil(() -> "2".equals(mine("personSelect").optString("starSignType")), 5000));
        enter(screen.findViewById(R.id.profile_aboutme_group), "I like sailing.");
        assertTrue(host.runUntil(() -> "I like sailing.".equals(mine(null).optString("aboutMe")), 5000));
        enter(screen.findViewById(R.id.profile_lookingfor_group), "Someone for night walks & stargazing");
        assertTrue(host.runUntil(() -> "Someone for night walks & stargazing".equals(mine(null).optString("aboutOpponent")), 5000));

        TextWithLabel body = screen.findViewById(R.id.profile_bodytype_group);
        tap(host, body);
        Dialog dialog = ShadowDialog.getLatestDialog();
        host.run(200);
        tap(host, (View) find(dialog.getWindow().getDecorView(), TextView.class, text("Athletic")).getParent());
        assertTrue(host.runUntil(() -> "2".equals(mine("personSelect").optString("bodyType")), 5000));
        assertEquals("Athletic", body.getTextView().getText().toString());

        // The height dialog's bar spans the range the layout gives the selector (100..250).
        SeekBarRangeSelector height = screen.findViewById(R.id.profile_height_group);
        SeekBar bar = find(enter(height, "175").getWindow().getDecorView(), SeekBar.class, v -> true);
        assertEquals(250, bar.getMax());
        assertEquals(175, bar.getProgress());
        assertTrue(host.runUntil(() -> mine(null).optInt("height") == 175, 5000));
        assertEquals("175", height.valueView.getText().toString());

        tap(host, screen.findViewById(R.id.profile_location_group));
        assertTrue(host.runUntil(() -> host.top() instanceof LocationSelectorActivity, 5000));
        // A region of the country (of three) and its city, named otherwise, can be chosen.
        GridView places = host.top().findViewById(R.id.location_grid_view);
        assertTrue(host.runUntil(() -> places.getCount() == 3, 5000));
        clickItem(places, "Bavaria");
        assertTrue(host.runUntil(() -> places.getCount() == 1, 5000));
        clickItem(places, "Munich");
        assertTrue(host.runUntil(() -> "Munich".equals(mine(null).optString("currCity")), 5000));
        assertTrue(host.runUntil(() -> "Munich".equals(AppState.instance.cache.city), 5000));
        assertEquals("Bavaria, Munich", value(screen, R.id.profile_location_group));
        // the search's location offers my city and my country
        screen.finish();
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        main.findViewById(R.id.main_toolbar_right_icon).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SearchSettingsActivity, 5000));
        host.top().findViewById(R.id.search_location).performClick();
        host.run(200);
        View choices = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Munich", ((TextView) choices.findViewById(R.id.location_selector_city)).getText().toString());
        assertEquals("Germany", ((TextView) choices.findViewById(R.id.location_selector_country)).getText().toString());
    }

    /** Job 15: privacy switches go to the server (auto-login to the device) and read back when the tab opens again. */
    @Test
    public void changesPrivacySettings() throws Exception {
        main = new Member("Cem").signUp(host, false);
        UpdateUserActivity screen = openSettings(R.id.user_settings_privacy);
        LabelWithCheckBox online = screen.findViewById(R.id.privacy_show_me_online);
        assertTrue(online.isChecked());
        online.performClick();
        screen.<LabelWithCheckBox>findViewById(R.id.privacy_show_my_age).performClick();
        screen.<LabelWithCheckBox>findViewById(R.id.privacy_auto_login).performClick();
        tap(host, screen.findViewById(R.id.privacy_allow_adult_content));
        assertTrue(host.runUntil(() -> "false".equals(setting("SHOW_ME_ONLINE")) && "false".equals(setting("SHOW_MY_AGE"))
                && "false".equals(setting("ALLOW_ADULT_CONTENT")), 5000));
        assertEquals("false", MainActivity.appManager.preferences.get("AUTO_LOGIN"));

        screen.finish();
        screen = openSettings(R.id.user_settings_privacy);
        assertFalse(screen.<LabelWithCheckBox>findViewById(R.id.privacy_show_me_online).isChecked());
        assertFalse(screen.<LabelWithCheckBox>findViewById(R.id.privacy_show_my_age).isChecked());
        assertFalse(screen.<LabelWithCheckBox>findViewById(R.id.privacy_auto_login).isChecked());
        assertTrue(screen.<LabelWithCheckBox>findViewById(R.id.privacy_accept_comments).isChecked());
    }

    /**
     * Job 16: message filters stop the messages they name (the same sex, strangers, no-photo senders, other ages and
     * countries); "only verified people" is offered to photo-verified members only.
     */
    @Test
    public void setsMessageFilter() throws Exception {
        main = new Member("Dan").signUp(host, false);
        long dan = AppState.instance.cache.userId;
        Peer bob = Peer.signUp("Bob", "M"), eve = Peer.signUp("Eve", "F");
        UpdateUserActivity screen = openSettings(R.id.user_settings_message_filter);
        screen.<LabelWithCheckBox>findViewById(R.id.filter_block_opposite_sex).performClick();
        assertTrue(host.runUntil(() -> "M".equals(setting("BLOCKED_SEX")), 5000));
        assertFalse(writes(bob, dan));
        assertTrue(writes(eve, dan));
        screen.finish();
        screen = openSettings(R.id.user_settings_message_filter);
        assertTrue(screen.<LabelWithCheckBox>findViewById(R.id.filter_block_opposite_sex).isChecked());
        for (int box : new int[]{R.id.filter_block_allpeople, R.id.filter_block_without_photo}) {
            screen.<LabelWithCheckBox>findViewById(box).performClick();
            host.run(500);
            assertFalse(writes(eve, dan));
            screen.<LabelWithCheckBox>findViewById(box).performClick();
            host.run(500);
        }
        // A member Dan has written to is a contact.
        screen.<LabelWithCheckBox>findViewById(R.id.filter_block_allpeople).performClick();
        Peer.http(AppState.instance.label, "/rest/msg/sendmsg", "profileId", String.valueOf(eve.id), "content", "Hi");
        assertTrue(writes(eve, dan));
        screen.<LabelWithCheckBox>findViewById(R.id.filter_block_allpeople).performClick();
        // Eve (born 1991) is past an age range of 18 - 30, and from no allowed country.
        for (String to : new String[]{"30", "99"}) {
            screen.findViewById(R.id.filter_accept_agerange).performClick();
            Dialog range = ShadowDialog.getLatestDialog();
            ViewGroup bars = (ViewGroup) find(range.getWindow().getDecorView(), EditText.class, v -> true).getParent();
            ((EditText) bars.getChildAt(bars.getChildCount() - 1)).setText(to);
            ((AlertDialog) range).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(host.runUntil(() -> ("18 - " + to).equals(setting("ALLOWED_AGES")), 5000));
            assertEquals(to.equals("99"), writes(eve, dan));
        }
        for (int list : new int[]{R.id.filter_block_countries, R.id.filter_allow_countries}) {
            tap(host, screen.findViewById(list));
            Dialog countries = ShadowDialog.getLatestDialog();
            tap(host, (View) find(countries.getWindow().getDecorView(), TextView.class, text("Germany")).getParent());
            tap(host, ((AlertDialog) countries).getButton(AlertDialog.BUTTON_POSITIVE));
        }
        assertTrue(host.runUntil(() -> setting("ALLOWED_COUNTRIES") != null && setting("BLOCKED_COUNTRIES") != null, 5000));
        assertFalse(writes(eve, dan));
        screen.<LabelWithCheckBox>findViewById(R.id.filter_only_vip_people).performClick();
        assertTrue(host.runUntil(() -> "true".equals(setting("ONLY_VIP_MEMBERS")), 5000));

        LabelWithCheckBox verified = screen.findViewById(R.id.filter_only_verified_people);
        verified.performClick();
        host.run(300);
        assertFalse(verified.isChecked());
        assertEquals(null, setting("ONLY_VERIFIED_PEOPLE"));

        // Once the server has verified the member's photo, the filter is taken.
        Store store = StandInServer.forApp().store;
        synchronized (store) {
            Store.account(store.members.get(AppState.instance.cache.userId)).put("photoVerified", "VE");
        }
        screen.<LabelWithCheckBox>findViewById(R.id.filter_block_without_photo).performClick();
        assertTrue(host.runUntil(() -> "true".equals(setting("BLOCKED_WITHOUT_PHOTO")), 5000));
        host.run(300);
        verified.performClick();
        assertTrue(host.runUntil(() -> "true".equals(setting("ONLY_VERIFIED_PEOPLE")), 5000));
        assertTrue(verified.isChecked());
    }

    /** Job 17: the notification switches are kept on the device and read back. */
    @Test
    public void changesNotificationSettings() throws Exception {
        main = new Member("Eva").signUp(host, true);
        UpdateUserActivity screen = openSettings(R.id.user_settings_notifications);
        LabelWithCheckBox alerts = screen.findViewById(R.id.notify_alerts);
        assertTrue(alerts.isChecked());
        alerts.performClick();
        assertEquals("false", MainActivity.appManager.preferences.get("NOTIFY_ALERTS"));
        screen.finish();
        screen = openSettings(R.id.user_settings_notifications);
        assertFalse(screen.<LabelWithCheckBox>findViewById(R.id.notify_alerts).isChecked());
        assertTrue(screen.<LabelWithCheckBox>findViewById(R.id.notify_inside_alerts).isChecked());
    }

    /** Job 18: a theme picked on the theme screen is kept and applied to the screens opened after it. */
    @Test
    public void changesTheme() throws Exception {
        main = new Member("Fay").signUp(host, true);
        UpdateUserActivity screen = openSettings(R.id.user_settings_edit_account);
        tap(host, screen.findViewById(R.id.account_theme_layout));
        assertTrue(host.runUntil(() -> host.top() instanceof ThemeActivity, 5000));
        ThemeActivity themes = (ThemeActivity) host.top();
        RecyclerView grid = themes.findViewById(R.id.theme_recyclerview);
        grid.getChildAt(1).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ThemeActivity && host.top() != themes, 5000));
        assertEquals(primary(new ContextThemeWrapper(main, R.style.AppTheme_Blue)), primary(host.top()));
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.top() != main, 5000));
        assertEquals(primary(new ContextThemeWrapper(main, R.style.AppTheme_Blue)), primary(host.top()));
    }


    /** Job 14: photos picked from the gallery are uploaded; one is made the profile photo, one deleted. */
    @Test
    public void managesPhotos() throws Exception {
        main = new Member("Ida").signUp(host, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        UpdateUserActivity screen = openSettings(R.id.user_settings_myphotos);
        // Facebook is off: no button offers its photos. A tap on the avatar picture opens the avatars to choose from.
        assertEquals(View.GONE, screen.findViewById(R.id.facebook_fetch_photos).getVisibility());
        tap(host, screen.findViewById(R.id.photos_avatar_photo));
        ViewGroup avatars = ShadowDialog.getLatestDialog().findViewById(R.id.photos_avatar_list_layout);
        assertTrue(host.runUntil(() -> avatars.getChildCount() == 20, 5000));
        avatars.getChildAt(2).performClick();
        assertTrue(host.runUntil(() -> mine(null).optLong("avatarId") == 3, 5000));
        // With no photo yet the gallery picker opens; it answers request 3 with the picked images.
        for (int i = 0; i < 2; i++) {
            screen.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(screen, i))));
            int count = i + 1;
            assertTrue(host.runUntil(() -> photos().size() == count, 10000));
        }
        assertTrue(host.runUntil(() -> screen.photosFragment.photoAdapter.getCount() >= 2, 5000));
        long first = photos().get(0).getLong("id"), second = photos().get(1).getLong("id");
        assertEquals("A", photos().get(0).getString("status"));
        // her own photo full screen counts her photos, after an upload and after a delete
        assertEquals("1 / 2", ownCount(screen));

        photoMenu(screen, second, R.id.action_make_profile);
        assertTrue(host.runUntil(() -> "A".equals(photo(second)) && "N".equals(photo(first)), 5000));
        photoMenu(screen, first, R.id.action_delete);
        assertTrue(host.runUntil(() -> photos().size() == 1, 5000));
        assertTrue(host.runUntil(() -> AppState.instance.cache.accountId == second, 5000));
        assertEquals("1 / 1", ownCount(screen));
    }

    /**
     * Jobs 21 and 22: another member's profile opens from the search grid, shows the place and interests and counts his
     * photos; interest, report and block reach the server; his other profiles (those of his device) are listed.
     */
    @Test
    public void viewsAndActsOnAProfile() throws Exception {
        Store store = StandInServer.forApp().store;
        long gus;
        synchronized (store) {
            JSONObject p = store.addMember("Gus", "gus" + System.nanoTime() + "@example.org", "pw", 0, "M", "en");
            p.put("aboutMe", "I love hiking.").put("interests", "Chess").put("currCity", "Izmir").put("currCountry", "Turkey")
                    .put("deviceId", "gus-phone");
            gus = Store.id(p);
            store.addMember("Gil", "gil" + System.nanoTime() + "@example.org", "pw", 0, "M", "en").put("deviceId", "gus-phone");
        }
        main = new Member("Hana").signUp(host, true);
        for (int i = 0; i < 2; i++) {
            assertTrue(new FileUploader(null, main, "stubs/server/img/nextmatch_gift.png", "profilePhoto", null, null, null)
                    .upload(String.valueOf(gus)).getBoolean("successful"));
        }
        assertTrue(host.runUntil(() -> grid(gus) != null, 10000));
        GridView grid = grid(gus);
        int at = 0;
        while (((User) grid.getAdapter().getItem(at)).userId != gus) at++;
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
        assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity, 5000));
        ProfileActivity profile = (ProfileActivity) host.top();
        assertTrue(host.runUntil(() -> find(profile.getWindow().getDecorView(), TextView.class, text("I love hiking.")) != null, 10000));
        assertTrue(String.valueOf(profile.<TextView>findViewById(R.id.user_profile_name).getText()).startsWith("Gus"));
        assertTrue(find(profile.getWindow().getDecorView(), TextView.class, text("Chess")) != null);
        assertTrue(String.valueOf(profile.<TextView>findViewById(R.id.textViewLocation).getText()).startsWith("Izmir, Turkey"));
        TextView count = profile.findViewById(R.id.textViewProfileCount);
        assertTrue(host.runUntil(() -> "1 / 2".contentEquals(count.getText()), 5000));
        // A photo opened full screen is voted on and commented.
        tap(host, find(profile.findViewById(R.id.profile_photo_pager), ImageView.class, v -> v.hasOnClickListeners() && v.getLeft() == 0));
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoActivity, 5000));
        Activity photo = host.top();
        host.run(500);
        tap(host, find(photo.getWindow().getDecorView(), TextView.class, text("Like")));
        tap(host, find(photo.getWindow().getDecorView(), TextView.class, text("Comment")));
        assertTrue(host.runUntil(() -> host.top() instanceof com.mobile.eris.activity.CommentActivity, 5000));
        host.top().<TextView>findViewById(R.id.comment_text).setText("Nice view");
        tap(host, find(host.top().getWindow().getDecorView(), TextView.class, text("Send")));
        assertTrue(host.runUntil(() -> {
            synchronized (store) {
                return store.votes.stream().anyMatch(v -> v.optLong("toProfileId") == gus && "L".equals(v.optString("value")))
                        && store.comments.stream().anyMatch(c -> "Nice view".equals(c.optString("message")));
            }
        }, 5000));
        host.top().finish();
        photo.finish();
        assertTrue(host.runUntil(() -> host.top() == profile, 5000));

        shadowOf(profile).clickMenuItem(R.id.action_show_interest);
        assertTrue(host.runUntil(() -> relation(gus, 1), 5000));

        profile.findViewById(R.id.profile_report_abuse_btn).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        find(report.getWindow().getDecorView(), Spinner.class, v -> true).setSelection(1);
        host.run(200);
        find(report.getWindow().getDecorView(), EditText.class, v -> true).setText("Not a real person & no photos");
        ((AlertDialog) report).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> {
            synchronized (store) {
                return store.reports.stream().anyMatch(r -> r.optLong("profileId") == gus && "F".equals(r.optString("abuseType"))
                        && "Not a real person & no photos".equals(r.optString("comment")));
            }
        }, 5000));

        shadowOf(profile).clickMenuItem(R.id.action_block);
        assertTrue(host.runUntil(() -> relation(gus, 2), 5000));
        shadowOf(profile).clickMenuItem(R.id.action_unblock);
        assertTrue(host.runUntil(() -> !relation(gus, 2), 5000));
        // The Block button at the profile's bottom says what it does and blocks once confirmed.
        TextView block = profile.findViewById(R.id.profile_block_btn);
        assertEquals("Block", block.getText().toString());
        block.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> relation(gus, 2), 5000));

        shadowOf(profile).clickMenuItem(R.id.action_other_profiles);
        assertTrue(host.runUntil(() -> host.top() instanceof OtherProfilesActivity, 5000));
        GridView others = host.top().findViewById(R.id.people_grid_view);
        assertTrue(host.runUntil(() -> others.getAdapter() != null && others.getAdapter().getCount() == 1 && find(others.getAdapter()
                .getView(0, null, others), TextView.class, v -> v.getText().toString().startsWith("Gil")) != null, 10000));
        assertEquals("1", host.top().<TextView>findViewById(R.id.other_profiles_count).getText().toString());
        host.top().finish();
    }

    /** Logs out through the drawer, so that the next test starts from the login screen. */
    @After
    public void logOut() {
        if (main != null && AppState.instance.cache != null) {
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
            host.run(200);
        }
    }

    // ---- helpers ----

    /** Logs out and logs the member in again through the login screen. */
    private void logIn(Member member) {
        logOut();
        main = member.logIn(host);
    }

    /** Opens the drawer's settings page and one of its entries; gives the settings screen. */
    private UpdateUserActivity openSettings(int entry) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        host.run(200);
        main.findViewById(entry).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity, 5000));
        host.run(500);
        return (UpdateUserActivity) host.top();
    }

    /** Whether the peer's message reaches the member. */
    private static boolean writes(Peer peer, long to) throws Exception {
        return peer.call("/rest/msg/sendmsg", "profileId", String.valueOf(to), "content", "Hello").getBoolean("successful");
    }

    /** The value a labelled field of the screen shows. */
    private static String value(Activity screen, int field) {
        return String.valueOf(((TextWithLabel) screen.findViewById(field)).getTextView().getText());
    }

    /** Taps a text field, types the value into its dialog and confirms. */
    private Dialog enter(View field, String value) {
        tap(host, field);
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, v -> true).setText(value);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(300);
        return dialog;
    }

    /** The member's record (or a part of it) as the server stores it. */
    private JSONObject mine(String part) {
        try {
            Store store = StandInServer.forApp().store;
            synchronized (store) {
                JSONObject p = store.members.get(AppState.instance.cache.userId);
                return new JSONObject((part == null ? p : p.getJSONObject(part)).toString());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Store store() {
        try {
            return StandInServer.forApp().store;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The member's profile photos as the server stores them, oldest first. */
    private java.util.List<JSONObject> photos() {
        Store store = store();
        synchronized (store) {
            java.util.List<JSONObject> rows = new java.util.ArrayList<>();
            for (JSONObject f : store.files.values()) {
                if (f.optLong("personId") == AppState.instance.cache.userId && "P".equals(f.optString("fileType"))) rows.add(f);
            }
            return rows;
        }
    }

    private String photo(long id) {
        for (JSONObject f : photos()) if (f.optLong("id") == id) return f.optString("status");
        return null;
    }

    /** A small picture in the app's cache folder, as a gallery would hand it over. */
    private static File picture(Context context, int n) throws Exception {
        File file = new File(context.getCacheDir(), "picked" + n + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(n == 0 ? Color.RED : Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Opens a photo from the photos grid full screen and picks an item of its menu. */
    private void photoMenu(UpdateUserActivity screen, long fileId, int item) {
        GridView grid = screen.photosFragment.photosGrid;
        int[] at = {-1};
        assertTrue(host.runUntil(() -> {
            for (at[0] = grid.getAdapter().getCount() - 1; at[0] >= 0; at[0]--) {
                if (Long.valueOf(fileId).equals(id(grid.getAdapter().getItem(at[0])))) return true;
            }
            return false;
        }, 5000));
        View cell = grid.getAdapter().getView(at[0], null, grid);
        find(cell, ImageView.class, View::hasOnClickListeners).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoActivity, 5000));
        PhotoActivity photos = (PhotoActivity) host.top();
        // the screen shows and records the tapped photo before its menu acts on it
        assertTrue(host.runUntil(() -> Long.valueOf(fileId).equals(photos.currentPhotoId), 5000));
        host.run(300);
        photos.findViewById(R.id.photos_menu).performClick();
        photos.photosMenu.getMenu().performIdentifierAction(item, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity, 5000));
    }

    /** Opens her first photo full screen by a finger on the photos grid; gives its counter and goes back. */
    private String ownCount(UpdateUserActivity screen) {
        host.run(500);
        Member.tap(host, find(screen.photosFragment.photosGrid.getChildAt(1), ImageView.class, View::hasOnClickListeners));
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoActivity, 5000));
        host.run(500);
        String count = ((TextView) host.top().findViewById(R.id.textViewFullscreenPhotosCount)).getText().toString();
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity, 5000));
        return count;
    }

    private static Object id(Object item) {
        return item instanceof MessageRecord ? ((MessageRecord) item).messageId : item;
    }

    /** Whether the server holds a relation of the type (1 interest, 2 block) from the member to the other. */
    private boolean relation(long other, int type) {
        Store store = store();
        synchronized (store) {
            try {
                return store.findRelation(AppState.instance.cache.userId, other, type) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The grid on the main screen that lists the member. */
    private GridView grid(long member) {
        return find(main.getWindow().getDecorView(), GridView.class, g -> {
            for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++) {
                Object item = g.getAdapter().getItem(i);
                if (item instanceof User && Long.valueOf(member).equals(((User) item).userId)) return true;
            }
            return false;
        });
    }

    /** A user setting as the server stores it for the member; null when never set. */
    private String setting(String key) {
        try {
            JSONArray list = mine("personSelect").getJSONArray("userSettingList");
            for (int i = 0; i < list.length(); i++) {
                if (key.equals(list.getJSONObject(i).getString("parameter"))) return list.getJSONObject(i).getString("value");
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the row of a list or grid that shows the text. */
    private void clickItem(AbsListView list, String label) {
        assertTrue(host.runUntil(() -> find(list, TextView.class, text(label)) != null, 5000));
        View row = find(list, TextView.class, text(label));
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.run(200);
    }

    /** The colorPrimary of a context's theme. */
    private static int primary(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * Scrolls the page's own scroll view to bring the view up, then taps the screen at its middle, as a finger does.
     * The host draws no frames, so a scroll the page began is brought to its end first (a page still scrolling takes
     * the touch itself).
     */
    static void tap(AppHost host, View view) {
        int[] at = new int[2], top = new int[2];
        host.run(300);
        for (View page = view; page.getParent() instanceof View; page = (View) page.getParent()) {
            page.computeScroll(); // as a drawn frame does: a scroll the page began comes to its end
            if (!(page instanceof ScrollView)) continue;
            view.getLocationInWindow(at);
            page.getLocationInWindow(top);
            page.scrollBy(0, at[1] - top[1]);
        }
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
    }

    /** The first view of the type under root that passes the test. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Predicate<TextView> text(String s) {
        return v -> s.contentEquals(v.getText());
    }
}
