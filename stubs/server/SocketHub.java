package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StandInServer.Call;
import server.StandInServer.Reply;

/**
 * The stand-in server's web socket (the app connects to webSocketUrl/liveStream/&lt;userId&gt;/
 * &lt;sex&gt;/true/am/&lt;sessionId&gt;): chat messages are stored like msg/sendmsg, relayed to the
 * receiver and acknowledged with pt 200; typing, read, unsend and notice events are relayed;
 * broadcast events (pt 400) go to everyone in the room with the viewer count (a paid gift, a bought word-game
 * letter and a word-game prize move coins and diamonds; a joiner hears the room's chat so far); call signalling
 * (mediaCall, createOffer, createAnswer, onicecandidate) goes to the target with sourceUserId.
 */
public class SocketHub extends WebSocketServer {

    private final StandInServer server;
    private final Map<Long, Set<WebSocket>> byMember = new HashMap<>();
    /** Where a viewer's request to a private stream stands, by "room/viewer": 2 asked, 3 accepted, 4 rejected. */
    private final Map<String, Integer> privateAsks = new HashMap<>();
    /** Each room's last chat lines (as the join's history) and its running conference and next-match, told to each joiner. */
    private final Map<Long, List<String>> history = new HashMap<>();
    private final Map<String, String> roomState = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    SocketHub(StandInServer server, InetSocketAddress address) {
        super(address);
        this.server = server;
        setReuseAddr(true);
    }

    void startAndWait() {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("socket did not start");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** Accepts the connection only for the member whose HTTP session is in the path. */
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String[] parts = conn.getResourceDescriptor().split("/");
        // "", "liveStream", userId, sex, "true", "am", sessionId
        Long id = parts.length >= 7 ? StandInServer.parseLong(parts[2]) : null;
        synchronized (server.store) {
            Long member = parts.length >= 7 ? server.store.sessions.get(parts[6]) : null;
            if (id == null || !id.equals(member)) {
                conn.close(1008, "not signed in");
                return;
            }
            conn.setAttachment(id);
            byMember.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(conn);
            server.store.online.put(id, Store.now());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Long id = conn.getAttachment();
        if (id == null) return;
        synchronized (server.store) {
            Set<WebSocket> set = byMember.get(id);
            if (set != null) {
                set.remove(conn);
                if (set.isEmpty()) {
                    byMember.remove(id);
                    server.store.online.remove(id);
                    JSONObject p = server.store.members.get(id);
                    try {
                        if (p != null) p.put("logoutDate", Store.now());
                    } catch (JSONException ignored) {
                        // a numeric put cannot fail
                    }
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Long from = conn.getAttachment();
        if (from == null) return;
        try {
            JSONObject obj = new JSONObject(text);
            String mtype = obj.optString("mtype");
            Long target = StandInServer.parseLong(obj.optString("targetUserId"));
            if (!"chat".equals(mtype)) {
                // call signalling: relayed to the target with the sender
                if (target != null) {
                    obj.put("sourceUserId", from);
                    deliver(target, obj.toString());
                }
                return;
            }
            chat(conn, from, target, obj.getString("chatMsg").replace("&apos;", "'"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String tag(String text, String name) {
        int start = text.indexOf("<" + name + ">");
        int end = text.indexOf("</" + name + ">");
        return start < 0 || end < start ? null : text.substring(start + name.length() + 2, end);
    }

    private void chat(WebSocket conn, long from, Long target, String chatMsg) throws Exception {
        int pt = Integer.parseInt(tag(chatMsg, "pt"));
        String id = tag(chatMsg, "id");
        if (pt == 400) {
            room(from, target, chatMsg);
            return;
        }
        if (target == null) return;
        if (pt == 0) {
            Reply reply;
            synchronized (server.store) {
                JSONObject user = server.store.members.get(from);
                Call call = new Call(server, new HashMap<>(), user);
                boolean group = server.store.groups.containsKey(target) && server.store.member(target) == null;
                reply = MessageHandlers.send(call, target, tag(chatMsg, "msg"), empty(tag(chatMsg, "st")),
                        StandInServer.parseLong(id), empty(tag(chatMsg, "sb")), group, false);
                if (reply.successful) {
                    if (group) {
                        for (long member : groupMembers(target)) {
                            if (member != from) deliver(member, chatJson(member, chatMsg + "<grpId>" + target + "</grpId>"));
                        }
                    } else {
                        deliver(target, chatJson(target, chatMsg));
                    }
                }
                JSONObject ack = server.envelope(reply, user, null);
                send(conn, chatJson(from, "<id>" + id + "</id><fp>" + target + "</fp><tp>" + from + "</tp><pt>200</pt><st></st><msg>"
                        + ack + "</msg>"));
            }
            return;
        }
        synchronized (server.store) {
            if (pt == 31) {
                // read receipt: the target's messages to the sender are read
                for (JSONObject m : server.store.messages) {
                    if (m.getLong("fromProfileId") == target && m.getLong("toProfileId") == from && Store.unread(m)) {
                        m.put("status", "R").put("readDate", Store.now());
                    }
                }
            } else if (pt == 32) {
                // unsend: the sender's message (body = message id) is marked deleted
                Long msgId = StandInServer.parseLong(tag(chatMsg, "msg"));
                for (JSONObject m : server.store.messages) {
                    if (msgId != null && m.getLong("fromProfileId") == from && (m.getLong("msgId") == msgId || m.getLong("id") == msgId)) {
                        m.put("status", "D");
                    }
                }
            }
        }
        deliver(target, chatJson(target, chatMsg));
    }

    /** A broadcast event: joins and leaves change the room's viewers; every event goes to the room with the counts. */
    private void room(long from, Long target, String chatMsg) throws Exception {
        // the app sends the room as the event's target; the room goes back in <bsid>
        Long room = tag(chatMsg, "bsid") != null ? StandInServer.parseLong(tag(chatMsg, "bsid")) : target;
        int code = Integer.parseInt(tag(chatMsg, "st"));
        List<Long> to = new ArrayList<>();
        String counts;
        synchronized (server.store) {
            // a private stream's host accepts (415) or rejects (416) a viewer's request (414)
            if (code == 415 || code == 416) privateAsks.put(from + "/" + target, code == 415 ? 3 : 4);
            JSONObject b = room == null ? null : server.store.broadcasts.get(room);
            if (code == 414 && b != null) privateAsks.put(room + "/" + from, 2);
            if (code == 413 && b != null) {
                // a private stream's query: the asker hears where its request stands (1 none yet)
                sendEvent(room, from, String.valueOf(room), 413, String.valueOf(privateAsks.getOrDefault(room + "/" + from, 1)));
                return;
            }
            if (b == null) {
                // a live host's event to one member comes from the host's room
                if (server.store.broadcasts.containsKey(from) && tag(chatMsg, "bsid") == null) chatMsg += "<bsid>" + from + "</bsid>";
                if (target != null) deliver(target, chatJson(target, chatMsg));
                return;
            }
            if (tag(chatMsg, "bsid") == null) chatMsg += "<bsid>" + room + "</bsid>";
            List<Long> viewers = server.store.viewers.computeIfAbsent(room, k -> new ArrayList<>());
            if (code == 401 && from != room && !viewers.contains(from)) viewers.add(from);
            if (code == 402 && from != room) viewers.remove(from);
            // a heart has no payload (a gift's status is "2|gift")
            if (code == 404 && "".equals(tag(chatMsg, "msg"))) b.put("loveCount", b.getInt("loveCount") + 1);
            if (code == 446 && !wordGame(from, room, b, chatMsg)) return;
            if (code == 404 && tag(chatMsg, "msg").startsWith("2|")) {
                chatMsg = gift(from, room, b, chatMsg);
                if (chatMsg == null) return;
            }
            if (code == 403) {
                String t = tags(from, from, 400, "", "", "", 0);
                List<String> h = history.computeIfAbsent(room, k -> new ArrayList<>());
                h.add("<action><bhpid>" + from + "</bhpid><bhsex>" + tag(t, "sex") + "</bhsex><bhname>" + tag(t, "name") + "</bhname><bhmsg>"
                        + tag(chatMsg, "msg") + "</bhmsg><bhppid>" + tag(t, "pid") + "</bhppid><bhpaid>" + tag(t, "aid") + "</bhpaid></action>");
                if (h.size() > 20) h.remove(0);
            }
            for (String game : new String[]{"co", "nm"}) {
                if ("enabledisable".equals(tag(chatMsg, game + "_action"))) roomState.put(room + "/" + game, tag(chatMsg, game + "_enabled"));
            }
            // next-match's waiting list as its host last sent it (none once the game is turned on or off)
            String nm = tag(chatMsg, "nm_action");
            if ("queue".equals(nm) || "enabledisable".equals(nm)) roomState.put(room + "/nmq", "queue".equals(nm) ? tag(chatMsg, "nm_queueu") : "");
            b.put("viewerCount", viewers.size());
            to.add(room);
            to.addAll(viewers);
            if (code == 402) to.add(from);
            counts = "<bvc>" + viewers.size() + "</bvc><blc>" + b.getInt("loveCount") + "</blc><bdc>" + b.getInt("diamondCount") + "</bdc>";
            // a viewer's join comes back to it with the room's conference, next-match (and its waiting list) and chat so far; the app's chat
            // takes the history in place of its rows, the first of which is its header
            if (code == 401 && from != room) {
                deliver(from, chatJson(from, chatMsg + counts + "<bco>" + roomState.get(room + "/co") + "</bco><bnm>" + roomState.get(room + "/nm")
                        + "</bnm><bnm_queue>" + roomState.getOrDefault(room + "/nmq", "") + "</bnm_queue><history><action><bhpid>" + room + "</bhpid></action>" + String.join("", history.getOrDefault(room, List.of())) + "</history>"));
            }
        }
        for (long member : new LinkedHashSet<>(to)) {
            // a word-game event for all (a bought letter, a reply), next-match's waiting list, a heart and a gift also go back to their sender
            if (member != from || code == 404 || "all".equals(tag(chatMsg, "wg_notify")) || "queue".equals(tag(chatMsg, "nm_action"))) deliver(member, chatJson(member, chatMsg + counts));
        }
    }

    /**
     * The word game's money (event 446): a bought letter moves its price in coins from the buyer to the
     * host as diamonds of the broadcast; the host's charge pays the winner the prize from them. False when
     * the buyer has too few coins (the letter is not sold).
     */
    private boolean wordGame(long from, long room, JSONObject b, String chatMsg) throws JSONException {
        String action = tag(chatMsg, "wg_action");
        JSONObject host = server.store.members.get(room);
        if ("buy".equals(action)) {
            int price = Integer.parseInt(tag(chatMsg, "wg_price"));
            JSONObject buyer = server.store.members.get(from);
            if (!AccountHandlers.spend(new Call(server, new HashMap<>(), buyer), buyer, price, "WG", 0)) return false;
            AccountHandlers.earnDiamonds(host, price);
            b.put("diamondCount", b.getInt("diamondCount") + price);
        } else if ("charge".equals(action) && from == room) {
            int prize = Integer.parseInt(tag(chatMsg, "wg_diamond"));
            AccountHandlers.earnDiamonds(host, -prize);
            AccountHandlers.earnDiamonds(server.store.members.get(StandInServer.parseLong(tag(chatMsg, "wg_winprofileid"))), prize);
            b.put("diamondCount", b.getInt("diamondCount") - prize);
        }
        return true;
    }

    /**
     * A gift in a broadcast (event 404, "2|&lt;coins&gt;@&lt;picture&gt;@&lt;gift id&gt;", a free gift without the coins): a
     * paid gift's row price moves from the giver's coins to the host's diamonds and the broadcast's. The room reads
     * the gift as "2|&lt;coins&gt;@&lt;picture&gt;"; a status that names no gift row goes on unchanged. Null when the giver
     * has too few coins (the gift is not sent).
     */
    private String gift(long from, long room, JSONObject b, String chatMsg) throws Exception {
        String[] parts = tag(chatMsg, "msg").substring(2).split("@");
        JSONObject row = parts.length < 2 ? null : MessageHandlers.giftRow(server.store.folder, parts[parts.length - 2], parts[parts.length - 1]);
        if (row == null) return chatMsg;
        String status = "2|" + row.getString("itemIcon");
        if (parts.length > 2) {
            int coins = Integer.parseInt(row.getString("price"));
            JSONObject giver = server.store.members.get(from);
            if (!AccountHandlers.spend(new Call(server, new HashMap<>(), giver), giver, coins, "GF", 0)) return null;
            AccountHandlers.earnDiamonds(server.store.members.get(room), coins);
            b.put("diamondCount", b.getInt("diamondCount") + coins);
            status = "2|" + coins + "@" + row.getString("itemIcon");
        }
        return chatMsg.replace("<msg>" + tag(chatMsg, "msg") + "</msg>", "<msg>" + status + "</msg>");
    }

    /** The owner and members of a group. */
    private List<Long> groupMembers(long group) throws JSONException {
        List<Long> to = new ArrayList<>();
        JSONObject g = server.store.groups.get(group);
        if (g == null) return to;
        to.add(g.getLong("profileId"));
        for (JSONObject m : GroupHandlers.members(server.store, group, "M")) to.add(m.getLong("profileId"));
        return to;
    }

    /** Delivers a stored group message (pt 0 with the group id) to the group's other members. */
    void sendGroupChat(long from, long group, String st, String sb, String msg, long id) throws JSONException {
        for (long member : groupMembers(group)) {
            if (member != from) deliver(member, chatJson(member, tags(from, member, 0, st, sb, msg, id) + "<grpId>" + group + "</grpId>"));
        }
    }

    /** Tells a room's viewers that its broadcast ended (402) and empties it; the owner gets the final counts. */
    void endRoom(long owner, JSONObject b) {
        List<Long> viewers = server.store.viewers.remove(owner);
        history.remove(owner);
        roomState.keySet().removeIf(k -> k.startsWith(owner + "/"));
        if (viewers == null) return;
        for (long viewer : viewers) sendEvent(owner, viewer, String.valueOf(owner), 402, "");
        // the owner's summary reads how long the broadcast lasted (ms) from the event's message
        deliver(owner, chatJson(owner, tags(owner, owner, 400, "402", "", "<time>" + (Store.now() - b.optLong("startDate")) + "</time>",
                Store.now()) + "<bsid>" + owner + "</bsid><bvc>"
                + viewers.size() + "</bvc><blc>" + b.optInt("loveCount") + "</blc><bdc>" + b.optInt("diamondCount") + "</bdc>"));
    }

    /** Sends a broadcast event (pt 400) of a room to one member. */
    void sendEvent(long from, long to, String room, int code, String payload) {
        deliver(to, chatJson(to, tags(from, to, 400, String.valueOf(code), "", payload, Store.now()) + "<bsid>" + room + "</bsid>"));
    }

    /** Sends a server-made chat event of a type to a member (e.g. a stored message, pt 0). */
    void sendChat(long from, long to, int pt, String st, String sb, String msg, long id) {
        deliver(to, chatJson(to, tags(from, to, pt, st, sb, msg, id)));
    }

    private String tags(long from, long to, int pt, String st, String sb, String msg, long id) {
        JSONObject p = server.store.members.get(from);
        String name = "", sex = "", pid = "", aid = "";
        if (p != null) {
            JSONObject view;
            try {
                view = server.store.view(p, p);
            } catch (JSONException e) {
                view = p;
            }
            name = Store.account(p).optString("name");
            sex = p.optString("sex");
            pid = view.has("profilePhotoId") ? String.valueOf(view.optLong("profilePhotoId")) : "";
            aid = p.has("avatarId") ? String.valueOf(p.optLong("avatarId")) : "";
        }
        return "<id>" + id + "</id><fp>" + from + "</fp><sex>" + sex + "</sex><tp>" + to + "</tp><name>" + name + "</name><pid>"
                + pid + "</pid><aid>" + aid + "</aid><msg>" + msg + "</msg><pt>" + pt + "</pt><st>" + st
                + "</st><sb>" + sb + "</sb>";
    }

    private static String chatJson(long to, String chatMsg) {
        try {
            return new JSONObject().put("mtype", "chat").put("targetUserId", String.valueOf(to)).put("chatMsg", chatMsg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String empty(String s) {
        return s == null || s.isEmpty() || "null".equals(s) ? null : s;
    }

    private void deliver(long to, String text) {
        Set<WebSocket> set;
        synchronized (server.store) {
            set = byMember.get(to);
            set = set == null ? null : new LinkedHashSet<>(set);
        }
        if (set != null) for (WebSocket conn : set) send(conn, text);
    }

    private static void send(WebSocket conn, String text) {
        if (conn.isOpen()) conn.send(text);
    }
}
