package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.mapper.AppState;
import host.AppHost;
import server.StandInServer;
import server.Store;

/**
 * Job 2: the app's start logs in with the login an earlier run kept. Its own class, so that the app starts in a
 * fresh process as on the phone, where the earlier run's process has ended and only its preferences remain.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void startLogsInWithTheKeptLoginWithoutTheLoginScreen() throws Exception {
        JSONObject ann = StandInServer.forApp().store.addMember("Ann", "ann@example.org", "secret12", 631152000000L, "F", "en");
        AppHost host = new AppHost();
        // What the earlier run's login kept: the e-mail and password the server sent back; auto-login left on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_NAME", "ann@example.org").putString("PASSWORD", "secret12").commit();
        long start = Store.now();
        host.launch();
        boolean[] loginScreen = {false};
        assertTrue(host.runUntil(() -> (loginScreen[0] |= host.top() instanceof LoginActivity)
                || host.top() instanceof MainActivity && AppState.instance.cache != null, 10000));
        assertFalse(loginScreen[0]);
        assertEquals(Store.id(ann), (long) AppState.instance.cache.userId);
        assertTrue(ann.getLong("loginDate") >= start);
        MainActivity main = (MainActivity) host.top();
        assertTrue(host.runUntil(() -> ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.userProfileName)).getText().toString().startsWith("Ann, "), 5000));
    }
}
