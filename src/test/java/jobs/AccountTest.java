package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.InfoActivity;
import com.mobile.eris.activity.LoginActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.UpdateUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.mapper.AppState;
import host.AppHost;
import server.StandInServer;
import server.Store;

/** Access and account: forgotten password, log out, delete the account, server notices. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void forgottenPasswordIsSentToAKnownAddressOnly() throws Exception {
        StandInServer.forApp().store.addMember("Pia", "pia@example.org", "secret12", 631152000000L, "F", "en");
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        host.top().findViewById(R.id.link_passwordreminder).performClick();
        host.run(200);
        ((EditText) dialog().findViewById(R.id.editTextEmailInput)).setText("nobody@example.org");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> "No account has this e-mail address.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        host.top().findViewById(R.id.link_passwordreminder).performClick();
        host.run(200);
        ((EditText) dialog().findViewById(R.id.editTextEmailInput)).setText("pia@example.org");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> "Your password has been sent to pia@example.org.".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void logOutAsksForTheLoginAgain() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Lou").signUp(host, false);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        host.run(500);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
    }

    @Test
    public void deletedAccountIsRefusedWithTheServersNotice() throws Exception {
        AppHost host = new AppHost();
        Member del = new Member("Del");
        MainActivity main = del.signUp(host, true);
        Long me = AppState.instance.cache.userId;
        main.findViewById(R.id.main_bottom_settings).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UpdateUserActivity
                && host.top().findViewById(R.id.button_delete_account) != null, 5000));
        host.top().findViewById(R.id.button_delete_account).performClick();
        host.run(200);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Store store = StandInServer.forApp().store;
        assertTrue(host.runUntil(() -> "D".equals(Store.account(store.member(me)).optString("status")), 5000));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        host.run(500);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        ((EditText) host.top().findViewById(R.id.input_email)).setText(del.email);
        ((EditText) host.top().findViewById(R.id.input_password)).setText(del.password);
        host.top().findViewById(R.id.btn_login).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 10000));
        assertEquals("This account is deleted. Contact the admin to restore it.",
                ((TextView) host.top().findViewById(R.id.info_msg_detail)).getText().toString());
    }
}
