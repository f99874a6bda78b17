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
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.ChatActivity;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.media.stream.RtmpSenderImpl;
import app.broadcast.ui.BroadcastListFragment;
import app.model.ChatItem;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import host.AppHost;
import server.StandInServer;

/** Live streaming: watching a broadcast, running my own, the mini-games over the socket, broadcast groups and calls. */
@RunWith(RobolectricTestRunner.class)
// a gift's animation opens its picture with android-gif-drawable, whose native decoder the host lacks: its classes are
// instrumented, so the decoder gives nothing, and the app's loader reports the picture it can't open
@Config(instrumentedPackages = "pl.droidsonroids.gif")
// native graphics, where the live screen's window counts as shown, as on a device
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest {

    /** The app starts logged out, whatever an earlier test in this process left behind; a broadcast it left ends. */
    @Before
    public void loggedOut() {
        LiveVideoBroadcastActivity left = (LiveVideoBroadcastActivity) ActivityStack.instance.findLatestOf(LiveVideoBroadcastActivity.class);
        if (left != null && left.broadcasterService != null && left.broadcasterService.publisher != null) {
            left.broadcasterService.publisher.stopPublish();
        }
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

        // Android shows my broadcast in its small window and the main screen in front; back to the full screen, the
        // broadcast is brought forward again
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        live.onPictureInPictureModeChanged(true, new Configuration());
        ((MainActivity) ActivityStack.instance.findLatestOf(MainActivity.class)).onResume();
        host.run(300);
        live.onPictureInPictureModeChanged(false, new Configuration());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(host.runUntil(() -> "Live stream state restored".equals(ShadowToast.getTextOfLatestToast()), 3000));

        // the options' last row, below the screen's fold, is reached by a finger once the list scrolls
        tap(host, live, PeopleTest.word(live.screen.toolbar, live.getString(R.string.broadcast_makeprivate)));
        ProfileTest.tap(host, ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_options_end));
        assertTrue(host.runUntil(() -> host.top() instanceof LiveVideoEndActivity, 10000));
        assertTrue(!server.store.broadcasts.containsKey(me));
        // the summary reads how long the broadcast lasted, and each count with its word
        LiveVideoEndActivity end = (LiveVideoEndActivity) host.top();
        assertTrue(shown(end.findViewById(R.id.live_end_lasted_time))
                && ((TextView) end.findViewById(R.id.live_end_lasted_time)).getText().toString().matches("Lasted( \\d+ [hms])* *"));
        TextView viewers = end.findViewById(R.id.live_end_viewer_count);
        assertEquals(end.getString(R.string.broadcast_viewers_title) + " 1", ((TextView) ((ViewGroup) viewers.getParent()).getChildAt(0)).getText()
                + " " + viewers.getText());
        tap(host, end, end.findViewById(R.id.live_end_close_icon));
        assertTrue(end.isFinishing());
    }

    /**
     * Jobs 35 and 36, the media path: my broadcast's sender connects to the publish address the config gives; what it
     * sends the stand-in serves, unchanged, at the address a viewer's player opens (the host's camera gives no frames,
     * so a chunk of TS stands in for the encoder's).
     */
    @Test
    public void publishToTheStandInAndPlayItBack() throws Exception {
        AppHost host = new AppHost();
        long me = goLive(host, "Ava");
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        assertTrue(host.runUntil(() -> live.broadcasterService.publisher.muxer != null
                && ((RtmpSenderImpl) live.broadcasterService.publisher.muxer.rtmpSender).udpSocket != null, 10000));
        RtmpSenderImpl sender = (RtmpSenderImpl) live.broadcasterService.publisher.muxer.rtmpSender;
        assertEquals(AppState.instance.settings.userAgent + me, sender.url);
        byte[] chunk = new byte[188 * 7];
        for (int i = 0; i < chunk.length; i += 188) chunk[i] = 0x47;
        chunk[1] = 42;
        assertTrue(sender.send(ByteBuffer.wrap(chunk)));
        // a viewer's player opens the broadcast URL with the stream name as the live screen builds it
        URL player = new URL(AppState.instance.settings.locale + me + " live=1");
        byte[] got = new byte[chunk.length];
        try (InputStream in = player.openStream()) {
            for (int n = 0; n < got.length; ) n += in.read(got, n, got.length - n);
        }
        assertTrue(Arrays.equals(chunk, got));
        // the sender measures each second's upload; after a slow second the encoder's bitrate comes down
        for (int i = 0; i < 40; i++) assertTrue(sender.send(ByteBuffer.wrap(chunk)));
        host.run(1100);
        assertTrue(sender.send(ByteBuffer.wrap(chunk, 0, 188)));
        host.run(1100);
        int bitrate = live.broadcasterService.publisher.adaptiveBitrate.currentVBitrate;
        assertTrue(sender.send(ByteBuffer.wrap(chunk, 0, 16)));
        assertTrue(host.runUntil(() -> live.broadcasterService.publisher.adaptiveBitrate.currentVBitrate < bitrate, 3000));
    }

    /** Job 36, while live: from the toolbar's options I share my screen and a photo, record the screen, put on a face mask, speak a message, make the stream private and set its quality. */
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

        // the private stream's password goes to the server with the broadcast's settings
        option(live, R.id.broadcast_options_password);
        confirm("moon7");
        assertTrue(host.runUntil(() -> locked(server, () -> "moon7".equals(server.store.broadcasts.get(me).optString("password"))), 5000));

        // the options stay open until I let go of the quality bar, then close by themselves; its top step streams 30 frames a second
        live.screen.toolbar.getMenu().performIdentifierAction(R.id.action_broadcast_makeprivate, 0);
        Dialog options = ShadowDialog.getLatestDialog();
        host.run(1000);
        assertTrue(options.isShowing());
        SeekBar quality = options.findViewById(R.id.broadcast_options_quality);
        shadowOf(quality).getOnSeekBarChangeListener().onStartTrackingTouch(quality);
        quality.setProgress(5);
        shadowOf(quality).getOnSeekBarChangeListener().onStopTrackingTouch(quality);
        assertTrue(host.runUntil(() -> !options.isShowing(), 5000));
        assertEquals(30, (int) live.broadcasterService.publisher.frameRate);
    }

    /**
     * Job 37, while live: from the options I open a conference grid and close it, try a word game, then start
     * next-match; the viewer hears each, and his camera request comes to me as next-match's candidate.
     */
    @Test
    public void runAConferenceAndNextMatchWhileLive() throws Exception {
        AppHost host = new AppHost();
        long me = goLive(host, "Nia");
        Peer viewer = Peer.signUp("Ned", "M");
        viewer.event(me, 401, "");
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        StandInServer server = StandInServer.forApp();
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.viewers.getOrDefault(me, List.of()).contains(viewer.id)), 5000));

        option(live, R.id.broadcast_options_conference);
        assertTrue(host.runUntil(() -> live.findViewById(R.id.broadcast_stop_conference) != null
                && viewer.heard.stream().anyMatch(m -> m.contains("<co_enabled>true")), 5000));
        // both rows of seats and the end control show over the broadcast
        assertTrue(host.runUntil(() -> shown(live.findViewById(R.id.broadcat_conference_row2)) && shown(live.findViewById(R.id.broadcast_stop_conference)), 2000));
        // Kit takes a seat and I play her; ending the conference stops her player
        Peer kit = Peer.signUp("Kit", "F");
        kit.event(me, 401, "");
        kit.event(me, 409, "true|" + me + "|0|");
        assertTrue(host.runUntil(() -> live.players.stream().anyMatch(p -> Long.valueOf(kit.id).equals(p.broadcastId)), 5000));
        tap(host, live, live.findViewById(R.id.broadcast_stop_conference));
        assertTrue(host.runUntil(() -> live.findViewById(R.id.broadcast_stop_conference) == null
                && viewer.heard.stream().anyMatch(m -> m.contains("<co_enabled>false")), 5000));
        assertTrue(live.players.stream().noneMatch(p -> Long.valueOf(kit.id).equals(p.broadcastId)));

        // a word game worth more diamonds than the stream has earned is refused in its definition; Cancel closes it
        option(live, R.id.broadcast_options_wordgame);
        Dialog game = ShadowDialog.getLatestDialog();
        ((TextView) game.findViewById(R.id.broadcast_wordgame_definition_question)).setText("Capital of France");
        ((TextView) game.findViewById(R.id.broadcast_wordgame_definition_answer)).setText("paris");
        game.findViewById(R.id.broadcast_wordgame_definition_startgame).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.broadcast_wordgame_error_enoughdiamond, "25"),
                ((TextView) game.findViewById(R.id.broadcast_wordgame_definition_error)).getText().toString());
        game.findViewById(R.id.broadcast_wordgame_definition_cancel).performClick();
        assertTrue(!game.isShowing());

        option(live, R.id.broadcast_options_nextmatch);
        ShadowDialog.getLatestDialog().findViewById(R.id.nextmatch_playnow).performClick();
        assertTrue(host.runUntil(() -> live.findViewById(R.id.nextmatch_waiting_container) != null
                && viewer.heard.stream().anyMatch(m -> m.contains("<nm_enabled>true")), 5000));
        assertTrue(host.runUntil(() -> shown(live.findViewById(R.id.nextmatch_waiting_container)), 2000));
        viewer.event(me, 405, "true");
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains("<nm_action>queue")), 5000));
        // Ned is on camera; Ola, Rae and Sue ask and their screens' presence picks them: I see all three in my waiting list (the newest
        // first), and so does Pia, who comes late; a finger on the third's name offers her profile
        Peer ola = Peer.signUp("Ola", "F"), pia = Peer.signUp("Pia", "F");
        ViewGroup queue = live.findViewById(R.id.nextmatch_queue);
        List<Peer> asking = new ArrayList<>();
        for (String name : new String[] {"Ola", "Rae", "Sue"}) {
            Peer asks = "Ola".equals(name) ? ola : Peer.signUp(name, "F");
            asks.event(me, 401, "");
            asks.send(new JSONObject().put("mtype", "chat").put("targetUserId", String.valueOf(me)).put("chatMsg", "<id>1</id><fp>" + asks.id + "</fp><tp>" + me
                    + "</tp><name>" + name + "</name><pid>null</pid><msg>true</msg><pt>400</pt><st>405</st><bsid>" + me + "</bsid>").toString());
            asks.event(me, 409, "true|" + me + "|0|");
            asking.add(asks);
            assertTrue(host.runUntil(() -> queue.getChildCount() == asking.size() && shown(queue.getChildAt(asking.size() - 1)), 5000));
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) names.add(find(queue.getChildAt(i), TextView.class).getText().toString());
        assertEquals(List.of("Sue", "Rae", "Ola"), names);
        // a finger on each name offers to block that one, whose profile the offer opens; one on the panel's controls
        // does their own job, not a name's
        for (int i = 0; i < 3; i++) {
            long asked = asking.get(2 - i).id;
            tap(host, live, find(queue.getChildAt(i), TextView.class));
            ProfileTest.tap(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
            assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity && host.top().getIntent().getLongExtra("PROFILE_ID", 0) == asked, 5000));
            host.top().finish();
            host.run(300);
        }
        // with Faces open the options rise with the panel over the waiting list: a finger on them opens the options
        tap(host, live, live.findViewById(R.id.broadcast_chat_grid_view));
        tap(host, live, live.findViewById(R.id.broadcast_send_msg));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(host.runUntil(() -> shown(live.findViewById(R.id.sticker_plus_frame)), 5000));
        optionsByFinger(host, live);
        tap(host, live, live.findViewById(R.id.broadcast_send_msg));
        Dialog last = ShadowDialog.getLatestDialog();
        tap(host, live, PeopleTest.word(live.findViewById(R.id.broadcast_panel_layout), live.getString(R.string.broadcast_translate_word)));
        tap(host, live, live.findViewById(R.id.broadcast_love_count));
        tap(host, live, live.findViewById(R.id.broadcast_chat_input));
        assertTrue(ShadowDialog.getLatestDialog() == last && host.top() == live && live.findViewById(R.id.broadcast_chat_input).hasFocus());
        pia.event(me, 401, "");
        assertTrue(host.runUntil(() -> pia.heard.stream().anyMatch(m -> m.contains("<bnm_queue><nm_candidate>") && m.contains("<nm_profileid>" + ola.id + "<")), 5000));
        // Ned's controls on his picture, by finger: Menu opens his menu; Like asks for tags and, once closed, tells the
        // room they matched; End ends his stream
        View ned = live.findViewById(R.id.broadcast_join_player_layout).findViewWithTag("P" + viewer.id);
        tap(host, live, ned.findViewById(R.id.broadcast_joiner_menu));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        tap(host, live, ned.findViewById(R.id.broadcast_joiner_nextmatch_like));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains("<nm_matched>true")), 5000));
        // the options stay in reach of a finger beside his controls
        optionsByFinger(host, live);
        tap(host, live, ned.findViewById(R.id.broadcast_joiner_end_stream));
        assertTrue(host.runUntil(() -> heard(viewer, 410) && ned.getParent() == null, 5000));
        tap(host, live, find(queue.getChildAt(2), TextView.class));
        ProfileTest.tap(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity && host.top().getIntent().getLongExtra("PROFILE_ID", 0) == ola.id, 5000));
    }

    /**
     * Job 37, on the host's small screen: the chat shows its lines; a word game whose prize the stream earned (the
     * stand-in's diamond count of the broadcast, which the room's next event brings) starts with its animation, which
     * ends and leaves the chat in view; a viewer's wrong answer, then another's right one, leave the game and my
     * options in reach, and show the result's rows whole.
     */
    @Test
    public void startAWordGameWithEarnedDiamonds() throws Exception {
        AppHost host = new AppHost();
        long me = goLive(host, "Ida");
        StandInServer server = StandInServer.forApp();
        Peer viewer = Peer.signUp("Ugo", "M");
        viewer.event(me, 401, "");
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.viewers.getOrDefault(me, List.of()).contains(viewer.id)), 5000));
        synchronized (server.store) {
            server.store.broadcasts.get(me).put("diamondCount", 100);
        }
        viewer.event(me, 403, "Hello Ida");
        viewer.event(me, 403, "Nice stream");
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        GridView chat = live.findViewById(R.id.broadcast_chat_grid_view);
        assertTrue(host.runUntil(() -> chatLine(live, "Nice stream") > 0 && "100".equals(text(live, R.id.broadcast_diamont_count)), 5000));
        assertTrue(host.runUntil(() -> shown(chat) && chat.getLastVisiblePosition() >= chatLine(live, "Nice stream"), 2000));
        // three of its rows show whole, and so does each count
        assertTrue(java.util.stream.IntStream.range(0, chat.getChildCount()).filter(i -> shown(chat.getChildAt(i))).count() >= 3);
        for (int count : new int[] {R.id.broadcast_love_count, R.id.broadcast_viewer_count, R.id.broadcast_diamont_count}) {
            assertTrue(shown(live.findViewById(count)));
        }

        option(live, R.id.broadcast_options_wordgame);
        Dialog game = ShadowDialog.getLatestDialog();
        ((TextView) game.findViewById(R.id.broadcast_wordgame_definition_question)).setText("Capital of France");
        ((TextView) game.findViewById(R.id.broadcast_wordgame_definition_answer)).setText("paris");
        game.findViewById(R.id.broadcast_wordgame_definition_startgame).performClick();
        ViewGroup layer = live.findViewById(R.id.broadcast_gif_animation_view);
        // the animation plays over the screen, then ends and its view goes; the chat stays in view under the game, whose
        // host controls carry their words
        LottieAnimationView animation = find(layer, LottieAnimationView.class);
        assertTrue(animation != null);
        // the host's window reports itself hidden outside the native graphics mode; a shown window tells its views they show
        assertTrue(host.runUntil(() -> animation.getComposition() != null, 2000));
        animation.onVisibilityAggregated(true);
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains("<wg_action>new")), 5000));
        assertTrue(whileTimeRuns(host, () -> find(layer, LottieAnimationView.class) == null));
        assertTrue(shown(chat) && shown(live.findViewById(R.id.broadcast_chat_input)) && shown(live.findViewById(R.id.broadcast_wordgame_stop_word)));
        // Vic answers wrong, then Ugo right: their pictures stand side by side, and the question, its letters and my
        // controls stay on screen after each answer
        answer(me, "Vic");
        ViewGroup answerers = live.findViewById(R.id.broadcast_wordgame_members_layout);
        assertTrue(whileTimeRuns(host, () -> answerers.getChildCount() == 1 && answerers.getChildAt(0).getVisibility() == View.VISIBLE));
        gameInView(host, live);
        viewer.event(me, 446, "<wg_action>reply</wg_action><wg_manswer>paris</wg_manswer><wg_tryCount>1</wg_tryCount>");
        assertTrue(whileTimeRuns(host, () -> shown(live.findViewById(R.id.broadcast_wordgame_bravo)) && PeopleTest.word(live.findViewById(R.id.broadcast_wordgame_winners_layout), "+25") != null));
        assertTrue(shown(PeopleTest.word(layer.getRootView(), live.getString(R.string.broadcast_roulette_success)))
                && shown(PeopleTest.word(live.findViewById(R.id.broadcast_wordgame_winners_layout), "+25")));
        assertTrue(shown(live.findViewById(R.id.broadcast_wordgame_info)) && answerers.getChildCount() == 2
                && answerers.getChildAt(0).getTop() == answerers.getChildAt(1).getTop() && answerers.getChildAt(0).getRight() <= answerers.getChildAt(1).getLeft());
        gameInView(host, live);
        tap(host, live, live.findViewById(R.id.broadcast_wordgame_bravo));
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains("<wg_action>bravo")), 5000));
        // a finger at the chat input's centre lets me type a line and send it
        tap(host, live, live.findViewById(R.id.broadcast_chat_input));
        assertTrue(live.findViewById(R.id.broadcast_chat_input).hasFocus());
        live.screen.messageInput.append("Well done");
        live.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains(">403<") && m.contains("Well done")), 5000));
    }

    /** A finger on the host's options item opens the options. */
    private static void optionsByFinger(AppHost host, LiveVideoBroadcastActivity live) {
        tap(host, live, PeopleTest.word(live.findViewById(R.id.broadcast_toolbar), live.getString(R.string.broadcast_makeprivate)));
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_options_end) != null, 2000));
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The word game's question, its letters and my controls show whole, and a finger on the options opens them. */
    private static void gameInView(AppHost host, LiveVideoBroadcastActivity live) {
        for (int part : new int[] {R.id.broadcast_wordgame_question, R.id.broadcast_wordgame_answered, R.id.broadcast_wordgame_stop_word, R.id.broadcast_wordgame_edit}) {
            assertTrue(shown(live.findViewById(part)));
        }
        optionsByFinger(host, live);
    }

    /** Job 35: I find a member's broadcast in the live list and join it: the live screen opens on her room with her chat so far; her chat line opens her profile. */
    @Test
    public void findABroadcastInTheListAndJoinIt() throws Exception {
        Peer bea = Peer.signUp("Bea", "F");
        bea.call("/rest/broadcast/add", "type", "broadcaster", "privateStream", "false");
        bea.event(bea.id, 403, "Welcome to my stream");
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

        // what Bea wrote before I came is in her stream's chat; tapping a line of hers (the first line takes no taps) opens her profile
        assertTrue(host.runUntil(() -> chatLine(live, "Welcome to my stream") > 0, 5000));
        assertTrue(!live.screen.giftPanel.isOpen());
        bea.event(bea.id, 403, "Say hello");
        assertTrue(host.runUntil(() -> chatLine(live, "Say hello") > 0, 5000));
        // Bea puts on a face mask: my screen follows it on her stream (this host has no face detector), which plays on
        assertTrue(live.getFirstPlayer().primaryPlayer.player != null);
        bea.event(bea.id, 425, "1_mask.png");
        assertTrue(host.runUntil(() -> live.screen.faceFilterManager != null, 5000));
        host.run(500);
        assertTrue(live.screen.faceFilterManager.detector == null && live.getFirstPlayer().primaryPlayer.player != null);

        GridView chat = live.findViewById(R.id.broadcast_chat_grid_view);
        chat.performItemClick(null, chatLine(live, "Say hello"), 0);
        assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity, 5000));
    }

    /** Job 35: Bea's stream is private; I enter it with her password and use a viewer's controls: she hears each; I share her stream. */
    @Test
    public void enterAPrivateStreamAndUseTheViewersControls() throws Exception {
        Peer bea = Peer.signUp("Bea", "F");
        bea.call("/rest/broadcast/add", "type", "broadcaster", "privateStream", "true", "password", "moon7");
        AppHost host = new AppHost();
        MainActivity main = new Member("Max").signUp(host, false);
        long me = AppState.instance.cache.userId;
        StandInServer server = StandInServer.forApp();
        main.findViewById(R.id.main_bottom_broadcast).performClick();
        assertTrue(host.runUntil(() -> grid(main) != null && grid(main).getCount() > 0, 10000));
        // the live screens an earlier test in this process left open are gone
        ActivityStack.activities.removeIf(a -> a instanceof LiveVideoBroadcastActivity);
        BroadcastListFragment.isJoining = false;
        // a wrong password is refused, the right one lets me in
        for (String password : new String[] {"sun", "moon7"}) {
            grid(main).performItemClick(null, 0, 0);
            assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_private_joinwith_password_wrapper) != null, 5000));
            ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_private_joinwith_password_wrapper).performClick();
            confirm(password);
            host.run(300);
            if ("sun".equals(password)) {
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.broadcast_private_wrongpassword), ShadowToast.getTextOfLatestToast());
            }
        }
        assertTrue(host.runUntil(() -> host.top() instanceof LiveVideoBroadcastActivity, 10000));
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.viewers.getOrDefault(bea.id, List.of()).contains(me)), 10000));
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        host.run(1000);

        live.findViewById(R.id.broadcast_show_love).performClick();
        live.findViewById(R.id.broadcast_camera_button).performClick();
        live.findViewById(R.id.broadcast_camera_button).performClick();
        confirm(null);
        live.findViewById(R.id.broadcast_favorite).performClick();
        assertTrue(host.runUntil(() -> heard(bea, 404) && heard(bea, 405) && heard(bea, 406) && heard(bea, 418), 5000));
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.relations.stream().anyMatch(r -> r.optInt("relationType") == 1
                && r.optLong("firstPersonId") == me && r.optLong("secondPersonId") == bea.id)), 5000));

        // the report of the stream (a screenshot goes with it once the stream shows a picture)
        live.findViewById(R.id.broadcast_report).performClick();
        confirm(null);
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.reports.stream().anyMatch(r -> r.optLong("profileId") == bea.id)), 5000));

        // sharing the stream opens the system's share sheet with Bea's picture and a line about her stream
        live.findViewById(R.id.broadcast_share).performClick();
        assertTrue(host.runUntil(() -> shadowOf(live).peekNextStartedActivity() != null, 10000));
        Intent shared = shadowOf(live).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.broadcast_share_text, "Bea"), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM) != null);

        StandInServer.registerPurchase("gift-coins");
        bea.call("/rest/finance/topupcoins", "token", "gift-coins", "productId", "coin500", "otherProfileId", String.valueOf(me));
        bea.chat(me, 61, "Bea sent you 500 coins");
        assertTrue(host.runUntil(() -> UpdateUserFragment.getInstance().getCoinAmount() == 500, 10000));
        live.findViewById(R.id.broadcast_chat_gifts).performClick();
        host.run(1000);
        // the panel opens on the gifts, not on the store
        ViewGroup pager = live.findViewById(R.id.broadcast_gift_view_pager_standard);
        assertTrue(host.runUntil(() -> pager.isShown() && pager.getChildCount() > 0, 5000));
        ((ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        host.run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_gift_send).performClick();
        assertTrue(host.runUntil(() -> bea.heard.stream().anyMatch(m -> m.contains("<st>404<") && m.contains("<msg>2|")), 5000));
        // only the heart counts as a love, not the gift
        assertTrue(locked(server, () -> server.store.broadcasts.get(bea.id).optInt("loveCount") == 1));
        // that was the first of the stream's three free gifts; the fourth costs me its 10 coins and earns Bea as many
        // diamonds, in the stand-in and on my screen
        for (int i = 0; i < 3; i++) {
            host.run(300);
            ((ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
            host.run(300);
            ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_gift_send).performClick();
        }
        assertTrue(host.runUntil(() -> UpdateUserFragment.getInstance().getCoinAmount() == 490, 5000));
        // once the gift's banner has passed, my next heart brings the counts back: Bea's stream has the 10 diamonds
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        live.findViewById(R.id.broadcast_show_love).performClick();
        assertTrue(host.runUntil(() -> "10".equals(diamonds(live)), 5000));
        synchronized (server.store) {
            assertEquals(490, server.store.members.get(me).getJSONObject("account").getJSONObject("coinDTO").getInt("amount"));
            assertEquals(10, server.store.members.get(bea.id).getJSONObject("account").getJSONObject("diamondDTO").getInt("amount"));
        }
    }

    /**
     * Jobs 36 and 37: a viewer's paid gift in my broadcast costs him its coins and earns me as many diamonds; I and the
     * other viewers see the gift, one without coins sends none; I start a word game with the diamonds I earned.
     */
    @Test
    public void earnDiamondsFromAGiftAndPlayThemInAWordGame() throws Exception {
        AppHost host = new AppHost();
        long me = goLive(host, "Gia");
        StandInServer server = StandInServer.forApp();
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        Peer vic = Peer.signUp("Vic", "M"), ned = Peer.signUp("Ned", "M");
        StandInServer.registerPurchase("vic-coins");
        vic.call("/rest/finance/topupcoins", "token", "vic-coins", "productId", "coin500");
        vic.event(me, 401, "");
        ned.event(me, 401, "");
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.viewers.getOrDefault(me, List.of()).containsAll(List.of(vic.id, ned.id))), 5000));
        // each sends the first standard gift as the app sends it: its coins, its picture and its id
        JSONObject gift = vic.call("/rest/sticker/loaditems", "groupCode", "grpg").getJSONArray("data").getJSONObject(0);
        String sent = "2|" + gift.getString("groupName") + "@" + gift.getString("itemIcon") + "@" + gift.getLong("id");
        ned.event(me, 404, sent);
        vic.event(me, 404, sent);
        String room = "<msg>2|10@" + gift.getString("itemIcon") + "<";
        assertTrue(host.runUntil(() -> ned.heard.stream().anyMatch(m -> m.replace("\\/", "/").contains(room))
                && vic.heard.stream().anyMatch(m -> m.replace("\\/", "/").contains(room) && m.contains("<bdc>10<")), 5000));
        assertTrue(host.runUntil(() -> chatLine(live, live.getString(R.string.broadcast_gift_received)) > 0, 5000));
        // once the gift's banner has passed, Ned's heart brings the counts: my stream has the 10 diamonds
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        ned.event(me, 404, "");
        assertTrue(host.runUntil(() -> "10".equals(diamonds(live)), 5000));
        synchronized (server.store) {
            assertEquals(490, server.store.members.get(vic.id).getJSONObject("account").getJSONObject("coinDTO").getInt("amount"));
            assertEquals(10, server.store.members.get(me).getJSONObject("account").getJSONObject("diamondDTO").getInt("amount"));
            assertEquals(10, server.store.broadcasts.get(me).getInt("diamondCount"));
        }

        option(live, R.id.broadcast_options_wordgame);
        Dialog game = ShadowDialog.getLatestDialog();
        ((TextView) game.findViewById(R.id.broadcast_wordgame_definition_question)).setText("Capital of Italy");
        ((TextView) game.findViewById(R.id.broadcast_wordgame_definition_answer)).setText("rome");
        ((TextView) game.findViewById(R.id.broadcast_wordgame_definition_diamond)).setText("10");
        game.findViewById(R.id.broadcast_wordgame_definition_startgame).performClick();
        assertTrue(host.runUntil(() -> ned.heard.stream().anyMatch(m -> m.contains("Capital of Italy")), 5000));
    }

    /** Job 36: a viewer writes in my stream; from his line I block him for five minutes: the stand-in keeps him out that long. */
    @Test
    public void blockAViewerForMinutes() throws Exception {
        AppHost host = new AppHost();
        long me = goLive(host, "Cleo");
        StandInServer server = StandInServer.forApp();
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        Peer viewer = Peer.signUp("Vic", "M");
        viewer.event(me, 401, "");
        viewer.event(me, 403, "Hello");
        viewer.event(me, 403, "Hi Cleo");
        assertTrue(host.runUntil(() -> chatLine(live, "Hi Cleo") > 0, 5000));
        ((GridView) live.findViewById(R.id.broadcast_chat_grid_view)).performItemClick(null, chatLine(live, "Hi Cleo"), 0);
        Dialog block = ShadowDialog.getLatestDialog();
        find(block.getWindow().getDecorView(), android.widget.Spinner.class).setSelection(2);
        host.run(200);
        ((AlertDialog) block).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains("<st>411<") && m.contains("|300<")), 5000));
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.streamBlocks.getOrDefault(me + "/" + viewer.id, 0L) > System.currentTimeMillis() + 250000), 5000));
    }

    /** Job 37: on my own broadcast I offer Vic a roulette of five spins from his chat line; his screen hears the offer from my room. */
    @Test
    public void offerTheRouletteToAViewer() throws Exception {
        AppHost host = new AppHost();
        long me = goLive(host, "Cleo");
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) host.top();
        Peer viewer = Peer.signUp("Vic", "M");
        viewer.event(me, 401, "");
        viewer.event(me, 403, "Hi Cleo");
        assertTrue(host.runUntil(() -> chatLine(live, "Hi Cleo") >= 0, 5000));
        ((GridView) live.findViewById(R.id.broadcast_chat_grid_view)).performItemClick(null, chatLine(live, "Hi Cleo"), 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppCompatButton.class).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        find(offer.getWindow().getDecorView(), Spinner.class).setSelection(1);
        find(offer.getWindow().getDecorView(), AppCompatButton.class).performClick();
        assertTrue(host.runUntil(() -> viewer.heard.stream().anyMatch(m -> m.contains("<st>433<")
                && m.contains("<r_trialCount>5<") && m.contains("<r_stage>S<") && m.contains("<bsid>" + me + "<")), 5000));
        assertTrue(!offer.isShowing());
    }

    /** Whether the whole view shows on the screen. */
    static boolean shown(View view) {
        android.graphics.Rect rect = new android.graphics.Rect();
        return view.getHeight() > 0 && view.getGlobalVisibleRect(rect) && rect.height() == view.getHeight();
    }

    /** Whether the member heard a broadcast event with the code. */
    private static boolean heard(Peer peer, int code) {
        return peer.heard.stream().anyMatch(m -> m.contains("<st>" + code + "<"));
    }

    /** The text the activity's view shows. */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Where the chat line with the text stands in the live screen's chat, or -1. */
    private static int chatLine(LiveVideoBroadcastActivity live, String text) {
        // a member without a membership may find an ad's row among the history's rows
        for (int i = 0; i < live.screen.chatAdapter.getCount(); i++) {
            Object row = live.screen.chatAdapter.getItem(i);
            if (row instanceof ChatItem && text.equals(((ChatItem) row).text)) return i;
        }
        return -1;
    }

    /** Bea goes live; Max signs up and joins her broadcast from the live list. Returns his live screen. */
    private Activity joinBroadcastOf(Peer bea, AppHost host) throws Exception {
        bea.call("/rest/broadcast/add", "type", "broadcaster", "privateStream", "false");
        MainActivity main = new Member("Max").signUp(host, false);
        long me = AppState.instance.cache.userId;
        StandInServer server = StandInServer.forApp();
        main.findViewById(R.id.main_bottom_broadcast).performClick();
        assertTrue(host.runUntil(() -> Member.onPage(grid(main)) && grid(main).getCount() > 0, 10000));
        grid(main).performItemClick(null, 0, 0);
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.viewers.get(bea.id).contains(me)), 10000));
        return host.top();
    }

    /** Job 37: in Bea's broadcast she starts a word game; I buy a letter with coins: it opens for me, Bea earns the diamonds. */
    @Test
    public void buyALetterInTheWordGame() throws Exception {
        Peer bea = Peer.signUp("Bea", "F");
        AppHost host = new AppHost();
        Activity live = joinBroadcastOf(bea, host);
        long me = AppState.instance.cache.userId;
        StandInServer server = StandInServer.forApp();
        // Bea buys me coins (I hear it on the socket, now surely open)
        StandInServer.registerPurchase("word-coins");
        bea.call("/rest/finance/topupcoins", "token", "word-coins", "productId", "coin500", "otherProfileId", String.valueOf(me));
        bea.chat(me, 61, "Bea sent you 500 coins");
        assertTrue(host.runUntil(() -> UpdateUserFragment.getInstance().getCoinAmount() == 500, 10000));

        // Bea ends a next-match and starts a word game: it shows without my touching the screen
        bea.event(bea.id, 446, "<nm_action>enabledisable</nm_action><nm_enabled>true</nm_enabled>");
        bea.event(bea.id, 446, "<nm_action>enabledisable</nm_action><nm_enabled>false</nm_enabled>");
        bea.event(bea.id, 446, "<wg_action>new</wg_action><wg_id>7</wg_id><wg_question>Capital of France</wg_question>"
                + "<wg_answer>paris</wg_answer><wg_answered>*****</wg_answered><wg_diamond>50</wg_diamond><wg_time>300</wg_time><wg_auto>false</wg_auto>");
        assertTrue(host.runUntil(() -> live.findViewById(R.id.broadcast_wordgame_question) != null, 5000));
        assertEquals("Capital of France", ((TextView) live.findViewById(R.id.broadcast_wordgame_question)).getText().toString());
        ViewGroup letters = live.findViewById(R.id.broadcast_wordgame_answered);
        tap(host, live, letters.findViewWithTag("0"));
        ShadowDialog.getLatestDialog().findViewById(R.id.coin_required_action).performClick();
        // 50 diamonds over 5 hidden letters: the letter costs 10 coins, and only I see it
        assertTrue(host.runUntil(() -> "P".equals(((TextView) letters.findViewWithTag("0")).getText().toString()), 10000));
        synchronized (server.store) {
            assertEquals(490, server.store.members.get(me).getJSONObject("account").getJSONObject("coinDTO").getInt("amount"));
            assertEquals(10, server.store.members.get(bea.id).getJSONObject("account").getJSONObject("diamondDTO").getInt("amount"));
        }

        // a touch on the chat's first line (which takes no tap) brings my controls back; two others answer wrong, then a
        // third: their row leaves Report abuse and Share to a finger
        GridView chat = live.findViewById(R.id.broadcast_chat_grid_view);
        assertEquals(0, chat.getFirstVisiblePosition());
        tap(host, live, chat.getChildAt(0));
        answer(bea.id, "Ned");
        answer(bea.id, "Ola");
        ViewGroup answerers = live.findViewById(R.id.broadcast_wordgame_members_layout);
        assertTrue(whileTimeRuns(host, () -> answerers.getChildCount() == 2));
        Dialog before = ShadowDialog.getLatestDialog();
        tap(host, live, live.findViewById(R.id.broadcast_report));
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing() && host.top() == live);
        ShadowDialog.getLatestDialog().dismiss();
        answer(bea.id, "Pia");
        assertTrue(whileTimeRuns(host, () -> answerers.getChildCount() == 3));
        tap(host, live, live.findViewById(R.id.broadcast_share));
        assertTrue(host.runUntil(() -> shadowOf(live).peekNextStartedActivity() != null, 10000));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(live).getNextStartedActivity().getAction());
        // an answerer's picture, once shown, opens her profile
        assertTrue(whileTimeRuns(host, () -> answerers.getChildAt(0).getVisibility() == View.VISIBLE));
        tap(host, live, answerers.getChildAt(0).findViewById(R.id.broadcast_wordgame_member_img));
        assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity, 5000));
    }

    /** Whether the condition comes true within ten seconds while the screen's clock runs on (the game's steps are timed). */
    private static boolean whileTimeRuns(AppHost host, java.util.function.BooleanSupplier condition) {
        return host.runUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, 10000);
    }

    /** A new member comes into the host's room and answers the word game wrong. */
    private static void answer(long room, String name) throws Exception {
        Peer other = Peer.signUp(name, "F");
        other.event(room, 401, "");
        other.event(room, 446, "<wg_action>reply</wg_action><wg_manswer>rome</wg_manswer><wg_tryCount>1</wg_tryCount>");
    }

    /**
     * Job 37: I come late to Bea's next-match, where Ned asked to join on camera: I see her waiting list without touching
     * the screen; I ask too (a touch brings the controls back) and the list she sends lists us both. Once she ends it my
     * heart shows on the screen's background.
     */
    @Test
    public void seeNextMatchsWaitingList() throws Exception {
        Peer bea = Peer.signUp("Bea", "F");
        Peer ned = Peer.signUp("Ned", "M");
        bea.call("/rest/broadcast/add", "type", "broadcaster", "privateStream", "false");
        bea.event(bea.id, 446, "<nm_action>enabledisable</nm_action><nm_enabled>true</nm_enabled>");
        ned.event(bea.id, 401, "");
        ned.event(bea.id, 405, "true");
        bea.event(bea.id, 446, "<nm_action>queue</nm_action><nm_queueu>" + candidate(ned.id, "Ned") + "</nm_queueu>");
        AppHost host = new AppHost();
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) joinBroadcastOf(bea, host);
        long me = AppState.instance.cache.userId;
        ViewGroup queue = live.findViewById(R.id.nextmatch_queue);
        assertTrue(host.runUntil(() -> queue.getChildCount() == 1 && shown(queue), 5000));
        tap(host, live, live.findViewById(R.id.broadcast_chat_grid_view));
        tap(host, live, live.findViewById(R.id.broadcast_camera_button));
        assertTrue(host.runUntil(() -> bea.heard.stream().filter(m -> m.contains("<st>405<")).count() == 2, 5000));
        Peer ola = Peer.signUp("Ola", "F");
        bea.event(bea.id, 446, "<nm_action>queue</nm_action><nm_queueu>" + candidate(ned.id, "Ned") + candidate(me, "Max") + candidate(ola.id, "Ola") + "</nm_queueu>");
        assertTrue(host.runUntil(() -> queue.getChildCount() == 3 && shown(queue.getChildAt(2)), 5000));
        assertEquals("Ned", find(queue.getChildAt(0), TextView.class).getText().toString());
        assertEquals("Max", find(queue.getChildAt(1), TextView.class).getText().toString());
        // with Faces open, a finger on each whole face puts it in my line and one on Sticker shop opens the shop, not the
        // slot's offer to join; closed, the slot and the list show as before
        Dialog offer = ShadowDialog.getLatestDialog();
        tap(host, live, live.findViewById(R.id.broadcast_send_msg));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(host.runUntil(() -> shown(live.findViewById(R.id.sticker_plus_frame)), 5000));
        tap(host, live, ProfileTest.find(live.findViewById(R.id.emotion_group_layout), ImageView.class, v -> "grp1".equals(v.getTag(R.id.chat_emotion_layout))));
        GridView faces = live.findViewById(R.id.chat_emotion_grid);
        assertTrue(host.runUntil(() -> faces.getChildCount() > 1 && shown(faces.getChildAt(1)), 5000));
        for (int i = 0, put = 1; i < faces.getChildCount() && shown(faces.getChildAt(i)); i++, put++) {
            tap(host, live, faces.getChildAt(i));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            int n = put;
            assertTrue(host.runUntil(() -> text(live, R.id.broadcast_chat_input).split("/img/stickers/grp1/", -1).length == n + 1, 5000));
        }
        tap(host, live, PeopleTest.word(live.findViewById(R.id.sticker_plus_frame), live.getString(R.string.chat_sticker_shop)));
        assertTrue(host.runUntil(() -> host.top() instanceof com.mobile.eris.activity.StickerActivity, 5000));
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == live, 5000) && ShadowDialog.getLatestDialog() == offer);
        tap(host, live, live.findViewById(R.id.broadcast_send_msg));
        assertTrue(shown(live.findViewById(R.id.nextmatch_waiting_container)) && shown(queue.getChildAt(2)));
        // the video shows no player controls, nor does a finger on it bring them; one on another's name opens that profile
        com.google.android.exoplayer2.ui.PlayerView video = live.findViewById(R.id.broadcast_player_view);
        assertTrue(!video.isControllerVisible());
        tap(host, live, video);
        assertTrue(!video.isControllerVisible());
        for (int i : new int[] {0, 2}) {
            long id = i == 0 ? ned.id : ola.id;
            tap(host, live, find(queue.getChildAt(i), TextView.class));
            assertTrue(host.runUntil(() -> host.top() instanceof ProfileActivity && host.top().getIntent().getLongExtra("PROFILE_ID", 0) == id, 5000));
            host.top().finish();
            host.run(300);
        }
        // a finger on the panel's controls does their own job, not a name's: a heart and the favourite reach Bea
        tap(host, live, live.findViewById(R.id.broadcast_show_love));
        tap(host, live, live.findViewById(R.id.broadcast_favorite));
        tap(host, live, live.findViewById(R.id.broadcast_love_count));
        tap(host, live, PeopleTest.word(live.findViewById(R.id.broadcast_panel_layout), live.getString(R.string.broadcast_translate_word)));
        tap(host, live, live.findViewById(R.id.broadcast_chat_input));
        assertTrue(host.runUntil(() -> heard(bea, 404) && heard(bea, 418), 5000));
        assertTrue(host.top() == live && live.findViewById(R.id.broadcast_chat_input).hasFocus());
        bea.event(bea.id, 446, "<nm_action>enabledisable</nm_action><nm_enabled>false</nm_enabled>");
        // the camera request's notice passes
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        ImageView heart = live.findViewById(R.id.broadcast_show_love);
        assertTrue(host.runUntil(() -> heart.getColorFilter() != null, 5000));
        tap(host, live, live.findViewById(R.id.broadcast_chat_grid_view));
        int ground = ((ColorDrawable) live.findViewById(R.id.coordinatorActivityBroadcaster).getBackground()).getColor();
        assertTrue(!heart.getColorFilter().equals(new PorterDuffColorFilter(ground, PorterDuff.Mode.SRC_ATOP)));
        // my controls carry their words
        for (int word : new int[]{R.id.broadcast_show_love, R.id.broadcast_show_love_word, R.id.broadcast_camera_word, R.id.broadcast_favorite_word}) {
            assertTrue(shown(live.findViewById(word)) && live.findViewById(word).isShown());
        }
        // Favourite stands beside its picture; Faces opens the faces
        assertEquals(live.findViewById(R.id.broadcast_favorite).getTop(), live.findViewById(R.id.broadcast_favorite_word).getTop(), 8);
        tap(host, live, live.findViewById(R.id.broadcast_send_msg));
        assertTrue(((ViewGroup) live.findViewById(R.id.broadcast_emoticon_layout)).getChildCount() > 0 && host.top() == live);
    }

    /** A finger's tap at the view's visible centre. */
    private static void tap(AppHost host, Activity screen, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
    }

    /** A member who asked, as next-match's host sends it in the waiting list. */
    private static String candidate(long id, String name) {
        return "<nm_candidate><nm_action>nextcandidate</nm_action><nm_profileid>" + id + "</nm_profileid><nm_age>30</nm_age><nm_city>Paris</nm_city>"
                + "<nm_gender>M</nm_gender><nm_name>" + name + "</nm_name></nm_candidate>";
    }

    /** Job 37: Bea's roulette state reaches me in her broadcast: the popup shows her targets and the coins each gift is worth. */
    @Test
    public void seeTheRoulette() throws Exception {
        Peer bea = Peer.signUp("Bea", "F");
        AppHost host = new AppHost();
        LiveVideoBroadcastActivity live = (LiveVideoBroadcastActivity) joinBroadcastOf(bea, host);
        StringBuilder state = new StringBuilder("<r_trialCount>3</r_trialCount><r_currentTrial>1</r_currentTrial><r_degree>800</r_degree><r_degreeOld>0</r_degreeOld>");
        for (int i = 1; i <= 4; i++) {
            state.append("<r_expected" + i + ">" + (i * 7) + "</r_expected" + i + "><r_coins" + i + ">" + (i * 5) + "</r_coins" + i + ">"
                    + "<r_giftUrl" + i + ">/stickers/grpj/" + i + ".gif</r_giftUrl" + i + ">");
        }
        bea.event(bea.id, 434, state + "<r_stage>M</r_stage><r_sessionId>9</r_sessionId>");
        assertTrue(host.runUntil(() -> live.screen.rouletteDialog != null && live.screen.rouletteDialog.dialog != null, 5000));
        View wheel = live.screen.rouletteDialog.dialogView;
        int[] coins = {R.id.broadcast_roulette_coins1, R.id.broadcast_roulette_coins2, R.id.broadcast_roulette_coins3, R.id.broadcast_roulette_coins4};
        for (int i = 0; i < 4; i++) {
            TextView coin = wheel.findViewById(coins[i]);
            assertEquals(String.valueOf((i + 1) * 5), coin.getText().toString());
            assertTrue(coin.getGlobalVisibleRect(new android.graphics.Rect()));
        }
    }

    /**
     * Job 38: from the drawer's group list I leave Ola's group and create my own; I approve Ben's request, remove him
     * from the members and delete the group. The stand-in follows each step.
     */
    @Test
    public void runMyBroadcastGroups() throws Exception {
        Peer ola = Peer.signUp("Ola", "F");
        long early = ola.call("/rest/group/save", "name", "name", "value", "Early Birds").getJSONObject("data").getLong("id");
        AppHost host = new AppHost();
        MainActivity main = new Member("Gia").signUp(host, true);
        long me = AppState.instance.cache.userId;
        StandInServer server = StandInServer.forApp();
        synchronized (server.store) { // Ola approved my request earlier
            server.store.groupMembers.add(new JSONObject().put("id", 1).put("profileId", me).put("groupId", early).put("crDate", 0).put("status", "M"));
        }
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_group_messages));
        assertTrue(host.runUntil(() -> host.top() instanceof GroupListActivity && groupRow(host, "Early Birds") != null, 5000));
        groupRow(host, "Early Birds").findViewById(R.id.broadcast_group_join).performClick();
        confirm(null);
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.groupMembers.stream().noneMatch(m -> m.optLong("profileId") == me)), 5000));

        host.top().findViewById(R.id.group_creator_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof GroupActivity, 5000));
        host.top().findViewById(R.id.broadcast_group_name).performClick();
        confirm("Night Owls");
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.groups.values().stream()
                .anyMatch(g -> g.optLong("profileId") == me && "Night Owls".equals(g.optString("name")))), 5000));
        long owls = server.store.groups.values().stream().filter(g -> g.optLong("profileId") == me).findFirst().get().getLong("id");
        Peer ben = Peer.signUp("Ben", "M");
        ben.call("/rest/group/processmember", "groupId", String.valueOf(owls), "action", "request");
        backToMyGroups(host);
        assertTrue(host.runUntil(() -> groupRow(host, "Night Owls") != null, 5000));
        Member.tap(host, scrolledTo(host, groupRow(host, "Night Owls").findViewById(R.id.broadcast_group_msg_wrapper)));
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 5000));
        backToMyGroups(host);
        assertTrue(host.runUntil(() -> groupRow(host, "Night Owls") != null, 5000));
        Member.tap(host, scrolledTo(host, groupRow(host, "Night Owls").findViewById(R.id.group_row_requestcount)));
        assertTrue(host.runUntil(() -> memberRow(host) != null, 5000));
        memberRow(host).findViewById(R.id.broadcast_group_member_accept).performClick();
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.groupMembers.stream()
                .anyMatch(m -> m.optLong("profileId") == ben.id && "M".equals(m.optString("status")))), 5000));
        backToMyGroups(host);
        assertTrue(host.runUntil(() -> groupRow(host, "Night Owls") != null
                && "1".equals(((TextView) groupRow(host, "Night Owls").findViewById(R.id.group_row_membercount)).getText().toString()), 5000));
        Member.tap(host, scrolledTo(host, groupRow(host, "Night Owls").findViewById(R.id.group_row_members)));
        assertTrue(host.runUntil(() -> memberRow(host) != null, 5000));
        memberRow(host).findViewById(R.id.broadcast_group_member_remove).performClick();
        assertTrue(host.runUntil(() -> locked(server, () -> server.store.groupMembers.stream().noneMatch(m -> m.optLong("profileId") == ben.id)), 5000));
        backToMyGroups(host);
        assertTrue(host.runUntil(() -> groupRow(host, "Night Owls") != null, 5000));
        groupRow(host, "Night Owls").findViewById(R.id.broadcast_group_join).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof GroupActivity, 5000));
        host.top().findViewById(R.id.broadcast_group_delete).performClick();
        confirm(null);
        assertTrue(host.runUntil(() -> locked(server, () -> !server.store.groups.containsKey(owls))
                && host.top() instanceof GroupListActivity && groupRow(host, "Night Owls") == null, 5000));
    }

    /** Goes back from a group's screen to the group list. */
    private static void backToMyGroups(AppHost host) {
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() instanceof GroupListActivity, 5000));
    }

    /** The row of the open group list that shows the group's name, as the list shows it, or null. */
    private static View groupRow(AppHost host, String name) {
        GridView grid = host.top().findViewById(R.id.group_grid_view);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.group_row_name)).getText().toString())) return row;
        }
        return null;
    }

    /** Scrolls the group list, as a finger would, until the view lies at the list's top; returns the view. */
    private static View scrolledTo(AppHost host, View view) {
        GridView grid = host.top().findViewById(R.id.group_grid_view);
        int[] v = new int[2], g = new int[2];
        view.getLocationInWindow(v);
        grid.getLocationInWindow(g);
        grid.scrollListBy(v[1] - g[1]);
        host.run(300);
        return view;
    }

    /** The first row of the open members or requests list, or null. */
    private static View memberRow(AppHost host) {
        GridView grid = host.top().findViewById(R.id.groupmembers_grid_view);
        return grid == null || grid.getAdapter() == null || grid.getAdapter().getCount() == 0 ? null : grid.getAdapter().getView(0, null, grid);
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

    /** The broadcast's diamond count beside its other counts (a gift's banner shows its own under the same id). */
    private static String diamonds(Activity live) {
        return ((TextView) ((View) live.findViewById(R.id.broadcast_viewer_count).getParent()).findViewById(R.id.broadcast_diamont_count)).getText().toString();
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
        return find(view, EditText.class);
    }

    /** The first view of the type in the view's tree. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static GridView grid(MainActivity main) {
        return main.findViewById(R.id.broadcast_grid_view);
    }
}
