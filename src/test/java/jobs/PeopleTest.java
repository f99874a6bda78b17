/*
 * Drives the app's screens under Robolectric to check how members are found and listed: search
 * filters, the newest-members tab, matches, visitors, badges, the photo stack, favourites and
 * blocks, and travel plans. Each test creates members by signing up through the app, by adding
 * them to the server's Store directly or through Peer. It then acts on views and waits through the
 * host until both the Store and the lists on screen show the expected result. AppState.instance
 * and SessionManager hold the session of whichever member logged in last, so signUp and logIn
 * always log out first, and @After logs out again. The static helpers walk view trees: texts joins
 * TextView texts with '|', rows joins them for each grid row, and grid, row, word and click find a
 * target by the text it shows.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MatchesActivity;
import com.mobile.eris.activity.PhotoStackActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.activity.SearchSettingsActivity;
import com.mobile.eris.activity.TravelCreatorActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.account.ui.SearchTabsAdapter;
import app.api.mapper.AppState;
import app.model.ProfileDetails;
import app.support.FileUploader;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.travel.TravelPagerAdapter;
import host.AppHost;
import server.StandInServer;
import server.Store;

/** Discover people: search filters, photo stack, visitors, favourites and blocks, travel plans, badges. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Every wait goes through this host: run(ms) lets that much time pass, and runUntil(condition,
     * ms) returns whether the condition held in time, which the tests assert.
     */
    private final AppHost host = new AppHost();

    /**
     * The member's sex choice, a reset (back to the sex opposite to the member's own) and the photo filter are saved
     * with search_updatecriteria and change who is listed.
     */
    @Test
    public void searchFiltersChangeWhoIsListed() throws Exception {
        // The searcher signed up last is male, and the default listing shows the opposite sex, so
        // at first only the two female members should be listed.
        signUp(new Member("Max"), false);
        signUp(new Member("Eve"), true);
        MainActivity zoe = signUp(new Member("Zoe"), true);
        // Right after that sign-up, cache.userId is the member just created, so the photo goes to
        // her. This is what lets the photo filter later keep her and drop the other female member.
        assertTrue(new FileUploader(null, zoe, "stubs/server/img/nextmatch_gift.png", "profilePhoto", null, null, null)
                .upload(String.valueOf(AppState.instance.cache.userId)).getBoolean("successful"));
        Member tom = new Member("Tom");
        MainActivity main = signUp(tom, false);
        assertTrue(host.runUntil(() -> shown(main).contains("Eve") && shown(main).contains("Zoe"), 10000));
        assertFalse(shown(main).contains("Max"));

        SearchSettingsActivity settings = openSearchSettings(main);
        settings.findViewById(R.id.search_iam_looking_for).performClick();
        host.run(200);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.signup_gender_male));
        // This criteria object is taken once and read again on every poll below, so these checks
        // rely on the server updating it in place.
        JSONObject criteria = store().memberByEmail(tom.email).getJSONObject("searchCriteria");
        assertTrue(host.runUntil(() -> "M".equals(criteria.optString("sex")), 5000));
        // Confirming returns to the main screen; the wait checks that main is on top again and
        // that the listing has switched to the male member.
        settings.findViewById(R.id.search_ok).performClick();
        assertTrue(host.runUntil(() -> host.top() == main && shown(main).contains("Max") && !shown(main).contains("Eve"), 10000));

        settings = openSearchSettings(main);
        // The delete action resets the criteria, so sex falls back to the opposite of the
        // searcher's own, "F" here.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        host.run(500);
        settings.findViewById(R.id.search_has_photo).performClick();
        // The reset and the photo flag are both saved; only the female member with a photo passes
        // both.
        assertTrue(host.runUntil(() -> criteria.optBoolean("hasPhoto") && "F".equals(criteria.optString("sex")), 5000));
        Member.tap(host, word(settings.findViewById(R.id.searchToolbar), settings.getString(R.string.general_okay)));
        assertTrue(host.runUntil(() -> host.top() == main && shown(main).contains("Zoe") && !shown(main).contains("Eve")
                && !shown(main).contains("Max"), 10000));
    }

    /**
     * Taps the toolbar's text (not an icon) and waits until the settings screen is on top; the
     * travel test also uses this to read the searchType extra.
     */
    private SearchSettingsActivity openSearchSettings(MainActivity main) {
        Member.tap(host, word(main.findViewById(R.id.main_toolbar), main.getString(R.string.search_settings)));
        assertTrue(host.runUntil(() -> host.top() instanceof SearchSettingsActivity, 5000));
        return (SearchSettingsActivity) host.top();
    }

    /** Job 19: a tile shows the distance the server computed and the photo count; New lists the newest members first. */
    @Test
    public void searchTilesShowDistanceAndPhotosAndNewListsNewestFirst() throws Exception {
        Member tom = new Member("Tom");
        JSONObject me, una;
        // The Store is locked while members are added, as in every direct write these tests make
        // to it.
        synchronized (store()) {
            me = store().addMember(tom.name, tom.email, tom.password, 0, "M", "en").put("lat", 52.52).put("lng", 13.405);
            // Una joined long ago but logged in last, Vera joined last.
            una = store().addMember("Una", "una" + System.nanoTime() + "@example.org", "pw", 0, "F", "en")
                    .put("crDate", Store.now() - 40 * 86400000L).put("lat", 48.1351).put("lng", 11.582);
            store().addMember("Vera", "vera" + System.nanoTime() + "@example.org", "pw", 0, "F", "en")
                    .put("loginDate", Store.now() - 86400000L);
        }
        // The member already exists in the Store, so it logs in rather than signing up.
        MainActivity main = logIn(tom);
        // Two uploads under the seeded member's id give her tile a photo count of 2.
        for (int i = 0; i < 2; i++) {
            assertTrue(new FileUploader(null, main, "stubs/server/img/nextmatch_gift.png", "profilePhoto", null, null, null)
                    .upload(String.valueOf(Store.id(una))).getBoolean("successful"));
        }
        // Tab index 2 holds the grid of newest members, reached through the adapter's pages array.
        main.getPageTabs().getTabAt(2).select();
        ViewPager pager = ProfileTest.find(main.findViewById(R.id.dynamic_content), ViewPager.class, v -> true);
        GridView newest = ((SearchTabsAdapter) pager.getAdapter()).pages[2].grid;
        assertTrue(host.runUntil(() -> newest.getAdapter() != null && row(newest, "Una") >= 0 && row(newest, "Vera") >= 0, 10000));
        // A smaller row index means listed earlier: the member created last must come before the
        // one who only logged in last.
        assertTrue(row(newest, "Vera") < row(newest, "Una"));
        // getView with a null convertView builds a fresh tile for that position, so the check does
        // not depend on which rows are on screen.
        View tile = newest.getAdapter().getView(row(newest, "Una"), null, newest);
        // The expected text is the Store's own distance, rounded, plus " km": 504.4 km would read
        // "504 km".
        assertEquals(Math.round(Store.distanceKm(una, me)) + " km", ((TextView) tile.findViewById(R.id.textViewDistance)).getText().toString());
        assertEquals("2", ((TextView) tile.findViewById(R.id.textViewSearchPhotosCount)).getText().toString());
    }

    /** My matches lists both matches that the next-match game saved one right after the other. */
    @Test
    public void myMatchesKeepsTwoMatchesSavedInARow() throws Exception {
        MainActivity main = signUp(new Member("Max"), false);
        // Both matches go straight into the local cache, one right after the other. Each carries
        // its name in the bio field, which is the text the grid is then searched for, and
        // setUpdated gets a fresh Store id for each.
        for (String name : new String[]{"Una", "Vera"}) {
            ProfileDetails match = new ProfileDetails();
            match.setBio(name);
            match.setJob("30");
            match.setGender("F");
            match.setHobby("DE");
            match.setSchool("Berlin");
            match.setUpdated(store().newId());
            match.setHeight(Store.now());
            ReservoirCache.getInstance().saveMatch(match);
        }
        // Opening My matches from the drawer must show both cached matches.
        main.onNavigationItemSelected(navItem(main, R.id.nav_my_matches));
        assertTrue(host.runUntil(() -> host.top() instanceof MatchesActivity, 5000));
        GridView grid = host.top().findViewById(R.id.matches_grid_view);
        assertTrue(host.runUntil(() -> rows(grid, new StringBuilder()).toString().contains("Una")
                && rows(grid, new StringBuilder()).toString().contains("Vera"), 5000));
        // Finishing the matches screen returns to the main screen, from which @After logs out.
        host.top().finish();
    }

    /**
     * A visit shows in the visited member's Visitors list, and removing its row deletes the visit
     * on the server.
     */
    @Test
    public void visitorsListShowsWhoVisitedAndRemovesThem() throws Exception {
        Member max = new Member("Max");
        signUp(max, false);
        MainActivity eve = signUp(new Member("Eve"), true);
        visit(eve, "Max");
        // Logging back in makes cache.userId the visited member's id, which is read just below.
        MainActivity main = logIn(max);
        main.onNavigationItemSelected(navItem(main, R.id.nav_visitors));
        assertTrue(host.runUntil(() -> shown(main).contains("Eve"), 10000));

        removeRow(main, "Eve");
        long me = AppState.instance.cache.userId;
        // In a visit record, secondPersonId is the visited member (openProfile waits on
        // firstPersonId, the visitor). So this waits until no visit to him is left and the row is
        // gone.
        assertTrue(host.runUntil(() -> Store.filter(store().visitors, v -> v.optLong("secondPersonId") == me).isEmpty()
                && !shown(main).contains("Eve"), 10000));
    }

    /**
     * One visit must raise the visitors badge on the bottom bar to "+1" and the chat state's
     * visitor count to 1.
     */
    @Test
    public void badgesShowWhatTheServerCounts() throws Exception {
        Member max = new Member("Max");
        signUp(max, false);
        visit(signUp(new Member("Eve"), true), "Max");
        MainActivity main = logIn(max);
        TextView dot = main.findViewById(R.id.main_bottom_visitors_dot);
        assertTrue(host.runUntil(() -> "+1".equals(dot.getText().toString()) && dot.getVisibility() == View.VISIBLE, 10000));
        assertEquals(1, AppState.instance.chatState.visitorCount);
    }


    /** The photo stack shows Bob's photo with his online state, and a like there votes for his profile photo. */
    @Test
    public void photoStackShowsPhotosAndLikesThem() throws Exception {
        // Peer.signUp creates the male member on the server without the app; his session is closed
        // at the end.
        Peer bob = Peer.signUp("Bob", "M");
        // Bob's photo goes up through the app's uploader, which files it under the profileId it sends.
        assertTrue(new FileUploader(null, signUp(new Member("Max"), false), "stubs/server/img/nextmatch_gift.png", "profilePhoto",
                null, null, null).upload(String.valueOf(bob.id)).getBoolean("successful"));
        // A female member signs up, so the opposite-sex search lists him.
        MainActivity main = signUp(new Member("Ada"), true);
        assertTrue(host.runUntil(() -> shown(main).contains("Bob"), 10000));
        main.onNavigationItemSelected(navItem(main, R.id.nav_photos));
        assertTrue(host.runUntil(() -> host.top() instanceof PhotoStackActivity
                && texts(((PhotoStackActivity) host.top()).cardStack, new StringBuilder()).toString().contains("Bob"), 10000));
        // The online indicator is checked by the drawable resource it was created from, through
        // Robolectric's shadow.
        ImageView online = ((PhotoStackActivity) host.top()).cardStack.findViewById(R.id.imageViewStatus);
        assertEquals(R.drawable.icon_online, shadowOf(online.getDrawable()).getCreatedFromResId());

        // A finger on No's word passes Bob's photo (his is the last card, so it stays) without a like; one on Yes likes it.
        View stack = host.top().getWindow().getDecorView();
        ProfileTest.tap(host, ProfileTest.find(stack, TextView.class, ProfileTest.text("No")));
        // A second passes with no vote stored, to show that the No tap added none.
        host.run(1000);
        assertTrue(store().votes.isEmpty());
        ProfileTest.tap(host, ProfileTest.find(stack, TextView.class, ProfileTest.text("Yes")));
        assertTrue(host.runUntil(() -> !store().votes.isEmpty(), 10000));
        // After one Yes there is exactly one vote to read. Its typeId must match the
        // profilePhotoId the Store gives for his profile, which ties the like to that photo.
        JSONObject vote = store().votes.get(0);
        assertEquals(bob.id, vote.getLong("toProfileId"));
        assertEquals("PI", vote.getString("type"));
        assertEquals("L", vote.getString("value"));
        assertEquals(store().view(store().member(bob.id), null).getLong("profilePhotoId"), vote.getLong("typeId"));
        // The heart's word likes it as well; the settings' word opens the stack's search filter.
        synchronized (store()) {
            // Votes are cleared under the lock, so the next wait sees only the vote made by the
            // heart's word.
            store().votes.clear();
        }
        ProfileTest.tap(host, word(stack, "Like"));
        assertTrue(host.runUntil(() -> !store().votes.isEmpty() && store().votes.get(0).optLong("toProfileId") == bob.id, 10000));
        ProfileTest.tap(host, word(stack, "Filter"));
        assertTrue(host.runUntil(() -> host.top() instanceof SearchSettingsActivity
                && "photoStack".equals(host.top().getIntent().getStringExtra("searchType")), 5000));
        // Closes the peer's session.
        bob.close();
    }

    /**
     * A profile's interest and block actions create relations of types 1 and 2, and removing rows
     * from the favourites and block lists deletes them again.
     */
    @Test
    public void favouritesAndBlockListShowAndRemoveRelations() throws Exception {
        Member max = new Member("Max");
        long maxId;
        synchronized (store()) {
            // This member is only added to the Store and never logs in through the app.
            maxId = Store.id(store().addMember(max.name, max.email, max.password, 0, "M", "en"));
        }
        MainActivity eve = signUp(new Member("Eve"), true);
        // Read right after sign-up, so this is the id of the member acting in this test.
        long eveId = AppState.instance.cache.userId;
        // Max is offline, so his profile shows when he was last seen.
        ProfileActivity profile = openProfile(eve, "Max");
        TextView seen = profile.findViewById(R.id.textViewLastSeen);
        assertTrue(host.runUntil(() -> seen.getVisibility() == View.VISIBLE && seen.getText().length() > 0, 5000));
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_interest));
        assertTrue(host.runUntil(() -> relations(eveId, 1) == 1, 10000));
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_block));
        // The block action asks for confirmation first; confirm presses the dialog's positive
        // button.
        confirm();
        assertTrue(host.runUntil(() -> relations(eveId, 2) == 1, 10000));
        profile.finish();
        assertTrue(host.runUntil(() -> host.top() == eve, 5000));

        // The favourites list the member Eve showed interest in, and a tap opens his profile.
        eve.onNavigationItemSelected(navItem(eve, R.id.nav_favorites));
        assertTrue(host.runUntil(() -> shown(eve).contains("Max"), 10000));
        GridView favourites = grid(eve.findViewById(R.id.dynamic_content), "Max");
        // A click on the favourites row must open his profile with his id as the PROFILE_ID extra.
        favourites.performItemClick(favourites.getAdapter().getView(row(favourites, "Max"), null, favourites), row(favourites, "Max"), 0);
        assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity && !host.top().isFinishing()
                && host.top().getIntent().getLongExtra("PROFILE_ID", 0) == maxId
                && host.top().findViewById(R.id.textViewLastSeen).getVisibility() == View.VISIBLE, 10000));
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == eve, 5000));
        removeRow(eve, "Max");
        assertTrue(host.runUntil(() -> relations(eveId, 1) == 0, 10000));
        // Tab 4 lists the blocked members: removing the row there takes the count of type 2
        // relations to 0.
        eve.getPageTabs().getTabAt(4).select();
        assertTrue(host.runUntil(() -> shown(eve).contains("Max"), 10000));
        removeRow(eve, "Max");
        assertTrue(host.runUntil(() -> relations(eveId, 2) == 0 && !shown(eve).contains("Max"), 10000));
    }

    @Test
    public void travelPlansAreCreatedBrowsedAnsweredAndDeleted() throws Exception {
        Member max = new Member("Max");
        MainActivity his = signUp(max, false);
        long maxId = AppState.instance.cache.userId;
        synchronized (store()) {
            // The seeded city and country are what his plan's row shows later as "Izmir, Turkey".
            store().members.get(maxId).put("currCity", "Izmir").put("currCountry", "Turkey");
        }
        // Tab 0 is the seekers' tab. Each travel is stored under "<member id>/<tab>", so member 7
        // would have "7/0" here and "7/1" for his offer.
        TravelCreatorActivity creator = openTravelCreator(his, 0);
        ProfileTest.tap(host, creator.findViewById(R.id.travel_looking_for));
        host.run(200);
        View choices = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Both choices are ticked in the multi-choice dialog before its positive button saves
        // them.
        assertTrue(click(choices, "Single") && click(choices, "Widowed"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The has-car toggle is the first change checked on the server, so the wait also checks
        // that the travel record now exists.
        ProfileTest.tap(host, creator.findViewById(R.id.travel_has_car));
        assertTrue(host.runUntil(() -> store().travels.containsKey(maxId + "/0")
                && store().travels.get(maxId + "/0").optBoolean("hasCar"), 10000));
        ProfileTest.tap(host, creator.findViewById(R.id.travel_accommodation));
        host.run(200);
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Hotel"));
        // Hotel is saved as accommodationType 1.
        assertTrue(host.runUntil(() -> store().travels.get(maxId + "/0").optInt("accommodationType") == 1, 10000));
        creator.finish();
        // An offer is saved with the country's code, and the cities of that country can be picked.
        creator = openTravelCreator(his, 1);
        ProfileTest.tap(host, creator.findViewById(R.id.travel_country));
        host.run(200);
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "France"));
        assertTrue(host.runUntil(() -> store().travels.containsKey(maxId + "/1")
                && "FR".equals(store().travels.get(maxId + "/1").optString("countryCode")), 10000));
        host.run(500);
        ProfileTest.tap(host, creator.findViewById(R.id.travel_city));
        host.run(200);
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Paris"));
        // The picked city is saved as the code the server's list gives for it.
        assertTrue(host.runUntil(() -> "5001".equals(store().travels.get(maxId + "/1").optString("cityCode")), 10000));
        // another country takes the city with it
        ProfileTest.tap(host, creator.findViewById(R.id.travel_country));
        host.run(200);
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Germany"));
        assertTrue(host.runUntil(() -> "DE".equals(store().travels.get(maxId + "/1").optString("countryCode")), 10000));
        // After the country changes, the earlier city's code must no longer be stored.
        assertNotEquals("5001", store().travels.get(maxId + "/1").optString("cityCode"));
        host.run(500);
        ProfileTest.tap(host, creator.findViewById(R.id.travel_city));
        host.run(200);
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Munich"));
        assertTrue(host.runUntil(() -> "2002".equals(store().travels.get(maxId + "/1").optString("cityCode")), 10000));
        ProfileTest.tap(host, creator.findViewById(R.id.travel_note));
        // The note dialog's only EditText takes the text before its positive button is tapped.
        ProfileTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class, v -> true).setText("By the sea");
        ProfileTest.tap(host, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertTrue(host.runUntil(() -> "By the sea".equals(store().travels.get(maxId + "/1").optString("note")), 10000));
        creator.finish();

        // A female member opens the travels pages and must see his plan.
        MainActivity eve = signUp(new Member("Eve"), true);
        eve.onNavigationItemSelected(navItem(eve, R.id.nav_travels));
        assertTrue(host.runUntil(() -> shown(eve).contains("Max"), 10000));
        assertEquals("travel", openSearchSettings(eve).getIntent().getStringExtra("searchType"));
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == eve, 5000));
        GridView grid = grid(eve.findViewById(R.id.dynamic_content), "Max");
        // his plan's row shows where he lives
        assertEquals("Izmir, Turkey", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.travel_profile_location)).getText().toString());
        // a row reused for a member with no city or country shows no place
        View cell = grid.getAdapter().getView(0, null, grid);
        app.model.User him = ((app.model.UserProfile) grid.getAdapter().getItem(0)).account;
        him.city = "";
        him.country = "";
        assertEquals("", ((TextView) grid.getAdapter().getView(0, cell, grid).findViewById(R.id.travel_profile_location)).getText().toString());
        // his offer's row shows the city he offers
        eve.getPageTabs().getTabAt(1).select();
        assertTrue(host.runUntil(() -> shown(eve).contains("Munich"), 10000));
        // The action button on his offer, once confirmed, must open a chat whose PROFILE_ID is his
        // id.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.travel_action_button).performClick();
        confirm();
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity
                && host.top().getIntent().getLongExtra("PROFILE_ID", 0) == maxId, 10000));
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == eve, 5000));

        // He logs in again; the seekers' creator must read back the car, the two statuses and the
        // accommodation saved earlier.
        creator = openTravelCreator(logIn(max), 0);
        assertTrue(((android.widget.CompoundButton) creator.findViewById(R.id.travel_has_car)).isChecked());
        assertEquals("Single, Widowed", ((com.mobile.eris.custom.TextWithLabel) creator.findViewById(R.id.travel_looking_for)).getTextView().getText().toString());
        assertEquals("Hotel", ((com.mobile.eris.custom.TextWithLabel) creator.findViewById(R.id.travel_accommodation)).getTextView().getText().toString());
        // Deleting the plan removes its "/0" record and returns to the main screen.
        Member.tap(host, word(creator.getWindow().getDecorView(), creator.getString(R.string.general_delete)));
        assertTrue(host.runUntil(() -> !store().travels.containsKey(maxId + "/0") && host.top() instanceof MainActivity, 10000));
    }

    /** Opens the travel pages from the drawer and the creator of a tab (0 seekers, 1 offers). */
    private TravelCreatorActivity openTravelCreator(MainActivity main, int tab) {
        // Each step waits 300 ms so the drawer page and then the selected tab are in place before
        // the pager is searched.
        main.onNavigationItemSelected(navItem(main, R.id.nav_travels));
        host.run(300);
        main.getPageTabs().getTabAt(tab).select();
        host.run(300);
        ViewPager pager = ProfileTest.find(main.findViewById(R.id.dynamic_content), ViewPager.class, v -> true);
        ((TravelPagerAdapter) pager.getAdapter()).fragments[tab].getView().findViewById(R.id.travel_creator).performClick();
        // The wait ends only once the creator has its travelData, so callers can act on its fields
        // at once.
        assertTrue(host.runUntil(() -> host.top() instanceof TravelCreatorActivity
                && ((TravelCreatorActivity) host.top()).travelData != null, 10000));
        return (TravelCreatorActivity) host.top();
    }

    /** How many relations of the type (1 interest, 2 block) the member has with others. */
    private static int relations(long from, int type) {
        // Counts relations of that type whose firstPersonId is the member, whoever they point to;
        // 0 when there are none.
        return Store.filter(store().relations, r -> r.optInt("relationType") == type && r.optLong("firstPersonId") == from).size();
    }

    /** Long-presses the row showing the name and removes it through the selection toolbar. */
    private void removeRow(MainActivity main, String name) {
        // The row is found by name each time, so this works on whichever tab is shown.
        GridView grid = grid(main.findViewById(R.id.dynamic_content), name);
        int at = row(grid, name);
        // The long-click listener is called directly with a freshly built row view, which starts
        // the selection mode whose toolbar holds the remove icon.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(at, null, grid), at, 0);
        main.findViewById(R.id.action_toolbar_remove_icon).performClick();
        confirm();
    }

    /** The view under root that shows the word. */
    static TextView word(View root, String word) {
        // Matches only a TextView whose whole text equals the word, so "Like" does not match
        // "Likes"; it returns null when no view matches.
        return ProfileTest.find(root, TextView.class, ProfileTest.text(word));
    }

    /** Answers yes to the confirmation dialog on screen. */
    private void confirm() {
        // The 200 ms let the confirmation dialog come up, so the latest dialog is the one asked.
        host.run(200);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the profile of the named person from the search grid, which the server counts as a visit. */
    private ProfileActivity openProfile(MainActivity main, String name) {
        assertTrue(host.runUntil(() -> shown(main).contains(name), 10000));
        GridView grid = grid(main.findViewById(R.id.dynamic_content), name);
        int at = row(grid, name);
        // The click passes the adapter's item id, as a real grid click does.
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, grid.getAdapter().getItemId(at));
        long me = AppState.instance.cache.userId;
        // The wait also needs a visit record whose firstPersonId is the viewer, so callers can
        // rely on the server having counted the visit.
        assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity
                && !Store.filter(store().visitors, v -> v.optLong("firstPersonId") == me).isEmpty(), 10000));
        return (ProfileActivity) host.top();
    }

    /**
     * Opens the named member's profile, closes it and waits until the given screen is on top
     * again.
     */
    private void visit(MainActivity main, String name) {
        openProfile(main, name).finish();
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
    }

    /**
     * Builds each row in order and returns the first whose joined texts contain the name, or -1.
     * It matches any substring, so a row for "Maxine" would also match "Max". With three rows and
     * the name in the second, it returns 1.
     */
    private static int row(GridView grid, String name) {
        int at = 0;
        while (at < grid.getAdapter().getCount() && !texts(grid.getAdapter().getView(at, null, grid), new StringBuilder()).toString().contains(name)) at++;
        return at < grid.getAdapter().getCount() ? at : -1;
    }

    /** Logs out through the drawer, so that the next test or member starts from the login screen. */
    @After
    public void logOut() {
        // A null cache means no one is logged in, so there is nothing to do. The activity comes
        // from SessionManager because whoever logged in last may not be in a field.
        if (AppState.instance.cache != null) {
            MainActivity main = SessionManager.getInstance().activity;
            main.onNavigationItemSelected(navItem(main, R.id.nav_logout));
            host.run(200);
        }
    }

    /** Signs the member up from the app's start, after the member before has logged out. */
    private MainActivity signUp(Member member, boolean female) throws Exception {
        // Logs out first, so sign-up starts from the app's start screen rather than inside the
        // last member's session.
        logOut();
        return member.signUp(host, female);
    }

    /** Logs the member in again from the app's start, through its login screen. */
    private MainActivity logIn(Member member) {
        logOut();
        return member.logIn(host);
    }

    /**
     * forApp may throw IOException; wrapping it unchecked lets lambdas in runUntil call this.
     */
    private static Store store() {
        try {
            return StandInServer.forApp().store;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Gives the drawer's menu item for an id, to hand to onNavigationItemSelected as a tap on the
     * drawer would.
     */
    private static android.view.MenuItem navItem(MainActivity main, int id) {
        return ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** The texts of every row of the grids on the main screen's page (all its tabs). */
    private static String shown(MainActivity main) {
        View page = main.findViewById(R.id.dynamic_content);
        // Returns "" when Member.onPage says the page is not shown, so contains checks on it are
        // simply false.
        return Member.onPage(page) ? rows(page, new StringBuilder()).toString() : "";
    }

    /**
     * Builds every adapter position with getView, including rows off screen. It then still
     * descends into the grid's own children, so visible rows can be collected twice; callers only
     * use contains, so this does no harm.
     */
    private static StringBuilder rows(View v, StringBuilder s) {
        if (v instanceof GridView && ((GridView) v).getAdapter() != null) {
            GridView grid = (GridView) v;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) texts(grid.getAdapter().getView(i, null, grid), s);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), s);
        return s;
    }

    /** The grid of the page whose rows show the text. */
    private static GridView grid(View v, String text) {
        // Depth-first: an outer grid whose rows hold the text is returned before any grid inside
        // it. It returns null when none matches.
        if (v instanceof GridView && rows(v, new StringBuilder()).toString().contains(text)) return (GridView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = grid(((ViewGroup) v).getChildAt(i), text);
            if (g != null) return g;
        }
        return null;
    }

    /**
     * Appends each TextView's text followed by '|', depth-first: a row showing "Eve" and "25"
     * gives "Eve|25|".
     */
    private static StringBuilder texts(View v, StringBuilder s) {
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        return s;
    }

    /** Clicks the clickable row that shows the text. */
    private static boolean click(View v, String text) {
        // The trailing '|' means the text must end some TextView's text: "Hotel" matches "Hotel|"
        // but not "Hotels|". A clickable view is skipped when a clickable child also shows the
        // text, so the innermost one is clicked.
        if (v.isClickable() && texts(v, new StringBuilder()).toString().contains(text + "|")
                && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && hasClickableChild((ViewGroup) v, text))) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        // False when no clickable view under v shows the text, which the callers assert against.
        return false;
    }

    /**
     * Searches the whole subtree, not just direct children, for a clickable view showing text
     * followed by '|'.
     */
    private static boolean hasClickableChild(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c.isClickable() && texts(c, new StringBuilder()).toString().contains(text + "|")) return true;
            if (c instanceof ViewGroup && hasClickableChild((ViewGroup) c, text)) return true;
        }
        return false;
    }
}
