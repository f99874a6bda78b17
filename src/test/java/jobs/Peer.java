/*
 * A second member for the tests, outside the app. signUp creates an account and logs in over HTTP,
 * then opens the web socket with the returned id and session. call, chat and event then act as
 * that member. Every frame the socket receives is kept in heard, which tests poll from their own
 * thread.
 */
package jobs;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import server.StandInServer;

/** Another member on another device: signs up and talks to the stand-in over HTTP and its web socket. */
public final class Peer extends WebSocketClient {
    /**
     * CopyOnWriteArrayList, because the socket thread appends while test threads read.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    long id;
    String session;

    Peer(URI uri) {
        super(uri);
    }

    static Peer signUp(String name, String sex) throws Exception {
        // nanoTime keeps each email distinct, so the same name can sign up several times in one
        // run.
        String email = name.toLowerCase() + System.nanoTime() + "@example.org";
        http(null, "/rest/auth/createaccount", "name", name, "email", email, "password", "secret12", "sex", sex,
                "birthdate", "1/2/1991");
        JSONObject login = http(null, "/rest/auth/dologin", "userName", email, "password", "secret12");
        // The id is read from the first entry of the login reply's "data" array.
        long id = login.getJSONArray("data").getJSONObject(0).getLong("id");
        Peer peer = new Peer(new URI(StandInServer.forApp().socketUrl() + "/liveStream/" + id + "/" + sex
                + "/true/am/" + login.getString("sessionId")));
        peer.id = id;
        peer.session = login.getString("sessionId");
        // Blocks until the handshake ends, so the socket is open when signUp returns.
        peer.connectBlocking();
        return peer;
    }

    /** Posts a form to a path of the stand-in as this member and gives the reply. */
    JSONObject call(String path, String... form) throws Exception {
        return http(session, path, form);
    }

    static JSONObject http(String session, String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // The form is read as name, value pairs, so an odd-length form throws on its last name.
        // Only values are URL-encoded.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // setDoOutput makes the request a POST. Without a session no cookie is sent, as at sign-up
        // and login.
        HttpURLConnection http = (HttpURLConnection) new URL(StandInServer.forApp().baseUrl() + path).openConnection();
        http.setDoOutput(true);
        if (session != null) http.setRequestProperty("Cookie", "JSESSIONID=" + session);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The "\A" delimiter reads the whole reply as one token, which must be a JSON object. An
        // empty body makes next() throw.
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /** Sends a chat event over the socket as the app does. */
    void chat(long to, int pt, String msg) throws Exception {
        // Builds the app's tagged chat line. The id tag is the send time, followed by sender,
        // target, text and message type, with empty subtype and subject.
        send(new JSONObject().put("mtype", "chat").put("targetUserId", String.valueOf(to)).put("chatMsg", "<id>"
                + System.currentTimeMillis() + "</id><fp>" + id + "</fp><tp>" + to + "</tp><msg>" + msg
                + "</msg><pt>" + pt + "</pt><st></st><sb></sb>").toString());
    }

    /** Sends a broadcast event (pt 400) of a room, as the app does. */
    void event(long room, int code, String payload) throws Exception {
        // Same shape as chat, but the type is fixed at 400, the code goes in the subtype tag, and
        // the room is repeated as the broadcast id.
        send(new JSONObject().put("mtype", "chat").put("targetUserId", String.valueOf(room)).put("chatMsg", "<id>"
                + System.currentTimeMillis() + "</id><fp>" + id + "</fp><tp>" + room + "</tp><msg>" + payload
                + "</msg><pt>400</pt><st>" + code + "</st><sb></sb><bsid>" + room + "</bsid>").toString());
    }

    @Override
    public void onMessage(String message) {
        // Frames are kept in arrival order and never cleared.
        heard.add(message);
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
