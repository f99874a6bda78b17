package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.GroupActivity;
import com.mobile.eris.activity.GroupListActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.LiveVideoEndActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.ProfileActivity;
import com.mobile.eris.broadcast.BroadcasterService;
import com.mobile.eris.profile.UpdateUserFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.api.mapper.AppState;
import app.model.ChatItem;
import androidx.appcompat.app.AlertDialog;

import host.AppHost;
import server.StandInServer;

/** Live streaming: watching a broadcast, running my own, the mini-games over the socket, broadcast groups and calls. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /** The app starts logged out, whatever an earlier test in this process left behind. */
    @Before
    public void loggedOut() {
        Member.logOut();
    }

    /** Job 36: I start my own broadcast from the live list; a viewer comes; I end it from the options and see the summary. */
    @Test
    public void startMyOwnBroadcastAndEndIt() throws Exception {
        AppHost host = new AppHost();
        long me = goLive(host, "Cleo");
        StandInServer server = StandInServer.forApp();

        Peer viewer = Peer.signUp("Vic", "M");
        viewer.event(me, 401, "");
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.viewers.getOrDefault(me, List.of()).contains(viewer.id)), 5000));

        option((LiveVideoBroadcastActivity) host.top(), R.id.broadcast_options_end);
        assertTrue(host.runUntil(() -> host.top() instanceof LiveVideoEndActivity, 10000));
        assertTrue(!server.store.broadcasts.containsKey(me));
    }

    /** Job 36, while live: from the toolbar's options I share my screen and a photo, record the screen, put on a face mask, speak a message and make the stream private. */
    @Test
    public void useTheOptionsWhileLive() throws Exception {
        AppHost host = new AppHost();
        long me = goLive(host, "Sue");
        Peer viewer = Peer.signUp("Val", "M");
        viewer.event(me, 401, "");
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        assertTrue(host.runUntil(() -> live.screen.toolbar.getMenu().findItem(R.id.action_broadcast_makeprivate).isVisible(), 2000));

        option(live, R.id.broadcast_options_screensharing);
        answer(host, live, 19, new Intent());
        assertTrue(host.runUntil(() -> live.screenSharingService != null
                && live.findViewById(R.id.broadcast_screen_sharing_layout).getVisibility() == View.VISIBLE, 10000));
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains(">453<")), 5000));

        // a photo from the gallery is shared in place of the screen
        option(live, R.id.broadcast_options_photoshare);
        answer(host, live, 3, new Intent().setData(Uri.fromFile(new File("stubs/server/img/nextmatch_gift.png"))));
        assertTrue(host.runUntil(() -> live.findViewById(R.id.broadcast_photo_sharing_layout).getVisibility() == View.VISIBLE
                && viewer.heard.stream().anyMatch(m -> m.contains(">451<")), 5000));

        option(live, R.id.broadcast_options_record);
        answer(host, live, 20, new Intent());
        assertTrue(host.runUntil(() -> live.recorderService != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_recorder_start) != null, 10000));

        // the mask chooser opens in the info panel; the viewer is told which mask I put on
        option(live, R.id.broadcast_options_facemask);
        assertTrue(host.runUntil(() -> live.screen.faceMaskView.isShown() && live.screen.faceMaskView.findViewWithTag("1") != null, 5000));
        live.screen.faceMaskView.findViewWithTag("1").performClick();
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains(">425<") && m.contains("1_mask.png")), 5000));

        // the device's speech engine comes up, then its recognizer hears me
        option(live, R.id.broadcast_options_speech);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Hello everyone")));
        answer(host, live, 14, spoken);
        assertEquals("Hello everyone", live.screen.messageInput.getText().toString());

        // the options' first item makes the stream private: the server and the viewer hear it, the toolbar offers public
        option(live, R.id.broadcast_options_privacy);
        confirm(null);
        StandInServer server = StandInServer.forApp();
        assertTrue(host.runUntil(() -> live.screen.toolbar.getMenu().findItem(R.id.action_broadcast_makepublic).isVisible()
                && locked(server, () -> server.store.broadcasts.get(me).optBoolean("privateStream")), 5000));
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains(">441<") && m.contains(">true<")), 5000));
    }

    /** Job 35: I find a member's broadcast in the live list and join it: the live screen opens on her room; her chat line opens her profile. */
    @Test
    public void findABroadcastInTheListAndJoinIt() throws Exception {
        Peer bea = Peer.signUp("Bea", "F");
        bea.call("/rest/broadcast/add", "type", "broadcaster", "privateStream", "false");
        AppHost host = new AppHost();
        MainActivity main = new Member("Max").signUp(host, false);
        main.findViewById(R.id.main_bottom_broadcast).performClick();
        assertTrue(host.runUntil(() -> Member.onPage(grid(main)) && grid(main).getCount() > 0, 10000));
        grid(main).performItemClick(null, 0, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof LiveVideoBroadcastActivity, 10000));
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        assertEquals(bea.id, (long) live.screen.currentUser.roomId);
        long me = AppState.instance.cache.userId;
        StandInServer server = StandInServer.forApp();
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.viewers.getOrDefault(bea.id, List.of()).contains(me)), 10000));

        // Bea writes in her stream's chat; tapping a line of hers (the first line takes no taps) opens her profile
        bea.event(bea.id, 403, "Welcome to my stream");
        bea.event(bea.id, 403, "Say hello");
        assertTrue(host.runUntil(() -> chatLine(live, "Say hello") > 0, 5000));
        GridView chat = live.findViewById(R.id.broadcast_chat_grid_view);
        chat.performItemClick(null, chatLine(live, "Say hello"), 0);
        assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity, 5000));
    }

    /** Where the chat line with the text stands in the live screen's chat, or -1. */
    private static int chatLine(LiveVideoBroadcastActivity live, String text) {
        for (int i = 0; i < live.screen.chatAdapter.getCount(); i++) {
            if (text.equals(((ChatItem) live.screen.chatAdapter.getItem(i)).text)) return i;
        }
        return -1;
    }

    /** Job 37: in Bea's broadcast she starts a word game; I buy a letter with coins: it opens for me, Bea earns the diamonds. */
    @Test
    public void buyALetterInTheWordGame() throws Exception {
        Peer bea = Peer.signUp("Bea", "F");
        bea.call("/rest/broadcast/add", "type", "broadcaster", "privateStream", "false");
        AppHost host = new AppHost();
        MainActivity main = new Member("Max").signUp(host, false);
        long me = AppState.instance.cache.userId;
        StandInServer server = StandInServer.forApp();
        main.findViewById(R.id.main_bottom_broadcast).performClick();
        assertTrue(host.runUntil(() -> Member.onPage(grid(main)) && grid(main).getCount() > 0, 10000));
        grid(main).performItemClick(null, 0, 0);
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.viewers.get(bea.id).contains(me)), 10000));
        Activity live = host.top();
        // Bea buys me coins (I hear it on the socket, now surely open)
        StandInServer.registerPurchase("word-coins");
        bea.call("/rest/finance/topupcoins", "token", "word-coins", "productId", "coin500", "otherProfileId", String.valueOf(me));
        assertTrue(host.runUntil(() -> UpdateUserFragment.getInstance().getCoinAmount() == 500, 10000));

        bea.event(bea.id, 446, "<wg_action>new</wg_action><wg_id>7</wg_id><wg_question>Capital of France</wg_question>"
                + "<wg_answer>paris</wg_answer><wg_answered>*****</wg_answered><wg_diamond>50</wg_diamond><wg_time>300</wg_time><wg_auto>false</wg_auto>");
        assertTrue(host.runUntil(() -> live.findViewById(R.id.broadcast_wordgame_question) != null, 5000));
        assertEquals("Capital of France", ((TextView) live.findViewById(R.id.broadcast_wordgame_question)).getText().toString());
        ViewGroup letters = live.findViewById(R.id.broadcast_wordgame_answered);
        letters.findViewWithTag("0").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.coin_required_action).performClick();
        // 50 diamonds over 5 hidden letters: the letter costs 10 coins, and only I see it
        assertTrue(host.runUntil(() -> "P".equals(((TextView) letters.findViewWithTag("0")).getText().toString()), 10000));
        synchronized (server.store) {
            assertEquals(490, server.store.members.get(me).getJSONObject("account").getJSONObject("coinDTO").getInt("amount"));
            assertEquals(10, server.store.members.get(bea.id).getJSONObject("account").getJSONObject("diamondDTO").getInt("amount"));
        }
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

    /** Signs a member up and starts her own broadcast from the live list; returns her id once the server has it. */
    private static long goLive(AppHost host, String name) throws Exception {
        MainActivity main = new Member(name).signUp(host, true);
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
        return me;
    }

    /** Opens the live screen's options from its toolbar and picks one. */
    private static void option(LiveVideoBroadcastActivity live, int option) {
        live.screen.toolbar.getMenu().performIdentifierAction(R.id.action_broadcast_makeprivate, 0);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    /** Answers the screen of another package that the app asked for a result (the system's screen capture, speech input). */
    private static void answer(AppHost host, Activity activity, int requestCode, Intent result) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
        host.run(200);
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
}
