package jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.SignupActivity;

import java.util.concurrent.atomic.AtomicInteger;

import app.api.mapper.AppState;
import app.support.SessionManager;
import host.AppHost;
import server.StandInServer;

/** A member who signs up through the app's own screens, from its start, for the job tests. */
public final class Member {
    private static final AtomicInteger COUNT = new AtomicInteger();

    public final String name;
    public final String email;
    public final String password = "secret12";

    public Member(String name) {
        this.name = name;
        this.email = name.toLowerCase() + COUNT.incrementAndGet() + "." + System.nanoTime() + "@example.org";
    }

    /** Starts the app, signs up on its sign-up screen and waits for the main screen of the logged-in member. */
    public MainActivity signUp(AppHost host, boolean female) throws Exception {
        StandInServer.forApp();
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        host.top().findViewById(R.id.link_signup).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SignupActivity, 5000));
        SignupActivity signup = (SignupActivity) host.top();
        ((EditText) signup.findViewById(R.id.input_name)).setText(name);
        ((EditText) signup.findViewById(R.id.input_email)).setText(email);
        ((EditText) signup.findViewById(R.id.input_password)).setText(password);
        signup.setBirtDate("1/2/1990");
        RadioButton gender = signup.findViewById(female ? R.id.radioFemale : R.id.radioMale);
        assertTrue(gender.getWidth() > 0);
        gender.performClick();
        signup.findViewById(R.id.btn_signup).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && AppState.instance.cache != null, 15000));
        return (MainActivity) host.top();
    }

    /** Whether the view shows on its screen: laid out visible, and not under the main screen's loading cover. */
    static boolean onPage(View view) {
        View loading = view == null ? null : view.getRootView().findViewById(R.id.app_loading_layout);
        return view != null && view.isShown() && (loading == null || !loading.isShown());
    }

    /** Taps the screen at the middle of the view, as a finger does (the view must lie on its window), and lets the app run. */
    static void tap(AppHost host, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        assertTrue(view.isShown() && view.getHeight() > 0 && y < view.getRootView().getHeight());
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
    }

    /** Logs the app's member, if any, out through the drawer's logout item. */
    public static void logOut() {
        MainActivity main = SessionManager.getInstance().activity;
        if (AppState.instance.cache != null && main != null) {
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Logs in on the login screen the drawer's logout opened (with none open, on the app started anew); waits for this member's main screen. */
    public MainActivity logIn(AppHost host) {
        if (!host.runUntil(() -> host.top() instanceof LoginActivity, 1000)) host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        ((EditText) host.top().findViewById(R.id.input_email)).setText(email);
        ((EditText) host.top().findViewById(R.id.input_password)).setText(password);
        host.top().findViewById(R.id.btn_login).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && AppState.instance.cache != null
                && name.equals(AppState.instance.cache.token), 15000));
        return (MainActivity) host.top();
    }
}
