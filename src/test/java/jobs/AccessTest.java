package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.SignupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.mapper.AppState;
import app.support.SessionManager;
import host.AppHost;
import server.StandInServer;

/** Access (jobs 1-3): sign up and reach the main screen with the members the server holds; log in; log in at start. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host with
     * its own data folder.
     */
    private final AppHost host = new AppHost();

    /** Each test starts the app logged out, whatever an earlier test in this JVM left behind. */
    @Before
    public void loggedOut() {
        // The session manager's activity is passed as the MainActivity that logOut needs.
        if (AppState.instance.cache != null) logOut(SessionManager.getInstance().activity);
    }

    /** Job 3: after sign-up the search page lists the members the server holds. */
    @Test
    public void signUpOpensTheMainScreenListingOtherMembers() throws Exception {
        // Bob signs up first so the server holds another member for Ada to see, then logs out to
        // the login screen.
        logOut(new Member("Bob").signUp(host, false));
        host.top().findViewById(R.id.link_signup).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SignupActivity, 5000));
        EditText password = host.top().findViewById(R.id.input_password);
        assertEquals("Email", ((EditText) host.top().findViewById(R.id.input_email)).getHint().toString());
        View toggle = host.top().findViewById(R.id.icon_password_showhide);
        // The toggle's label is taken as its parent's second child, so this depends on the
        // layout's child order.
        TextView word = (TextView) ((ViewGroup) toggle.getParent()).getChildAt(1);
        assertEquals("Show password", word.getText().toString());
        Member.tap(host, word);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Finishing the sign-up screen lets AppHost pop it on the next step and resume the login
        // screen below.
        host.top().finish();
        MainActivity main = new Member("Ada").signUp(host, true);
        // runUntil triples the time, so this waits up to 30000 ms for Bob to show.
        assertTrue(host.runUntil(() -> shown(main).contains("Bob"), 10000));
    }

    /** Job 1: a member who has signed up logs in again on the login screen with e-mail and password. */
    @Test
    public void logInWithEmailAndPassword() throws Exception {
        Member ada = new Member("Ada");
        logOut(ada.signUp(host, true));
        // With a wrong password the app stays on the login screen for 2000 ms and stores no
        // session.
        logIn(ada, "wrong");
        host.run(2000);
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals(null, AppState.instance.cache);

        logIn(ada, ada.password);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && AppState.instance.cache != null, 10000));
        assertEquals(StandInServer.forApp().store.memberByEmail(ada.email).getLong("id"), (long) AppState.instance.cache.userId);
    }

    /** Starts the app anew and logs in on its login screen. */
    private void logIn(Member member, String password) {
        // The app is launched anew only when the login screen is not already on top.
        if (!(host.top() instanceof LoginActivity)) host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        ((EditText) host.top().findViewById(R.id.input_email)).setText(member.email);
        ((EditText) host.top().findViewById(R.id.input_password)).setText(password);
        host.top().findViewById(R.id.btn_login).performClick();
    }

    /** Logs out through the drawer's logout item. */
    private void logOut(MainActivity main) {
        // This calls the drawer's item handler directly, without opening the drawer; the 200 ms
        // run lets the app act on it.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        host.run(200);
    }

    /**
     * Yields each grid item's texts, one per line, or an empty string when there is no grid or
     * adapter.
     */
    private static String shown(MainActivity main) {
        StringBuilder s = new StringBuilder();
        GridView grid = grid(main.findViewById(R.id.dynamic_content));
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new view for each item.
            texts(grid.getAdapter().getView(i, null, grid), s);
        }
        return s.toString();
    }

    private static GridView grid(View v) {
        // This returns the first GridView, depth-first, that Member.onPage accepts.
        if (v instanceof GridView && Member.onPage(v)) return (GridView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = grid(((ViewGroup) v).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }

    private static void texts(View v, StringBuilder s) {
        // A view's own text comes before its children's texts, and EditTexts count as TextViews
        // too.
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
    }
}
