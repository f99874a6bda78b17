package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer.Call;
import server.StandInServer.Reply;

/**
 * Stand-in server paths for messages: conversations and chat history, sending (also delivered
 * over the socket), notifications, gifts (paid in coins, earning the receiver diamonds), the
 * chat translator setting, and the stickers and wallpapers served from the files it holds.
 */
class MessageHandlers {

    static void register(StandInServer s) {
        s.route("/rest/msg/loadinbox", c -> Reply.ok(inbox(c, false)));
        s.route("/rest/msg/loadlastcontactchats", c -> Reply.ok(inbox(c, true)));
        s.route("/rest/msg/removeinbox", c -> {
            if (c.p("groupId") != null && c.b("clearChat") && c.p("groupMessage") != null) {
                long group = c.l("groupId", 0);
                for (JSONObject m : c.store.messages) if (m.optLong("groupId", -1) == group) hide(m, c.uid());
            } else {
                for (String id : c.p("peopleIds", "").split("[|,]")) {
                    Long other = StandInServer.parseLong(id);
                    if (other == null) continue;
                    for (JSONObject m : conversation(c, other)) hide(m, c.uid());
                }
            }
            return Reply.ok(c.b("clearChat") ? null : inbox(c, false));
        });
        s.route("/rest/msg/loadhistory", MessageHandlers::history);
        s.route("/rest/msg/readallmessages", c -> {
            long other = c.l("profileId", 0);
            for (JSONObject m : c.store.messages) {
                if (m.getLong("toProfileId") == c.uid() && m.getLong("fromProfileId") == other && Store.unread(m)
                        && "C".equals(m.getString("type"))) {
                    m.put("status", "R").put("readDate", Store.now());
                }
            }
            return Reply.ok(null);
        });
        s.route("/rest/msg/removemessages", c -> {
            for (String id : c.p("messageIds", "").split("[|,]")) {
                Long key = StandInServer.parseLong(id);
                if (key == null) continue;
                for (JSONObject m : new ArrayList<>(c.store.messages)) {
                    if (m.getLong("id") != key && m.getLong("msgId") != key) continue;
                    if (m.getLong("fromProfileId") == c.uid()) m.put("status", "D");
                    else if (m.getLong("toProfileId") == c.uid()) hide(m, c.uid());
                }
            }
            return Reply.ok(null);
        });
        s.route("/rest/msg/sendmsg", c -> send(c, c.l("profileId", 0), c.params.getOrDefault("content", ""), c.p("subType"),
                StandInServer.parseLong(c.p("msgId")), c.p("subject"),
                c.store.groups.containsKey(c.l("profileId", 0)) && c.store.member(c.p("profileId")) == null, true));
        s.route("/rest/msg/loadtranslator", c -> Reply.ok(translator(c, c.uid(), c.l("profileId", 0))));
        s.route("/rest/chat/savetranslatorinfo", c -> {
            long first = c.l("firstPersonId", c.uid()), second = c.l("secondPersonId", 0);
            if (first != c.uid() && second != c.uid()) return Reply.fail("You may only change your own chats.");
            JSONObject t = translator(c, first, second);
            for (String key : new String[]{"fromLanguage", "toLanguage"}) t.put(key, c.p(key, ""));
            for (String key : new String[]{"fromTranslate", "toTranslate", "fromKeepOriginal", "toKeepOriginal"}) t.put(key, c.b(key));
            return Reply.ok(t);
        });
        s.route("/rest/msg/loadnotifications", MessageHandlers::notifications);
        s.route("/rest/msg/removenotifications", c -> {
            Store.removeIds(c.store.messages, c.p("notificationIds"), "toProfileId", c.uid());
            return notifications(c);
        });
        s.route("/rest/msg/sendgift", MessageHandlers::sendGift);
        s.route("/rest/msg/removemedia", c -> {
            c.store.media.remove(c.p("msgId") + "/" + c.p("mediaType"));
            return Reply.ok(null);
        });
        s.route("/rest/gift/load", MessageHandlers::gifts);
        s.route("/rest/gift/update", c -> {
            for (JSONObject m : c.store.messages) {
                if (m.getLong("id") != c.l("giftId", -1) || m.getLong("toProfileId") != c.uid() || !"G".equals(m.getString("type"))) continue;
                boolean accept = "AC".equals(c.p("action"));
                m.put("status", accept ? "A" : "R").put("readDate", Store.now());
                if (accept) {
                    JSONObject ext = c.user.getJSONObject("profileExt");
                    String gifts = ext.getString("gifts");
                    ext.put("gifts", gifts.isEmpty() ? m.getString("subject") : gifts + "," + m.getString("subject"));
                }
            }
            return gifts(c);
        });
        s.route("/rest/gift/remove", c -> {
            Store.removeIds(c.store.messages, c.p("giftIds"), "toProfileId", c.uid());
            return gifts(c);
        });
        s.route("/rest/sticker/loadgroups", c -> {
            JSONArray rows = new JSONArray();
            for (String group : groups(c.store.folder)) {
                if (!group.equals("grpg") && !group.equals("grpj")) rows.put(stickerGroup(c.store.folder, group, null));
            }
            return Reply.ok(rows);
        });
        s.route("/rest/sticker/loaditems", c -> Reply.ok(c.p("groupCode", "").matches("grpg|grpj")
                ? giftRows(c.store.folder, c.p("groupCode")) : stickers(c.store.folder, c.p("groupCode", "grp1"))));
        s.route("/rest/sticker/loadwallpapers", c -> {
            String group = c.p("groupCode", "ac");
            JSONArray rows = new JSONArray();
            for (String name : AccountHandlers.listFiles(c.store.folder.resolve("img/wallpapers/" + group))) {
                rows.put(new JSONObject().put("groupCode", group).put("imageUrl", "/wallpapers/" + group + "/" + name));
            }
            return Reply.ok(rows);
        });
    }

    /** Stores a notification row for a member (shown by the notification panel). */
    static void notice(Call c, long to, String kind, String text) throws JSONException {
        c.store.addMessage(c.uid(), to, "N", null, kind, text, null);
    }

    static void hide(JSONObject m, long member) throws JSONException {
        m.put("hidden" + member, true);
    }

    static boolean visible(JSONObject m, long member) {
        return !m.optBoolean("hidden" + member);
    }

    /** The chat rows between the member and another one. */
    static List<JSONObject> conversation(Call c, long other) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : c.store.messages) {
            if (!"C".equals(m.getString("type")) || m.has("groupId")) continue;
            long from = m.getLong("fromProfileId"), to = m.getLong("toProfileId");
            if ((from == c.uid() && to == other) || (from == other && to == c.uid())) rows.add(m);
        }
        return rows;
    }

    /**
     * The conversations, one row per partner: the last message with the unread and read counts
     * and the partner's profile, newest first. sentOnly lists partners the member wrote to last;
     * onlineStatus=1 keeps partners online now.
     */
    static JSONArray inbox(Call c, boolean sentOnly) throws JSONException {
        Map<Long, JSONObject> last = new LinkedHashMap<>();
        Map<Long, int[]> counts = new LinkedHashMap<>();
        long me = c.uid();
        for (JSONObject m : c.store.messages) {
            if (!"C".equals(m.getString("type")) || m.has("groupId") || !visible(m, me)) continue;
            long from = m.getLong("fromProfileId"), to = m.getLong("toProfileId");
            if (from != me && to != me) continue;
            long other = from == me ? to : from;
            if (sentOnly && from != me) continue;
            last.put(other, m);
            int[] n = counts.computeIfAbsent(other, k -> new int[2]);
            if (to == me && Store.unread(m)) n[0]++;
            if (from == me && "R".equals(m.getString("status"))) n[1]++;
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<Long, JSONObject> e : last.entrySet()) {
            JSONObject partner = c.store.members.get(e.getKey());
            if (partner == null || ("1".equals(c.p("onlineStatus")) && !PeopleHandlers.online(c.store, partner))) continue;
            JSONObject row = new JSONObject(e.getValue().toString());
            row.put("unreadCount", counts.get(e.getKey())[0]).put("readCount", counts.get(e.getKey())[1])
                    .put("person", c.store.view(partner, c.user));
            rows.add(row);
        }
        rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("crDate")).reversed());
        return StandInServer.array(c.page(rows));
    }

    /** The chat with a member or a group: its latest page (oldest first), the partner, the relation and translator. */
    static Reply history(Call c) throws JSONException {
        long other = c.l("toProfileId", 0);
        boolean group = c.p("groupMessage") != null;
        List<JSONObject> rows = new ArrayList<>();
        if (group) {
            for (JSONObject m : c.store.messages) if (m.optLong("groupId", -1) == other && visible(m, c.uid())) rows.add(m);
        } else {
            for (JSONObject m : conversation(c, other)) if (visible(m, c.uid())) rows.add(m);
        }
        rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("crDate")).reversed());
        List<JSONObject> page = new ArrayList<>(c.page(rows));
        Collections.reverse(page);
        JSONArray messages = new JSONArray();
        for (JSONObject m : page) messages.put(PeopleHandlers.withPerson(c, m, "fromProfileId", "person"));
        JSONObject data = new JSONObject().put("messages", messages);
        JSONObject partner = group ? null : c.store.members.get(other);
        if (partner != null) {
            data.put("person", c.store.view(partner, c.user)).put("relation", c.store.relation(c.user, partner));
            if (c.b("translateInfoRequired")) data.put("translateDTO", translator(c, c.uid(), other));
        }
        return Reply.ok(data);
    }

    /** The translator settings the first member keeps for the chat with the second (each member keeps his own). */
    static JSONObject translator(Call c, long first, long second) throws JSONException {
        long key = first * 1000003L + second;
        JSONObject t = c.store.translators.get(key);
        if (t == null) {
            t = new JSONObject().put("id", c.store.newId()).put("firstPersonId", first).put("secondPersonId", second)
                    .put("crDate", Store.now()).put("fromTranslate", false).put("toTranslate", false)
                    .put("fromKeepOriginal", true).put("toKeepOriginal", true).put("fromLanguage", "").put("toLanguage", "");
            c.store.translators.put(key, t);
        }
        return t;
    }

    /**
     * Sends a chat message (text, photo, sticker, gift, audio, video) to a member or a group,
     * checking blocks and the receiver's settings: only VIP senders (unless the coin-paid
     * filter, subType C, pays for it), only verified senders, blocked sexes, media accepted.
     * The stored message is delivered over the socket when deliver is set.
     */
    static Reply send(Call c, long to, String content, String subType, Long msgId, String subject, boolean group,
                      boolean deliver) throws JSONException {
        JSONObject sender = c.user;
        if (group) {
            JSONObject g = c.store.groups.get(to);
            if (g == null) return Reply.fail("The group is not found.");
            if (g.getLong("profileId") != c.uid() && GroupHandlers.memberRow(c.store, to, c.uid(), "M") == null) {
                return Reply.fail("Only members write in this group.");
            }
            JSONObject m = c.store.addMessage(c.uid(), to, "C", subType, subject, content, msgId);
            m.put("groupId", to);
            if (deliver && c.server.socket != null) {
                c.server.socket.sendGroupChat(c.uid(), to, subType == null ? "" : subType, subject == null ? "" : subject, content,
                        m.getLong("msgId"));
            }
            g.put(g.getLong("profileId") == c.uid() ? "ownerMsgCount" : "memberMsgCount",
                    g.getInt(g.getLong("profileId") == c.uid() ? "ownerMsgCount" : "memberMsgCount") + 1);
            return Reply.ok(m);
        }
        JSONObject receiver = c.store.member(to);
        if (receiver == null) return Reply.fail("The member is not found.");
        if (c.store.blocked(c.uid(), to)) return Reply.fail(c.store.relation(sender, receiver).getString("msg"));
        boolean vip = Store.VIP.equals(Store.account(sender).getString("membership"));
        if ("true".equals(PeopleHandlers.setting(receiver, "ONLY_VERIFIED_PEOPLE")) && !"VE".equals(sender.getString("photoVerified"))) {
            return Reply.fail("This member accepts messages from verified people only.");
        }
        String blockedSex = PeopleHandlers.setting(receiver, "BLOCKED_SEX");
        if (blockedSex != null && blockedSex.contains(sender.getString("sex"))) {
            return Reply.fail("This member does not accept your messages.");
        }
        if (!acceptedBy(c, sender, receiver)) return Reply.fail("This member does not accept your messages.");
        if (("A".equals(subType) || "V".equals(subType) || "P".equals(subType))
                && "false".equals(PeopleHandlers.setting(receiver, "ACCEPT_MEDIA_MESSAGES"))) {
            return Reply.fail("This member does not accept media messages.");
        }
        if ("true".equals(PeopleHandlers.setting(receiver, "ONLY_VIP_MEMBERS")) && !vip) {
            if (!"C".equals(subType)) return Reply.fail("This member accepts messages from VIP members only.", 1012);
            if (!AccountHandlers.spend(c, sender, AccountHandlers.MSG_FILTER_COINS, "MF", 0)) return AccountHandlers.notEnough();
        }
        if ("G".equals(subType) && subject != null && subject.matches("\\d+")) {
            // a gift in the chat is paid in the coins the app sends with it and earns the receiver as many diamonds
            if (!AccountHandlers.spend(c, sender, Integer.parseInt(subject), "GF", 0)) return AccountHandlers.notEnough();
            AccountHandlers.earnDiamonds(receiver, Integer.parseInt(subject));
        }
        JSONObject m = c.store.addMessage(c.uid(), to, "C", subType, subject, content, msgId);
        if (deliver && c.server.socket != null) {
            c.server.socket.sendChat(c.uid(), to, 0, subType == null ? "" : subType, subject == null ? "" : subject, content,
                    m.getLong("msgId"));
        }
        return Reply.ok(m);
    }

    /**
     * The receiver's saved message filters: contacts only (members she has written to), no senders without a photo,
     * the allowed age range ("18 - 35") and the allowed and blocked countries (country option keys, comma-separated).
     */
    static boolean acceptedBy(Call c, JSONObject sender, JSONObject receiver) throws JSONException {
        long from = Store.id(sender), to = Store.id(receiver);
        if ("true".equals(PeopleHandlers.setting(receiver, "BLOCK_ALL_EXCEPT_CONTACTS")) && Store.filter(c.store.messages,
                m -> m.optLong("fromProfileId") == to && m.optLong("toProfileId") == from && !m.has("groupId")).isEmpty()) {
            return false;
        }
        if ("true".equals(PeopleHandlers.setting(receiver, "BLOCKED_WITHOUT_PHOTO")) && c.store.view(sender, null).getInt("photoCount") == 0) {
            return false;
        }
        String ages = PeopleHandlers.setting(receiver, "ALLOWED_AGES");
        if (ages != null && ages.contains("-")) {
            int age = PeopleHandlers.age(sender);
            String[] range = ages.split("-");
            if (age < Integer.parseInt(range[0].trim()) || age > Integer.parseInt(range[1].trim())) return false;
        }
        String country = sender.optString("currCountryCode");
        List<String> allowed = countries(c, PeopleHandlers.setting(receiver, "ALLOWED_COUNTRIES"));
        return (allowed.isEmpty() || allowed.contains(country))
                && !countries(c, PeopleHandlers.setting(receiver, "BLOCKED_COUNTRIES")).contains(country);
    }

    /** The country codes of comma-separated country option keys. */
    static List<String> countries(Call c, String keys) {
        List<String> codes = new ArrayList<>();
        List<String> chosen = Arrays.asList(String.valueOf(keys).split(","));
        for (String[] o : c.store.lookups.get(25)) if (o[1] != null && chosen.contains(o[0])) codes.add(o[1]);
        return codes;
    }

    static Reply notifications(Call c) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : c.store.messages) {
            if ("N".equals(m.getString("type")) && m.getLong("toProfileId") == c.uid()) rows.add(m);
        }
        rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("crDate")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject m : c.page(rows)) {
            out.put(PeopleHandlers.withPerson(c, m, "fromProfileId", "person"));
            if ("N".equals(m.getString("status"))) m.put("status", "R").put("readDate", Store.now());
        }
        return Reply.ok(out);
    }

    /** Sends a gift from the shop: the sender pays the gift price in coins, the receiver earns as many diamonds. */
    static Reply sendGift(Call c) throws JSONException {
        JSONObject receiver = c.store.member(c.p("profileId"));
        String image = c.p("imageName");
        if (receiver == null) return Reply.fail("The member is not found.");
        if (image == null || !Files.isRegularFile(c.store.folder.resolve("img/gifts/" + image))) return Reply.fail("This gift is not known.");
        if (c.store.blocked(c.uid(), Store.id(receiver))) return Reply.fail("This member does not accept your gifts.");
        if (!AccountHandlers.spend(c, c.user, AccountHandlers.STORE_GIFT_PRICE, "GF", 0)) return AccountHandlers.notEnough();
        AccountHandlers.earnDiamonds(receiver, AccountHandlers.STORE_GIFT_PRICE);
        c.store.addMessage(c.uid(), Store.id(receiver), "G", "G", image, c.p("note", ""), null);
        return Reply.ok(null).msg("Your gift is sent.");
    }

    /** Gifts received, newest first; readDate stays absent until the gift is answered. */
    static Reply gifts(Call c) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : c.store.messages) {
            if ("G".equals(m.getString("type")) && m.getLong("toProfileId") == c.uid()) rows.add(m);
        }
        rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("crDate")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject m : c.page(rows)) out.put(PeopleHandlers.withPerson(c, m, "fromProfileId", "person"));
        return Reply.ok(out);
    }

    /** Sticker group folders under img/stickers. */
    static List<String> groups(Path folder) throws IOException {
        List<String> names = new ArrayList<>();
        Path root = folder.resolve("img/stickers");
        if (!Files.isDirectory(root)) return names;
        try (java.util.stream.Stream<Path> dirs = Files.list(root)) {
            dirs.filter(Files::isDirectory).map(d -> d.getFileName().toString()).sorted().forEach(names::add);
        }
        return names;
    }

    /** A sticker group's row, from its folder and its group.txt ("name|price"); item is one sticker file or null. */
    static JSONObject stickerGroup(Path folder, String group, String item) throws IOException, JSONException {
        Path dir = folder.resolve("img/stickers/" + group);
        String[] meta = Files.isRegularFile(dir.resolve("group.txt"))
                ? Files.readAllLines(dir.resolve("group.txt")).get(0).split("\\|") : new String[]{group, "0"};
        List<String> files = AccountHandlers.listFiles(dir);
        String icon = files.isEmpty() ? "" : "/stickers/" + group + "/" + files.get(0);
        return new JSONObject().put("groupCode", group).put("groupName", meta[0]).put("groupIcon", icon)
                .put("itemIcon", item == null ? icon : "/stickers/" + group + "/" + item).put("price", meta.length > 1 ? meta[1] : "0");
    }

    /**
     * A gift group's rows (standard gifts grpg, joined gifts grpj): each carries its id (the group's place among the
     * sticker folders, then the gift's place in it, e.g. 3001) and its coins, which the app reads under groupName as
     * the tile's label and the price it sends.
     */
    static JSONArray giftRows(Path folder, String group) throws IOException, JSONException {
        JSONArray items = stickers(folder, group);
        for (int i = 0; i < items.length(); i++) {
            items.getJSONObject(i).put("id", (groups(folder).indexOf(group) + 1) * 1000L + i + 1)
                    .put("groupName", items.getJSONObject(i).getString("price"));
        }
        return items;
    }

    /** The gift row a live gift names by its id or its picture (as in "/stickers/grpg/1.gif"); null for none. */
    static JSONObject giftRow(Path folder, String image, String id) throws IOException, JSONException {
        for (String group : new String[]{"grpg", "grpj"}) {
            JSONArray rows = giftRows(folder, group);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (row.getString("itemIcon").equals(image) || String.valueOf(row.getLong("id")).equals(id)) return row;
            }
        }
        return null;
    }

    static JSONArray stickers(Path folder, String group) throws IOException, JSONException {
        JSONArray rows = new JSONArray();
        if (!groups(folder).contains(group)) return rows;
        for (String name : AccountHandlers.listFiles(folder.resolve("img/stickers/" + group))) {
            rows.put(stickerGroup(folder, group, name));
        }
        return rows;
    }
}
