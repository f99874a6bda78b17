package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.GroupActivity;
import com.mobile.eris.activity.GroupListActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.LiveVideoEndActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.broadcast.BroadcasterService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import app.api.mapper.AppState;
import app.support.SessionManager;
import androidx.appcompat.app.AlertDialog;

import host.AppHost;
import server.StandInServer;

/** Live streaming: watching a broadcast, running my own, the mini-games over the socket, broadcast groups and calls. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /** The app starts logged out, whatever an earlier test in this process left behind. */
    @Before
    public void loggedOut() {
        MainActivity main = SessionManager.getInstance().activity;
        if (AppState.instance.cache != null) {
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        }
    }

    /** Job 36: I start my own broadcast from the live list; a viewer comes; I end it and see the summary. */
    @Test
    public void startMyOwnBroadcastAndEndIt() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Cleo").signUp(host, true);
        long me = AppState.instance.cache.userId;
        StandInServer server = StandInServer.forApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the host connects the screen's binding when it starts the service (not Robolectric's stand-in binder)
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), BroadcasterService.class));
        main.findViewById(R.id.main_bottom_broadcast).performClick();
        assertTrue(host.runUntil(() -> main.findViewById(R.id.start_broadcasting) != null, 5000));
        main.findViewById(R.id.start_broadcasting).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof LiveVideoBroadcastActivity, 10000));
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.broadcasts.containsKey(me)), 10000));

        Remote viewer = Remote.signUp("Vic", "M");
        viewer.event(me, 401, "");
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.viewers.getOrDefault(me, List.of()).contains(viewer.id)), 5000));

        leave(host);
        assertTrue(host.runUntil(() -> host.top() instanceof LiveVideoEndActivity, 10000));
        assertTrue(!server.store.broadcasts.containsKey(me));
    }

    /** Job 35: I find a member's broadcast in the live list and join it: the live screen opens on her room. */
    @Test
    public void findABroadcastInTheListAndJoinIt() throws Exception {
        Remote bea = Remote.signUp("Bea", "F");
        bea.post("/rest/broadcast/add", "type", "broadcaster", "privateStream", "false");
        AppHost host = new AppHost();
        MainActivity main = new Member("Max").signUp(host, false);
        main.findViewById(R.id.main_bottom_broadcast).performClick();
        assertTrue(host.runUntil(() -> grid(main) != null && grid(main).getCount() > 0, 10000));
        grid(main).performItemClick(null, 0, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof LiveVideoBroadcastActivity, 10000));
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        assertEquals(bea.id, (long) live.screen.currentUser.roomId);
    }

    /** Job 38: from the drawer's group list I create my own broadcast group; the stand-in stores it as mine. */
    @Test
    public void createMyBroadcastGroup() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = new Member("Gia").signUp(host, true);
        long me = AppState.instance.cache.userId;
        StandInServer server = StandInServer.forApp();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_group_messages));
        assertTrue(host.runUntil(() -> host.top() instanceof GroupListActivity, 5000));
        host.top().findViewById(R.id.group_creator_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof GroupActivity, 5000));
        host.top().findViewById(R.id.broadcast_group_name).performClick();
        confirm("Night Owls");
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.groups.values().stream()
                .anyMatch(g -> g.optLong("profileId") == me && "Night Owls".equals(g.optString("name")))), 5000));
    }

    /** Asks the stand-in's store under its lock (its handlers change it from their own threads). */
    private static boolean locked(StandInServer server, BooleanSupplier question) {
        synchronized (server.store) {
            return question.getAsBoolean();
        }
    }

    /** Fills the open dialog's text field, when given, and presses its positive button. */
    private static void confirm(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) field(dialog.getWindow().getDecorView()).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static GridView grid(MainActivity main) {
        return main.findViewById(R.id.broadcast_grid_view);
    }

    /** Leaves the live screen with back: the first back closes its info panel. */
    private static void leave(AppHost host) {
        Activity live = host.top();
        live.onBackPressed();
        host.runUntil(() -> live.findViewById(R.id.broadcast_info_layout).getVisibility() != View.VISIBLE, 2000);
        // back ends in the screen's own finish() on Android; Robolectric's back skips that override
        live.finish();
        assertTrue(host.runUntil(() -> host.top() != live, 5000));
    }

    /** Another member on another device: signs up and talks to the stand-in over HTTP and its web socket. */
    static final class Remote extends WebSocketClient {
        long id;
        String session;

        Remote(URI uri) {
            super(uri);
        }

        static Remote signUp(String name, String sex) throws Exception {
            String email = name.toLowerCase() + System.nanoTime() + "@example.org";
            http(null, "/rest/auth/createaccount", "name", name, "email", email, "password", "secret12", "sex", sex,
                    "birthdate", "1/2/1991");
            JSONObject login = http(null, "/rest/auth/dologin", "userName", email, "password", "secret12");
            long id = login.getJSONArray("data").getJSONObject(0).getLong("id");
            Remote remote = new Remote(new URI(StandInServer.forApp().socketUrl() + "/liveStream/" + id + "/" + sex
                    + "/true/am/" + login.getString("sessionId")));
            remote.id = id;
            remote.session = login.getString("sessionId");
            remote.connectBlocking();
            return remote;
        }

        /** Posts a form to a path of the stand-in as this member (or nobody) and gives the reply. */
        static JSONObject http(String session, String path, String... form) throws Exception {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection http = (HttpURLConnection) new URL(StandInServer.forApp().baseUrl() + path).openConnection();
            http.setDoOutput(true);
            if (session != null) http.setRequestProperty("Cookie", "JSESSIONID=" + session);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(in.next());
            }
        }

        JSONObject post(String path, String... form) throws Exception {
            return http(session, path, form);
        }

        /** Sends a broadcast event (pt 400) of a room, as the app does. */
        void event(long room, int code, String payload) throws Exception {
            send(new JSONObject().put("mtype", "chat").put("targetUserId", String.valueOf(room)).put("chatMsg", "<id>"
                    + System.currentTimeMillis() + "</id><fp>" + id + "</fp><tp>" + room + "</tp><msg>" + payload
                    + "</msg><pt>400</pt><st>" + code + "</st><sb></sb><bsid>" + room + "</bsid>").toString());
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
