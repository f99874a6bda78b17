package jobs;

import static org.junit.Assert.assertNotNull;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.mapper.AppState;
import host.AppHost;

/** Access: a new member signs up from the start, is logged in, and reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {

    @Test
    public void signUpLogsInAndOpensTheMainScreen() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Ada").signUp(host, true);
        assertNotNull(AppState.instance.cache.userId);
        assertNotNull(main.findViewById(R.id.dynamic_content));
    }
}
