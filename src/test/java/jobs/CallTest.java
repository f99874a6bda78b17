package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.ChatActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MediaCallActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.api.mapper.AppState;
import app.model.Filter;
import host.AppHost;

/** Job 34: audio and video calls with another member, signalled over the socket, and the drawer's call history. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final AppHost host = new AppHost();

    /**
     * I video-call Bob from our chat: he hears the ring, answers and gets the offer; we connect and my screen leaves the
     * ringing behind; I hang up and he hears it. Then he video-calls me: his name shows on the incoming screen, I answer
     * his offer with the media it names, we connect, he hangs up and it closes.
     * The drawer's "Calls" lists both, newest first.
     */
    @Test
    public void callAPersonAndAnswerTheirCall() throws Exception {
        Peer bob = Peer.signUp("Bob", "M");
        MainActivity main = new Member("Ada").signUp(host, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        long me = AppState.instance.cache.userId;
        bob.call("/rest/msg/sendmsg", "profileId", String.valueOf(me), "content", "Hello Ada");
        main.findViewById(R.id.main_bottom_msg).performClick();
        assertTrue(host.runUntil(() -> Member.onPage(main.findViewById(R.id.msg_grid_view))
                && ((GridView) main.findViewById(R.id.msg_grid_view)).getCount() > 0, 10000));
        GridView grid = main.findViewById(R.id.msg_grid_view);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity && ((ChatActivity) host.top()).profile != null, 10000));
        ChatActivity chat = (ChatActivity) host.top();
        MediaCallActivity call = callBy(chat, R.id.media_call_type_video, R.string.calls_video_call);
        assertTrue(hears(bob, "\"callStatus\":\"CRV\""));
        send(bob, me, "mediaCall", "callStatus", "CAV");
        assertTrue(hears(bob, "\"offerSDP\""));
        send(bob, me, "createAnswer", "answerSDP", new JSONObject().put("type", "answer").put("sdp", "v=0\r\nm=video 9 RTP/SAVPF 100\r\n"));
        assertTrue(host.runUntil(() -> call.findViewById(R.id.media_call_top_bar).getVisibility() == View.GONE, 5000));
        assertTrue(!call.getString(R.string.media_call_in_calling).equals(text(call, R.id.media_call_type)));
        // a finger on the word "End the call" ends it
        ChatTest.tap(word(call, R.id.media_call_sender_decline));
        assertTrue(hears(bob, "\"callStatus\":\"CAE\""));
        assertTrue(host.runUntil(() -> host.top() == chat, 5000));

        send(bob, me, "mediaCall", "callStatus", "CRV");
        MediaCallActivity incoming = callScreen(R.string.media_call_in_calling);
        assertTrue(text(incoming, R.id.media_call_profile_name).startsWith("Bob"));
        // each control carries its word; a finger on the word Accept answers
        for (int control : new int[]{R.id.media_call_sender_accept, R.id.media_call_switch_camera, R.id.media_call_microphone,
                R.id.media_call_open_chat, R.id.media_call_sender_decline}) {
            TextView word = word(incoming, control);
            assertTrue(word.isShown() && word.getHeight() > 0 && word.getText().length() > 0);
        }
        ChatTest.tap(word(incoming, R.id.media_call_sender_accept));
        host.run(300);
        assertTrue(hears(bob, "\"callStatus\":\"CAV\""));
        send(bob, me, "createOffer", "offerSDP", new JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=video 9 RTP/SAVPF 100\r\n"));
        assertTrue(hears(bob, "\"answerSDP\""));
        assertTrue(bob.heard.stream().noneMatch(m -> m.contains("answerSDP") && m.contains("m=audio")));
        assertTrue(host.runUntil(() -> incoming.findViewById(R.id.media_call_top_bar).getVisibility() == View.GONE, 5000));
        send(bob, me, "mediaCall", "callStatus", "CAE");
        assertTrue(host.runUntil(() -> host.top() == chat, 5000));
        callBy(chat, R.id.media_call_type_audio, R.string.media_call_type_audio).findViewById(R.id.media_call_sender_decline).performClick();
        assertTrue(hears(bob, "\"callStatus\":\"CRA\""));
        assertTrue(host.runUntil(() -> host.top() == chat, 5000));

        chat.findViewById(R.id.chat_profile_back).performClick();
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_calls));
        assertTrue(host.runUntil(() -> Member.onPage(main.findViewById(R.id.calls_grid_view))
                && ((GridView) main.findViewById(R.id.calls_grid_view)).getCount() == 3, 5000));
        GridView calls = main.findViewById(R.id.calls_grid_view);
        assertCall(calls, 0, bob, 'S', 'A');
        assertCall(calls, 1, bob, 'R', 'V');
        assertCall(calls, 2, bob, 'S', 'V');
    }

    /** A finger on the chat's call control, then on the row of the call type that reads its word; the call screen rings. */
    private MediaCallActivity callBy(ChatActivity chat, int row, int word) {
        ChatTest.tap(chat.findViewById(R.id.chat_video_call_icon));
        host.run(300);
        View choice = ShadowDialog.getLatestDialog().findViewById(row);
        assertTrue(ChatTest.hasText(choice, chat.getString(word)));
        ChatTest.tap(choice);
        host.run(300);
        return callScreen(R.string.media_call_out_calling);
    }

    /** Bob sends a call event to me over the socket. */
    private static void send(Peer bob, long me, String mtype, String key, Object value) throws Exception {
        bob.send(new JSONObject().put("mtype", mtype).put("targetUserId", String.valueOf(me)).put(key, value).toString());
    }

    private boolean hears(Peer bob, String text) {
        return host.runUntil(() -> bob.heard.stream().anyMatch(m -> m.contains(text)), 5000);
    }

    /** The word that a call control carries, laid over the control. */
    private static TextView word(MediaCallActivity call, int control) {
        return (TextView) ((ViewGroup) call.findViewById(control).getParent()).getChildAt(1);
    }

    private static String text(MediaCallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    private MediaCallActivity callScreen(int status) {
        assertTrue(host.runUntil(() -> host.top() instanceof MediaCallActivity, 10000));
        MediaCallActivity call = (MediaCallActivity) host.top();
        assertEquals(call.getString(status), text(call, R.id.media_call_type));
        return call;
    }

    private static void assertCall(GridView calls, int row, Peer with, char direction, char type) {
        Filter call = (Filter) calls.getAdapter().getItem(row);
        assertEquals(with.id, (long) call.maxAge);
        assertEquals(direction, call.sortOrder);
        assertEquals(type, call.sortField);
    }
}
