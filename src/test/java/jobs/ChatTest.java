package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.GroupListActivity;
import com.mobile.eris.activity.LocationMapActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.StickerActivity;
import com.mobile.eris.activity.WallpaperActivity;
import com.mobile.eris.alert.FirebaseNotifier;
import com.mobile.eris.profile.UpdateUserFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.api.mapper.AppState;
import app.chat.photo.ChatTranslator;
import app.chat.photo.ChatWallpaper;
import app.model.ChatFlags;
import app.model.Account;
import app.notification.NotificationHandler;
import app.notification.SlideOutRunnable;
import app.support.SessionManager;
import host.AppHost;
import pl.droidsonroids.gif.GifImageView;
import server.StandInServer;

/** Messaging jobs (26-33): conversations, chat, group chat, chat looks, notifications and gifts. */
@RunWith(RobolectricTestRunner.class)
// a gift's picture opens with android-gif-drawable, whose native decoder the host lacks: its classes are instrumented, so
// the decoder gives nothing, and the app's loader reports the picture it can't open
@Config(instrumentedPackages = "pl.droidsonroids.gif")
public class ChatTest {
    private final AppHost host = new AppHost();

    /** Logs out through the drawer, so that the next test starts from the login screen. */
    @After
    public void logOut() {
        if (AppState.instance.cache != null) {
            drawer(SessionManager.getInstance().activity, R.id.nav_logout);
            host.run(200);
        }
    }

    /** Job 26: Bob's conversation shows in my messages; I delete it and the stand-in hides it from me. */
    @Test
    public void seeAndDeleteMyConversations() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        long me = AppState.instance.cache.userId;
        bob.call("/rest/msg/sendmsg", "profileId", String.valueOf(me), "content", "Hello Ada");
        Member.tap(host, PeopleTest.word(main.findViewById(R.id.main_bottom_bar), main.getString(R.string.left_menu_messages)));
        assertTrue(host.runUntil(() -> shows(main.findViewById(R.id.msg_grid_view), "Hello Ada"), 10000));

        removeFirst(host, main, main.findViewById(R.id.msg_grid_view));
        assertTrue(host.runUntil(() -> ((GridView) main.findViewById(R.id.msg_grid_view)).getCount() == 0, 10000));
        assertTrue(stored("Hello Ada").optBoolean("hidden" + me));
    }

    /** Job 26: back from Bob's chat, my messages show the stand-in's rows, Carl's new line among them, and keep them. */
    @Test
    public void conversationsAfterAChat() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        Peer carl = Peer.signUp("Carl", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        long me = AppState.instance.cache.userId;
        ChatActivity chat = openChat(host, main, bob, me);
        carl.call("/rest/msg/sendmsg", "profileId", String.valueOf(me), "content", "Hi from Carl");
        chat.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        drawer(main, R.id.nav_messages);
        assertTrue(host.runUntil(() -> shows(main.findViewById(R.id.msg_grid_view), "Hi from Carl"), 10000));
        host.run(3000);
        assertTrue(shows(main.findViewById(R.id.msg_grid_view), "Hi from Carl"));
        assertTrue(shows(main.findViewById(R.id.msg_grid_view), "Hello Ada"));
    }

    /**
     * Job 27: I open Bob's chat from my messages (his line is marked read, its menu offers block, interest, gift,
     * wallpaper and clear), answer him over the socket (my line carries my sex), see him type and his next line live,
     * delete my line and clear the chat.
     */
    @Test
    public void chatWithAPerson() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        long me = AppState.instance.cache.userId;
        ChatActivity chat = openChat(host, main, bob, me);
        assertTrue(host.runUntil(() -> "R".equals(stored("Hello Ada").optString("status")), 5000));
        assertTrue(chat.findViewById(R.id.chat_menu).performClick());
        for (int item : new int[]{R.id.action_block, R.id.action_show_interest, R.id.action_send_gift, R.id.action_wallpaper,
                R.id.action_clear_chat}) {
            assertTrue(chat.popupMenu.getMenu().findItem(item).isVisible());
        }
        chat.popupMenu.dismiss();

        send(chat, "Hi Bob");
        assertTrue(host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.contains("Hi Bob") && m.contains("<sex>F<")), 10000));
        assertEquals(bob.id, stored("Hi Bob").getLong("toProfileId"));
        bob.chat(me, 30, "");
        assertTrue(host.runUntil(() -> chat.getString(R.string.chat_msg_typing).startsWith(lastSeen(chat)), 5000));
        bob.chat(me, 0, "Are you there?");
        assertTrue(host.runUntil(() -> shows(chat.findViewById(R.id.chat_content), "Are you there?"), 5000));

        removeFirst(host, chat, chat.findViewById(R.id.chat_content), "Hi Bob");
        assertTrue(host.runUntil(() -> "D".equals(stored("Hi Bob").optString("status")), 5000));
        chat.popupMenu.getMenu().performIdentifierAction(R.id.action_clear_chat, 0);
        confirm(host);
        assertTrue(host.runUntil(() -> stored("Are you there?").optBoolean("hidden" + me)
                && ((GridView) chat.findViewById(R.id.chat_content)).getCount() == 0, 5000));
    }

    /**
     * Job 27: each control of the chat's bottom bar has its own place and word, and a finger there opens its own panel;
     * held on the microphone it records a voice message that reaches Bob; a photo from the camera asks if it is adult.
     */
    @Test
    public void chatBottomBar() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        long me = AppState.instance.cache.userId;
        ChatActivity chat = openChat(host, main, bob, me);
        List<Rect> places = new ArrayList<>();
        Set<String> words = new HashSet<>();
        for (int id : new int[]{R.id.message_text, R.id.message_faces_icon, R.id.message_camera_icon, R.id.message_photo_icon,
                R.id.message_more_icon, R.id.message_service_gifts_icon, R.id.message_search_icon, R.id.message_voice_microphone}) {
            Rect place = new Rect();
            assertTrue(chat.findViewById(id).getGlobalVisibleRect(place));
            for (Rect other : places) assertFalse(Rect.intersects(place, other));
            places.add(place);
            assertTrue(words.add(first((View) chat.findViewById(id).getParent(), TextView.class).getText().toString()));
        }
        // Android's part: the microphone, camera and storage allowed, the recorder's file, and the player's reading of it
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        tap(chat.findViewById(R.id.message_camera_icon));
        host.run(300);
        chat.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/img/nextmatch_gift.png").getAbsoluteFile())));
        assertTrue(host.runUntil(() -> hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                chat.getString(R.string.confirm_adult_photo_question)), 10000));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(host.runUntil(() -> server().store.files.values().stream().anyMatch(f -> "A".equals(f.optString("subType"))), 5000));

        StandInServer.registerPurchase("bar-vip");
        bob.call("/rest/profile/upgrade", "token", "bar-vip", "productId", "1", "otherProfileId", String.valueOf(me));
        bob.chat(me, 61, "Bob made you VIP");
        assertTrue(host.runUntil(() -> AppState.instance.cache.isVip(), 10000));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View mic = chat.findViewById(R.id.message_voice_microphone);
        touch(mic, MotionEvent.ACTION_DOWN);
        host.run(600);
        touch(mic, MotionEvent.ACTION_MOVE);
        assertTrue(host.runUntil(() -> chat.findViewById(R.id.record_items_layout).isShown() && chat.bottomBar.voiceRecorder.mediaRecorder != null, 5000));
        Files.write(chat.bottomBar.voiceRecorder.audioFile.toPath(), new byte[]{1, 2, 3});
        touch(mic, MotionEvent.ACTION_UP);
        assertTrue(host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.contains("<st>A<") && m.contains("<sb>2000<")), 10000));
        assertTrue(server().store.media.keySet().stream().anyMatch(k -> k.endsWith("/A")));

        for (int[] control : new int[][]{{R.id.message_faces_icon, R.id.chat_emotion_layout}, {R.id.message_more_icon, R.id.chat_more_layout},
                {R.id.message_search_icon, R.id.chat_integrated_layout}}) {
            tap(chat.findViewById(control[0]));
            host.run(300);
            assertEquals(View.VISIBLE, chat.findViewById(control[1]).getVisibility());
        }
        assertTrue(words.add(first(chat.findViewById(R.id.message_speech_to_text_layout), TextView.class).getText().toString()));
        // the voice line's players go with the chat
        assertTrue(players.size() > 1);
        chat.finish();
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** Job 27: a chat's times, kept on the device, read the same after a new login (an afternoon line stays afternoon). */
    @Test
    public void chatTimesReadTheSameAfterANewLogin() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        Member ada = new Member("Ada");
        MainActivity main = ada.signUp(host, true);
        bob.call("/rest/msg/sendmsg", "profileId", String.valueOf(AppState.instance.cache.userId), "content", "Hello Ada");
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.set(java.util.Calendar.HOUR_OF_DAY, 14);
        at.set(java.util.Calendar.MINUTE, 58);
        synchronized (server().store) {
            stored("Hello Ada").put("crDate", at.getTimeInMillis());
        }
        for (int login = 0; login < 2; login++) {
            MainActivity home = login == 0 ? main : ada.logIn(host);
            home.findViewById(R.id.main_bottom_msg).performClick();
            assertTrue(host.runUntil(() -> shows(home.findViewById(R.id.msg_grid_view), "Hello Ada"), 10000));
            GridView inbox = home.findViewById(R.id.msg_grid_view);
            inbox.performItemClick(inbox.getAdapter().getView(0, null, inbox), 0, 0);
            assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity
                    && shows(host.top().findViewById(R.id.chat_content), "Hello Ada"), 10000));
            GridView lines = host.top().findViewById(R.id.chat_content);
            assertEquals("14:58", ((TextView) lines.getAdapter().getView(0, null, lines).findViewById(R.id.txtInfo)).getText().toString());
            host.top().finish();
            assertTrue(host.runUntil(() -> host.top() == home, 5000));
            host.run(1000); // the inbox lays out its rows again before the logout empties the session
            logOut();
        }
    }

    /** Job 27: I share my place from Bob's chat: the map opens at my phone's fix, and its OK sends Bob its picture and the place. */
    @Test
    public void shareMyPlace() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        ChatActivity chat = openChat(host, main, bob, AppState.instance.cache.userId);
        // Android's part: location allowed, a GPS fix, and Play services installed
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        playServicesInstalled(main);

        chat.findViewById(R.id.message_geo_location_layout).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof LocationMapActivity && ((LocationMapActivity) host.top()).map != null, 5000));
        Member.tap(host, PeopleTest.word(host.top().findViewById(R.id.locationMapToolbar), main.getString(R.string.general_send)));
        assertTrue(host.runUntil(() -> host.top() == chat && bob.heard.stream().anyMatch(m -> m.contains("type=map[52.52,13.405]")), 10000));
    }

    /** Job 27, socket down: the line goes by msg_sendmsg, and the stand-in stores it and delivers it to Bob. */
    @Test
    public void sendsByTheServerWhenTheSocketIsDown() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        ChatActivity chat = openChat(host, main, bob, AppState.instance.cache.userId);
        main.getWebSocket().disconnect();
        send(chat, "Sent while offline");
        assertTrue(host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.contains("Sent while offline")), 10000));
        assertTrue(shows(chat.findViewById(R.id.chat_content), "Sent while offline"));
    }

    /**
     * Job 27, paid message filter: Bob takes messages from VIP members only; my line comes back unpaid, I agree to pay
     * with the coins Bob bought me, and it goes through as a paid line.
     */
    @Test
    public void paidMessageFilter() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        long me = AppState.instance.cache.userId;
        ChatActivity chat = openChat(host, main, bob, me);
        chat.popupMenu.getMenu().performIdentifierAction(R.id.action_clear_chat, 0);
        confirm(host);
        assertTrue(host.runUntil(() -> ((GridView) chat.findViewById(R.id.chat_content)).getCount() == 0, 5000));
        bob.call("/rest/update/userdata", "type", "setting", "key", "ONLY_VIP_MEMBERS", "value", "true");
        StandInServer.registerPurchase("chat-coins-3");
        bob.call("/rest/finance/topupcoins", "token", "chat-coins-3", "productId", "coin500", "otherProfileId", String.valueOf(me));
        bob.chat(me, 61, "Bob sent you 500 coins");
        assertTrue(host.runUntil(() -> UpdateUserFragment.getInstance().getCoinAmount() == 500, 10000));

        send(chat, "Pay to talk");
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 10000));
        confirm(host);
        assertTrue(host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.contains("Pay to talk")), 10000));
        assertEquals("C", stored("Pay to talk").optString("subType"));
        assertEquals(490, server().store.members.get(me).getJSONObject("account").getJSONObject("coinDTO").getInt("amount"));
    }

    /** Job 28: in Bob's group I may not write until I am VIP (Bob buys it for me); then the group hears me. */
    @Test
    public void groupChat() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        String me = String.valueOf(AppState.instance.cache.userId);
        String group = bob.call("/rest/group/save", "name", "name", "value", "Hikers").getJSONObject("data").getString("id");
        Peer.http(AppState.instance.label, "/rest/group/processmember", "groupId", group, "action", "request");
        bob.call("/rest/group/processmember", "groupId", group, "profileId", me, "action", "approve");
        drawer(main, R.id.nav_group_messages);
        assertTrue(host.runUntil(() -> host.top() instanceof GroupListActivity
                && ((GridView) host.top().findViewById(R.id.group_grid_view)).getCount() == 1, 10000));
        GridView groups = host.top().findViewById(R.id.group_grid_view);
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.broadcast_group_msg_wrapper).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 5000));
        ChatActivity chat = (ChatActivity) host.top();
        assertTrue(host.runUntil(() -> chat.findViewById(R.id.message_send_button) != null, 5000));
        assertFalse(((View) chat.findViewById(R.id.chat_video_call_icon).getParent()).isShown());

        send(chat, "Hello hikers");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, stored("Hello hikers").length());
        ShadowDialog.getLatestDialog().dismiss();
        StandInServer.registerPurchase("chat-vip-1");
        bob.call("/rest/profile/upgrade", "token", "chat-vip-1", "productId", "1", "otherProfileId", me);
        bob.chat(Long.parseLong(me), 61, "Bob made you VIP (€9.99)");
        assertTrue(host.runUntil(() -> AppState.instance.cache.isVip(), 10000));
        send(chat, "Hello hikers");
        assertTrue(host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.contains("Hello hikers") && m.contains("<grpId>" + group)), 10000));
        // After a pause Bob writes; the socket's last answer to me is now too old, so my next line waits in the app's
        // queue while it reconnects, and goes out from there.
        host.run(21000);
        bob.chat(Long.parseLong(group), 0, "Welcome");
        assertTrue(host.runUntil(() -> shows(chat.findViewById(R.id.chat_content), "Welcome"), 5000));
        send(chat, "Still there?");
        assertTrue(host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.contains("Still there?")), 10000));
        assertEquals(group, stored("Hello hikers").optString("groupId"));
        // The group's lines name their sender, with the age.
        assertTrue(host.runUntil(() -> String.valueOf(((TextView) chat.findViewById(R.id.groupMemberInfo)).getText()).startsWith("Ada, 3"), 5000));
    }

    /**
     * Job 29: Bob's chat can't translate between our one language; in its details I have my lines put into Italian, the
     * stand-in keeps that and Bob's app hears of it (pt 101), and when his app tells mine of a change the same way, my
     * chat reads the settings back (msg_loadtranslator). The translation service itself is outside.
     */
    @Test
    public void translateAChat() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        long me = AppState.instance.cache.userId;
        ChatActivity chat = openChat(host, main, bob, me);
        ChatTranslator translator = chat.loader.translator;
        chat.findViewById(R.id.chat_translate_icon).performClick();
        translator.enableButton.performClick();
        assertEquals(chat.getString(R.string.chat_translator_cannot_enabled), ShadowToast.getTextOfLatestToast());

        tap(chat.findViewById(R.id.chat_translate_icon));
        host.run(300);
        assertEquals(chat.getString(R.string.translator_show_details), translator.detailsToggle.getText().toString());
        tap(translator.detailsToggle);
        host.run(300);
        assertEquals(View.VISIBLE, translator.detailsFrame.getVisibility());
        translator.outTranslateCheck.setChecked(true);
        translator.outgoingLanguageSpinner.setSelection(translator.languageNames.indexOf("Italian"));
        translator.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.contains("<pt>101<")), 10000));
        JSONObject saved;
        synchronized (server().store) {
            saved = server().store.translators.values().stream().filter(t -> t.optLong("firstPersonId") == me
                    && t.optLong("secondPersonId") == bob.id).findFirst().get();
        }
        assertTrue(saved.getBoolean("toTranslate"));
        assertEquals("it", saved.getString("toLanguage"));

        // Bob saves his own settings for our chat; mine stay as I left them
        bob.call("/rest/chat/savetranslatorinfo", "firstPersonId", String.valueOf(bob.id), "secondPersonId", String.valueOf(me),
                "fromLanguage", "en", "toLanguage", "de", "toTranslate", "true");
        ChatFlags before = chat.loader.chatData.settings;
        bob.chat(me, 101, "");
        assertTrue(host.runUntil(() -> chat.loader.chatData.settings != before && chat.loader.chatData.settings.archived
                && "it".equals(chat.loader.chatData.settings.tag), 5000));
    }

    /**
     * Job 27: in Bob's chat I pick a gift from the chat's gift panel by its price: without coins the notice tells my
     * balance; with coins it reaches Bob and costs me its price. Bob's gift while his chat is open shows its diamonds.
     */
    @Test
    public void giftsInAChat() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        long me = AppState.instance.cache.userId;
        ChatActivity chat = openChat(host, main, bob, me);
        chat.findViewById(R.id.message_service_gifts_icon).performClick();
        assertTrue(host.runUntil(() -> chat.findViewById(R.id.broadcast_gift_view_pager_standard) != null
                && ((ViewGroup) chat.findViewById(R.id.broadcast_gift_view_pager_standard)).getChildCount() > 0, 5000));
        host.run(500);
        ViewGroup pager = chat.findViewById(R.id.broadcast_gift_view_pager_standard);
        View tile = ((ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals("10", ((TextView) tile.findViewById(R.id.broadcast_gift_coin_value)).getText().toString());
        tile.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_gift_send).performClick();
        assertEquals(chat.getString(R.string.broadcast_gift_balance_problem, "0"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        StandInServer.registerPurchase("ada-coins");
        bob.call("/rest/finance/topupcoins", "token", "ada-coins", "productId", "coin500", "otherProfileId", String.valueOf(me));
        bob.chat(me, 61, "Bob sent you 500 coins");
        assertTrue(host.runUntil(() -> UpdateUserFragment.getInstance().getCoinAmount() == 500, 10000));
        tile.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_gift_send).performClick();
        assertTrue(host.runUntil(() -> amount(me, "coinDTO") == 490 && amount(bob.id, "diamondDTO") == 10, 5000));

        // Bob's gift, sent over the socket as his app sends it, shows the diamonds it earns me
        StandInServer.registerPurchase("bob-coins");
        bob.call("/rest/finance/topupcoins", "token", "bob-coins", "productId", "coin500");
        bob.send(new JSONObject().put("mtype", "chat").put("targetUserId", String.valueOf(me)).put("chatMsg", "<id>" + System.currentTimeMillis()
                + "</id><fp>" + bob.id + "</fp><tp>" + me + "</tp><msg><img diamond=\"20\"  src=\"" + server().baseUrl()
                + "/img/stickers/grpj/1.gif\" /></msg><pt>0</pt><st>G</st><sb>20</sb>").toString());
        GridView rows = chat.findViewById(R.id.chat_content);
        assertTrue(host.runUntil(() -> rows.getCount() > 0 && hasText(rows.getAdapter().getView(rows.getCount() - 1, null, rows), " +20"), 5000));
    }

    /**
     * Job 30: from the chat menu I download the wallpapers the stand-in serves and pick one; I put an emoji in my line,
     * get a sticker group from the sticker shop and send Bob one of its stickers.
     */
    @Test
    public void personaliseTheChat() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        ChatActivity chat = openChat(host, main, bob, AppState.instance.cache.userId);
        chat.popupMenu.getMenu().performIdentifierAction(R.id.action_wallpaper, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof WallpaperActivity, 5000));
        shadowOf(host.top()).clickMenuItem(R.id.action_download_wallpapers);
        // the downloaded wallpapers list on the open screen
        LinearLayout list = host.top().findViewById(R.id.wallpaper_list);
        assertTrue(host.runUntil(() -> list.getChildCount() == 4, 10000));
        assertEquals(5, wallpapers().split("rs_").length);
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> host.top() == chat, 5000));
        assertEquals(wallpapers().split(",")[1], MainActivity.appManager.preferences.get("DEFAULT_WALL_PAPER_PREFIX_ac"));
        // the chosen one is the chat's window background, and nothing under the chat's lines paints over it
        assertSame(ChatWallpaper.instance.wallpaperDrawable, chat.getWindow().getDecorView().getBackground());
        for (View v = chat.findViewById(R.id.chat_content); v != chat.getWindow().getDecorView(); v = (View) v.getParent()) {
            assertNull(v.getBackground());
        }

        // the face panel shows its tabs and shop control under whole emoji of the Faces tab; a finger puts one in the input
        Member.tap(host, chat.findViewById(R.id.message_faces_icon));
        GridView faces = chat.findViewById(R.id.chat_emotion_grid);
        assertTrue(host.runUntil(() -> faces.getChildCount() > 0, 5000));
        assertTrue(LiveTest.shown(faces.getChildAt(0)) && LiveTest.shown(chat.findViewById(R.id.sticker_plus_frame)) && LiveTest.shown(tab(chat, "grp1")));
        Member.tap(host, faces.getChildAt(0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(host.runUntil(() -> ((EditText) chat.findViewById(R.id.message_text)).getText().toString().contains("/img/stickers/grp1/"), 5000));
        ProfileTest.tap(host, ProfileTest.find(chat.findViewById(R.id.sticker_plus_frame), TextView.class, ProfileTest.text("Sticker shop")));
        assertTrue(host.runUntil(() -> host.top() instanceof StickerActivity, 5000));
        StickerActivity shop = (StickerActivity) host.top();
        assertTrue(host.runUntil(() -> first(shop.findViewById(R.id.sticker_group_list), Button.class) != null, 5000));
        Member.tap(host, first(shop.findViewById(R.id.sticker_group_list), Button.class));
        assertTrue(host.runUntil(() -> String.valueOf(MainActivity.appManager.preferences.get("STICKER_GROUP_CODES")).contains("grp2,"), 5000));
        // back in the chat, a finger on the new group's tab shows its stickers whole, and one on a sticker sends it to Bob
        shop.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == chat && tab(chat, "grp2") != null && tab(chat, "grp2").getHeight() > 0, 5000));
        Member.tap(host, tab(chat, "grp2"));
        GridView stickers = chat.findViewById(R.id.chat_sticker_grid);
        assertTrue(host.runUntil(() -> stickers.getChildCount() > 0, 5000));
        assertTrue(LiveTest.shown(stickers.getChildAt(0)));
        Member.tap(host, stickers.getChildAt(0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.replace("\\/", "/").contains("/img/stickers/grp2/")), 10000));
    }

    /** The face panel's tab of this sticker group, if it has one. */
    private static ImageView tab(ChatActivity chat, String group) {
        return ProfileTest.find(chat.findViewById(R.id.emotion_group_layout), ImageView.class, v -> group.equals(v.getTag(R.id.chat_emotion_layout)));
    }

    /**
     * Job 31: Firebase hands the app's messaging service Bob's line; the app posts a notification, my inline reply goes
     * to Bob, and a tap on the notification opens Bob's chat.
     */
    @Test
    public void answerFromANotification() throws Exception {
        // A new process on a device: Robolectric keeps the app's static fields across tests, so its receiver is dropped.
        NotificationHandler.instance.receiver = null;
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        // Firebase's part: it loads the app's messaging service and hands it the data message the server sends.
        FirebaseNotifier firebase = Robolectric.buildService(FirebaseNotifier.class).create().get();
        firebase.onMessageReceived(new RemoteMessage.Builder("fcm")
                .addData("type", "0").addData("fromName", "Bob").addData("fromProfileId", String.valueOf(bob.id))
                .addData("userMsg", "Are you up?").build());
        ShadowNotificationManager bar = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(host.runUntil(() -> bar.getNotification((int) bob.id) != null, 10000));
        Notification shown = bar.getNotification((int) bob.id);
        assertEquals("Bob", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Are you up?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Job 45: Bob then goes live; his live push stays beside his line, each on its own channel.
        firebase.onMessageReceived(new RemoteMessage.Builder("fcm").addData("type", "400").addData("fromName", "Bob")
                .addData("fromProfileId", String.valueOf(bob.id)).addData("userMsg", "Bob is live now").build());
        assertTrue(host.runUntil(() -> bar.getAllNotifications().size() == 2, 10000));
        Notification live = bar.getAllNotifications().stream().filter(n -> n != bar.getNotification((int) bob.id)).findFirst().get();
        assertEquals("Bob is live now", live.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.mobile.social.app.livestreams", live.getChannelId());
        assertEquals("com.mobile.social.app.messages", bar.getNotification((int) bob.id).getChannelId());
        assertEquals("livestream", shadowOf(live.contentIntent).getSavedIntent().getStringExtra("notificationType"));

        // What Android does when I type a reply: the typed text fills the reply action's intent, which is sent.
        Notification.Action reply = shown.actions[0];
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Yes, Bob");
        Intent answer = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        reply.actionIntent.send(main, 0, answer);
        assertTrue(host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.contains("Yes, Bob")), 10000));
        assertTrue(host.runUntil(() -> bar.getNotification((int) bob.id) == null, 5000));

        shown.contentIntent.send();
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 10000));
        assertEquals(bob.id, (long) ((ChatActivity) host.top()).profileId);
    }

    /** Job 32: Bob's interest shows in my notifications; I clear it and the stand-in forgets it. */
    @Test
    public void readAndClearMyNotifications() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        long me = AppState.instance.cache.userId;
        bob.call("/rest/profile/show_interest", "profileId", String.valueOf(me));
        drawer(main, R.id.nav_notifications);
        assertTrue(host.runUntil(() -> shows(main.findViewById(R.id.msg_grid_view), "Bob is interested in you."), 10000));
        removeFirst(host, main, main.findViewById(R.id.msg_grid_view));
        assertTrue(host.runUntil(() -> messages().stream().noneMatch(m -> m.optLong("toProfileId") == me), 5000));
        // the shown in-app banner slides away before the next queued one takes its place
        View banner = main.findViewById(R.id.notify_layout);
        banner.setVisibility(View.VISIBLE);
        boolean[] next = {false};
        new SlideOutRunnable(null, banner, () -> next[0] = true).run();
        assertFalse(next[0]);
        assertTrue(host.runUntil(() -> next[0] && banner.getVisibility() == View.GONE, 2000));
    }

    /** Job 33: Bob's gift shows in my gifts; I accept it, send one back and delete his; then two at once. */
    @Test
    public void giftsReceivedAndSent() throws Exception {
        com.bumptech.glide.Glide.tearDown();
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        long me = AppState.instance.cache.userId;
        StandInServer.registerPurchase("chat-coins-1");
        bob.call("/rest/finance/topupcoins", "token", "chat-coins-1", "productId", "coin500");
        StandInServer.registerPurchase("chat-coins-2");
        bob.call("/rest/finance/topupcoins", "token", "chat-coins-2", "productId", "coin500", "otherProfileId", String.valueOf(me));
        bob.call("/rest/msg/sendgift", "profileId", String.valueOf(me), "imageName", "rose.gif", "note", "And this");
        bob.call("/rest/msg/sendgift", "profileId", String.valueOf(me), "imageName", "cake.gif", "note", "For you");
        drawer(main, R.id.nav_gifts);
        assertTrue(host.runUntil(() -> shows(main.findViewById(R.id.gift_grid_view), "For you"), 10000));
        // the rows' pictures reach the app's GIF loader, which opens the file it downloaded, as GIFs (the image loader
        // started in this test keeps its files in this test's cache)
        File cache = new File(main.getCacheDir(), "image_manager_disk_cache");
        assertTrue(host.runUntil(() -> cache.listFiles() != null && Arrays.stream(cache.listFiles()).anyMatch(ChatTest::gif), 5000));
        GridView gifts = main.findViewById(R.id.gift_grid_view);
        String note = ((Account) gifts.getAdapter().getItem(0)).displayName;
        gifts.getAdapter().getView(0, null, gifts).findViewById(R.id.gift_action_accept).performClick();
        assertTrue(host.runUntil(() -> "A".equals(stored(note).optString("status")), 5000));
        assertTrue(server().store.members.get(me).getJSONObject("profileExt").getString("gifts").contains(stored(note).getString("subject")));

        gifts.getAdapter().getView(0, null, gifts).findViewById(R.id.gift_send).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), GifImageView.class).performClick();
        ((EditText) first(dialog.getWindow().getDecorView(), EditText.class)).setText("Grazie Bob! & more");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> stored("Grazie Bob! & more").optLong("toProfileId") == bob.id, 10000));

        removeFirst(host, main, gifts);
        assertTrue(host.runUntil(() -> messages().stream().filter(m -> m.optLong("toProfileId") == me
                && "G".equals(m.optString("type"))).count() == 1 && gifts.getCount() == 1, 5000));

        // a new gift; the list opened again (from the device's copy, then the stand-in's); both rows at once
        bob.call("/rest/msg/sendgift", "profileId", String.valueOf(me), "imageName", "rose.gif", "note", "One more");
        drawer(main, R.id.nav_gifts);
        assertTrue(host.runUntil(() -> shows(main.findViewById(R.id.gift_grid_view), "One more"), 10000));
        GridView again = main.findViewById(R.id.gift_grid_view);
        for (int row : new int[]{0, 1}) again.getChildAt(row).performLongClick();
        main.findViewById(R.id.action_toolbar_remove_icon).performClick();
        confirm(host);
        assertTrue(host.runUntil(() -> messages().stream().noneMatch(m -> m.optLong("toProfileId") == me
                && "G".equals(m.optString("type"))) && again.getCount() == 0, 5000));
    }

    private static boolean gif(File file) {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            return new String(in.readNBytes(6), "US-ASCII").equals("GIF89a");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * What a device with Play services answers: their package and the Play Store's, signed with the certificate that
     * Play services' client library checks them against.
     */
    private static void playServicesInstalled(Context context) throws Exception {
        Object google = ((Object[]) ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzm"), "zza"))[0];
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.setLongVersionCode(Integer.MAX_VALUE);
            info.signatures = new Signature[]{new Signature((byte[]) ReflectionHelpers.callInstanceMethod(google, "zzf"))};
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }

    /** Bob writes first; I open his conversation from my messages and see his line and the chat's menu. */
    private static ChatActivity openChat(AppHost host, MainActivity main, Peer bob, long me) throws Exception {
        bob.call("/rest/msg/sendmsg", "profileId", String.valueOf(me), "content", "Hello Ada");
        Member.tap(host, PeopleTest.word(main.findViewById(R.id.main_bottom_bar), main.getString(R.string.left_menu_messages)));
        assertTrue(host.runUntil(() -> shows(main.findViewById(R.id.msg_grid_view), "Hello Ada"), 10000));
        GridView grid = main.findViewById(R.id.msg_grid_view);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 5000));
        ChatActivity chat = (ChatActivity) host.top();
        assertTrue(host.runUntil(() -> shows(chat.findViewById(R.id.chat_content), "Hello Ada") && chat.popupMenu != null, 10000));
        return chat;
    }

    /** A finger put down and lifted at the middle of the view's place on its window. */
    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** A finger put down, moved or lifted at the middle of the view's place on its window. */
    private static void touch(View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_text)).setText(text);
        chat.findViewById(R.id.message_send_button).performClick();
    }

    private static void drawer(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    /** Long-presses the list's row (the first, or the one showing the text), taps the toolbar's Remove word and confirms. */
    private static void removeFirst(AppHost host, Activity screen, GridView grid, String... text) {
        int row = 0;
        while (text.length > 0 && !text[0].equals(((Account) grid.getAdapter().getItem(row)).displayName)) row++;
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(row, null, grid), row, row);
        host.run(100);
        Member.tap(host, PeopleTest.word(screen.findViewById(R.id.action_toolbar), screen.getString(R.string.general_remove)));
        confirm(host);
    }

    private static void confirm(AppHost host) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    private static String wallpapers() {
        return String.valueOf(MainActivity.appManager.preferences.get("WALL_PAPER_ITEMS_PREFIX_ac"));
    }

    private static String lastSeen(ChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.chat_profile_lastseen)).getText().toString();
    }

    private static StandInServer server() {
        try {
            return StandInServer.forApp();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stand-in's messages as they stand now (its handlers change them under the store's lock). */
    private static List<JSONObject> messages() {
        synchronized (server().store) {
            return new ArrayList<>(server().store.messages);
        }
    }

    /** The latest stored message with this content. */
    private static JSONObject stored(String content) {
        return messages().stream().filter(m -> content.equals(m.optString("content"))).reduce((a, b) -> b)
                .orElse(new JSONObject());
    }

    private static boolean shows(GridView list, String text) {
        if (!Member.onPage(list)) return false;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Account && text.equals(((Account) item).displayName)) return true;
        }
        return false;
    }

    /** A member's coins (coinDTO) or diamonds (diamondDTO) in the stand-in. */
    private static int amount(long member, String kind) {
        synchronized (server().store) {
            return server().store.members.get(member).optJSONObject("account").optJSONObject(kind).optInt("amount");
        }
    }

    static boolean hasText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (hasText(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
