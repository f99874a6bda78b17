package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.config.AppSettings;
import server.StandInServer.Call;
import server.StandInServer.Reply;

/**
 * Stand-in server paths for groups and their members, live broadcasts (listed while they run,
 * viewers counted through the socket's join and leave events), travel plans and meetings.
 */
class GroupHandlers {

    static void register(StandInServer s) {
        s.route("/rest/group/load", GroupHandlers::load);
        s.route("/rest/group/processmember", GroupHandlers::processMember);
        s.route("/rest/group/loadmembers", c -> {
            JSONObject g = c.store.groups.get(c.l("groupId", -1));
            if (g == null) return Reply.fail("The group is not found.");
            boolean owner = g.getLong("profileId") == c.uid();
            String type = "R".equals(c.p("loadType")) ? "R" : "M";
            if (!owner && ("R".equals(type) || !g.getBoolean("membersVisible"))) return Reply.fail("Only the owner sees this list.");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : members(c.store, g.getLong("id"), type)) {
                JSONObject person = c.store.person(m.getLong("profileId"), c.user);
                if (person == null) continue;
                String name = c.p("memberName");
                if (name != null && !Store.account(c.store.members.get(m.getLong("profileId"))).getString("name").toLowerCase()
                        .contains(name.toLowerCase())) continue;
                rows.add(new JSONObject(m.toString()).put("person", person));
            }
            return Reply.ok(StandInServer.array(c.page(rows)));
        });
        s.route("/rest/group/save", GroupHandlers::save);
        s.route("/rest/group/delete", c -> {
            JSONObject g = c.store.groups.get(c.l("groupId", -1));
            if (g == null || g.getLong("profileId") != c.uid()) return Reply.fail("Only the owner deletes a group.");
            c.store.groups.remove(g.getLong("id"));
            c.store.groupMembers.removeIf(m -> m.optLong("groupId") == g.optLong("id"));
            return Reply.ok(null).msg("The group is deleted.");
        });
        s.route("/rest/broadcast/load", GroupHandlers::broadcasts);
        s.route("/rest/broadcast/beforeview", c -> {
            JSONObject b = c.store.broadcasts.get(c.l("profileId", -1));
            if (b == null || (c.p("broadcastId") != null && b.getLong("id") != c.l("broadcastId", -1))) {
                return Reply.fail("This broadcast has ended.");
            }
            Long until = c.store.streamBlocks.get(b.getLong("profileId") + "/" + c.uid());
            if (until != null && until > Store.now()) return Reply.fail("You are blocked from this broadcast for a while.");
            if (c.store.blocked(c.uid(), b.getLong("profileId"))) return Reply.fail("You may not watch this broadcast.");
            return Reply.ok(new JSONArray().put(session(c, b)));
        });
        s.route("/rest/broadcast/beforecreate", c -> {
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject g : c.store.groups.values()) {
                if (g.getLong("profileId") == c.uid() || memberRow(c.store, g.getLong("id"), c.uid(), "M") != null
                        && g.getBoolean("membersCanBroadcast")) own.add(group(c, g));
            }
            return Reply.ok(new JSONObject().put("srt", false).put("groupList", StandInServer.array(own)).put("config", streamConfig(c)));
        });
        s.route("/rest/broadcast/add", GroupHandlers::add);
        s.route("/rest/broadcast/remove", c -> {
            if ("broadcaster".equals(c.p("type"))) {
                JSONObject b = c.store.broadcasts.remove(c.uid());
                if (b != null && c.server.socket != null) c.server.socket.endRoom(c.uid(), b);
            }
            return Reply.ok(null);
        });
        s.route("/rest/broadcast/notifiedload", c -> {
            JSONObject b = c.store.broadcasts.get(c.l("profileId", -1));
            return b == null ? Reply.fail("This broadcast has ended.") : Reply.ok(session(c, b));
        });
        s.route("/rest/travel/loadall", GroupHandlers::travels);
        s.route("/rest/travel/load", c -> Reply.ok(c.store.travels.get(c.uid() + "/" + c.i("travelType", 0))));
        s.route("/rest/travel/save", GroupHandlers::saveTravel);
        s.route("/rest/travel/remove", c -> {
            c.store.travels.remove(c.uid() + "/" + c.i("travelType", 0));
            return Reply.ok(null);
        });
        s.route("/rest/meeting/load", c -> meetings(c));
        s.route("/rest/meeting/update", GroupHandlers::updateMeeting);
        s.route("/rest/meeting/remove", c -> {
            for (String id : c.p("meetingData", "").split("[|,]")) {
                Long key = StandInServer.parseLong(id);
                c.store.meetings.removeIf(m -> key != null && m.optLong("id") == key
                        && (m.optLong("fromProfileId") == c.uid() || m.optLong("toProfileId") == c.uid()));
            }
            return meetings(c);
        });
    }

    /** The live-stream settings sent to broadcasters (also the configuration's broadcastConfig). */
    static JSONObject streamConfig(Call c) throws JSONException {
        return new JSONObject().put("enabled", true).put("maxVideoBitRate", 819200).put("minVBitrate", 307200)
                .put("maxVBitrate", 1228800).put("defaultGain", 0).put("echoGain", 2).put("echoMusic", false).put("maxGain", 12)
                .put("frameRate", 20).put("cameraHeight", 480).put("camoutHeight", 640).put("camoutWidth", 360)
                .put("secureStreamUrl", false).put("playUrl", c.server.baseUrl() + "/live/")
                .put("publishUrl", "udp://127.0.0.1:" + c.server.relay.port() + "/live/#streamname").put("node", "local");
    }

    static List<JSONObject> members(Store store, long groupId, String status) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : store.groupMembers) {
            if (m.getLong("groupId") == groupId && m.getString("status").equals(status)) rows.add(m);
        }
        return rows;
    }

    static JSONObject memberRow(Store store, long groupId, long profileId, String status) throws JSONException {
        for (JSONObject m : store.groupMembers) {
            if (m.getLong("groupId") == groupId && m.getLong("profileId") == profileId && (status == null || m.getString("status").equals(status))) {
                return m;
            }
        }
        return null;
    }

    /** A group as the member sees it, with counts, membership and the owner's profile. */
    static JSONObject group(Call c, JSONObject g) throws JSONException {
        long id = g.getLong("id");
        JSONObject out = new JSONObject(g.toString());
        out.put("memberCount", members(c.store, id, "M").size()).put("requestCount", members(c.store, id, "R").size())
                .put("userMember", g.getLong("profileId") == c.uid() || memberRow(c.store, id, c.uid(), "M") != null);
        JSONObject owner = c.store.person(g.getLong("profileId"), c.user);
        if (owner != null) out.put("person", owner);
        return out;
    }

    static Reply load(Call c) throws JSONException {
        String type = c.p("searchType", "group");
        long profile = c.l("profileId", c.uid());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : c.store.groups.values()) {
            long id = g.getLong("id");
            boolean owns = g.getLong("profileId") == profile, member = memberRow(c.store, id, profile, "M") != null;
            boolean take;
            switch (type) {
                case "owner": take = owns; break;
                case "member": take = member; break;
                case "user_groups": take = owns || member; break;
                case "details": take = c.p("groupName") == null || g.getString("name").toLowerCase().contains(c.p("groupName").toLowerCase()); break;
                default: take = c.p("groupId") == null || id == c.l("groupId", -1); break;
            }
            if (take) rows.add(group(c, g));
        }
        return Reply.ok(StandInServer.array(c.page(rows)));
    }

    /** Join requests, approvals, rejections and removals (or leaving) of group members. */
    static Reply processMember(Call c) throws JSONException {
        JSONObject g = c.store.groups.get(c.l("groupId", -1));
        if (g == null) return Reply.fail("The group is not found.");
        long groupId = g.getLong("id"), profile = c.l("profileId", c.uid());
        boolean owner = g.getLong("profileId") == c.uid();
        JSONObject row = memberRow(c.store, groupId, profile, null);
        switch (c.p("action", "")) {
            case "request":
                if (profile != c.uid()) return Reply.fail("You may only ask to join yourself.");
                if (row == null) {
                    c.store.groupMembers.add(new JSONObject().put("id", c.store.newId()).put("profileId", profile)
                            .put("groupId", groupId).put("crDate", Store.now()).put("status", "R"));
                }
                return Reply.ok(null).msg("Your request is sent to the group owner.");
            case "approve":
                if (!owner || row == null) return Reply.fail("Only the owner approves requests.");
                row.put("status", "M");
                return Reply.ok(null);
            case "reject":
            case "remove":
                if (!owner && profile != c.uid()) return Reply.fail("Only the owner removes members.");
                if (row != null) c.store.groupMembers.remove(row);
                return Reply.ok(null);
            default:
                return Reply.fail("Unknown action.");
        }
    }

    /** Saves one field of a group; groupId "null" creates the group owned by the member. */
    static Reply save(Call c) throws JSONException {
        JSONObject g;
        if (c.p("groupId") == null) {
            if (c.p("value") == null) return Reply.fail("Please give the group a name.");
            long id = c.store.newId();
            g = new JSONObject().put("id", id).put("profileId", c.uid()).put("preFileId", 0).put("fileId", 0)
                    .put("name", "").put("preName", "").put("approved", true).put("visibleOnLiveStream", true)
                    .put("membersVisible", true).put("membersCanBroadcast", false).put("publicLiveStream", true)
                    .put("memberMsgCount", 0).put("ownerMsgCount", 0).put("crDate", Store.now()).put("broadcastingDate", 0);
            c.store.groups.put(id, g);
        } else {
            g = c.store.groups.get(c.l("groupId", -1));
            if (g == null || g.getLong("profileId") != c.uid()) return Reply.fail("Only the owner changes a group.");
        }
        String field = c.p("name", ""), value = c.p("value", "");
        switch (field) {
            case "name": g.put("name", value).put("preName", value); break;
            case "groupPhoto": g.put("fileId", Long.parseLong(value.replaceAll("\\D", "0"))).put("preFileId", g.getLong("fileId")); break;
            case "membersvisible": g.put("membersVisible", Boolean.parseBoolean(value)); break;
            case "memberscanbroadcast": g.put("membersCanBroadcast", Boolean.parseBoolean(value)); break;
            case "publiclivestream": g.put("publicLiveStream", Boolean.parseBoolean(value)); break;
            case "visibleonlivestream": g.put("visibleOnLiveStream", Boolean.parseBoolean(value)); break;
            default: return Reply.fail("Unknown group field " + field);
        }
        return Reply.ok(group(c, g));
    }

    /** A running broadcast as a viewer gets it: the broadcaster, the group, whether the viewer favours it, the play address. */
    static JSONObject session(Call c, JSONObject b) throws JSONException {
        JSONObject out = new JSONObject(b.toString());
        long owner = b.getLong("profileId");
        out.put("person", c.store.person(owner, c.user)).put("favorited", c.store.findRelation(c.uid(), owner, 1) != null)
                .put("viewerCount", c.store.viewers.getOrDefault(owner, new ArrayList<>()).size());
        if (!b.getString("password").isEmpty()) out.put("password", des(b.getString("password")));
        JSONObject g = b.optLong("groupId") > 0 ? c.store.groups.get(b.getLong("groupId")) : null;
        if (g != null) out.put("group", group(c, g));
        return out;
    }

    /** A private stream's password as the app compares it: DES under the app's key (see DesCipher), in Base64. */
    static String des(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(AppSettings.tag.getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply broadcasts(Call c) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        String country = c.user.getString("currCountryCode");
        for (JSONObject b : c.store.broadcasts.values()) {
            long owner = b.getLong("profileId");
            if (c.store.blocked(c.uid(), owner)) continue;
            if (c.p("gender") != null && !c.p("gender").equals(b.getString("gender"))) continue;
            if (c.b("onlyGroups") && b.optLong("groupId") <= 0) continue;
            if (c.b("onlyFavorites") && c.store.findRelation(c.uid(), owner, 1) == null) continue;
            if (c.p("countryCode") != null && !c.p("countryCode").equalsIgnoreCase(c.store.members.get(owner).getString("currCountryCode"))) continue;
            String allowedGender = b.getString("allowedGender");
            if (owner != c.uid() && !allowedGender.isEmpty() && !allowedGender.contains(c.user.getString("sex"))) continue;
            if (owner != c.uid() && !country.isEmpty() && b.getString("blockedCountry").contains(country)) continue;
            rows.add(session(c, b));
        }
        rows.sort(Comparator.comparingLong((JSONObject b) -> b.optLong("startDate")).reversed());
        return Reply.ok(StandInServer.array(c.page(rows)));
    }

    /** A broadcaster starts a broadcast; a viewer joining gets the gift groups it can send. */
    static Reply add(Call c) throws Exception {
        if ("player".equals(c.p("type"))) {
            JSONObject gifts = new JSONObject();
            for (String group : c.p("groupCodes", "grpg_grpj").split("_")) {
                gifts.put(group, MessageHandlers.giftRows(c.store.folder, group));
            }
            return Reply.ok(gifts);
        }
        long me = c.uid();
        JSONObject b = new JSONObject().put("id", c.store.newId()).put("profileId", me).put("streamId", me)
                .put("startDate", Store.now()).put("fileId", c.store.view(c.user, c.user).optLong("profilePhotoId"))
                .put("viewerCount", 0).put("loveCount", 0).put("diamondCount", c.i("diamondCount", 0))
                .put("allowedCountry", c.p("allowedCountry", "")).put("blockedCountry", c.p("blockedCountry", ""))
                .put("privateStream", c.b("privateStream")).put("gender", c.user.getString("sex"))
                .put("allowedGender", c.p("allowedGender", "")).put("lang", c.p("langInfo", Store.account(c.user).getString("lang")))
                .put("password", c.p("password", "")).put("onlyFavoritedMembers", c.b("onlyFavoritedMembers"))
                .put("blockMedia", c.b("blockMedia")).put("nextmatch", false).put("conference", false).put("wordgame", false)
                .put("srt", false).put("playUrl", c.server.baseUrl() + "/live/" + me)
                .put("settings", new JSONObject().put("wordgamePrivate", false));
        long groupId = c.l("selectedGroupId", 0);
        if (groupId > 0 && c.store.groups.containsKey(groupId)) {
            b.put("groupId", groupId);
            c.store.groups.get(groupId).put("broadcastingDate", Store.now());
        }
        c.store.broadcasts.put(me, b);
        // a running broadcast changed (e.g. made private) keeps its viewers
        c.store.viewers.putIfAbsent(me, new ArrayList<>());
        if (c.server.socket != null) {
            // Members who showed interest in the broadcaster hear that the broadcast started (424).
            for (JSONObject r : c.store.relations) {
                if (r.getInt("relationType") == 1 && r.getLong("secondPersonId") == me) {
                    c.server.socket.sendEvent(me, r.getLong("firstPersonId"), String.valueOf(me), 424,
                            Store.account(c.user).getString("name"));
                }
            }
        }
        return Reply.ok(session(c, b));
    }

    static Reply travels(Call c) throws JSONException {
        int type = c.i("travelType", 0);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : c.store.travels.values()) {
            long owner = t.getLong("profileId");
            JSONObject p = c.store.members.get(owner);
            if (owner == c.uid() || p == null || t.getInt("type") != type + 1 || c.store.blocked(c.uid(), owner)) continue;
            String sex = c.p("sex");
            if (("M".equals(sex) || "F".equals(sex)) && !sex.equals(p.getString("sex"))) continue;
            if (PeopleHandlers.chosen(c, "countryCode") != null && !c.p("countryCode").equalsIgnoreCase(t.getString("countryCode"))) continue;
            int age = PeopleHandlers.age(p);
            if (age >= 0 && ((c.i("ageFrom", 0) > 0 && age < c.i("ageFrom", 0)) || (c.i("ageTo", 0) > 0 && age > c.i("ageTo", 0)))) continue;
            rows.add(new JSONObject(t.toString()).put("personDTO", c.store.view(p, c.user)));
        }
        rows.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("updDate")).reversed());
        return Reply.ok(StandInServer.array(c.page(rows)));
    }

    /** Saves the member's travel plan of a type (0 seeker, 1 offer) from the sent fields. */
    static Reply saveTravel(Call c) throws JSONException {
        int travelType = c.i("travelType", 0);
        String key = c.uid() + "/" + travelType;
        JSONObject old = c.store.travels.get(key);
        String countryCode = c.p("countryCode", ""), cityCode = c.p("cityCode", "");
        if (countryCode.isEmpty() && travelType == 1) return Reply.fail("Please choose a country.");
        String countryName = countryCode, cityName = cityCode;
        for (String[] l : c.store.locations) {
            if (l[0].equalsIgnoreCase(countryCode)) {
                countryName = l[1];
                if (l[4].equals(cityCode) || l[3].equalsIgnoreCase(cityCode)) cityName = l[3];
            }
        }
        JSONArray relationTypes = new JSONArray(), relationTypeList = new JSONArray(), countries = new JSONArray(), countryList = new JSONArray();
        for (String s : c.p("expectedRelationTypes", "").split(",")) if (s.trim().matches("\\d+")) relationTypes.put(Integer.parseInt(s.trim()));
        // the chosen relation types by name, from the option list the app picks them from (kind 15)
        for (String[] o : c.store.lookups.getOrDefault(15, List.of())) {
            if (("," + c.p("expectedRelationTypes", "")).contains("," + o[0] + ",")) relationTypeList.put(new JSONObject().put("value", o[0]).put("label", o[2]).put("description", ""));
        }
        for (String s : c.p("acceptedCountries", "").split(",")) {
            if (s.trim().isEmpty() || "-1".equals(s.trim())) continue;
            countries.put(s.trim());
            String name = s.trim();
            for (String[] l : c.store.locations) if (l[0].equalsIgnoreCase(s.trim())) name = l[1];
            countryList.put(new JSONObject().put("value", s.trim()).put("label", name).put("description", ""));
        }
        // the saved accommodation by name, from the option list the app picks it from (kind 26)
        String accommodationLabel = "";
        for (String[] o : c.store.lookups.getOrDefault(26, List.of())) if (o[0].equals(String.valueOf(c.i("accommodationType", 0)))) accommodationLabel = o[2];
        JSONObject t = new JSONObject().put("id", old == null ? c.store.newId() : old.getLong("id")).put("profileId", c.uid())
                .put("type", travelType + 1).put("canPayFlightTickets", c.b("canPayFlightTickets"))
                .put("canPayPassportVisa", c.b("canPayPassportVisa")).put("accommodationType", c.i("accommodationType", 0))
                .put("liveAlone", c.b("liveAlone")).put("willingToSendPassportCopy", c.b("willingToSendPassportCopy"))
                .put("expectedRelationTypes", relationTypes).put("sexRequired", c.b("sexRequired")).put("hasCar", c.b("hasCar"))
                .put("additionalPayment", c.p("additionalPayment") == null ? JSONObject.NULL : c.p("additionalPayment")).put("maxGuestDayCount", c.i("maxGuestDayCount", 0))
                .put("minAge", c.i("minAge", 0)).put("maxAge", c.i("maxAge", 0)).put("sex", c.p("sex", ""))
                .put("acceptedCountries", countries).put("dateStart", c.l("dateStart", Store.now()))
                .put("dateEnd", c.l("dateEnd", Store.now())).put("cityCode", cityCode).put("countryCode", countryCode)
                .put("note", c.p("note", "")).put("crDate", old == null ? Store.now() : old.getLong("crDate"))
                .put("updDate", Store.now()).put("allCountries", c.b("allCountries") || countries.length() == 0)
                .put("accommodationTypeLabel", accommodationLabel).put("cityName", cityName).put("countryName", countryName)
                .put("acceptedCountryList", countryList).put("expectedRelationTypeList", relationTypeList);
        c.store.travels.put(key, t);
        return Reply.ok(null).msg("Your travel plan is saved.");
    }

    static Reply meetings(Call c) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : c.store.meetings) {
            long from = m.getLong("fromProfileId"), to = m.getLong("toProfileId");
            if (from != c.uid() && to != c.uid()) continue;
            JSONObject out = PeopleHandlers.withPerson(c, m, from == c.uid() ? "toProfileId" : "fromProfileId", "person");
            rows.add(out);
            m.put(from == c.uid() ? "fromReadStatus" : "toReadStatus", "R");
        }
        rows.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("updDate")).reversed());
        return Reply.ok(StandInServer.array(c.page(rows)));
    }

    /** Proposes a meeting to a member (no meetingId) or answers one: A accepted, R rejected, C cancelled. */
    static Reply updateMeeting(Call c) throws JSONException {
        String status = c.p("meetingStatus", "P");
        JSONObject m = null;
        for (JSONObject row : c.store.meetings) if (row.getLong("id") == c.l("meetingId", -1)) m = row;
        if (m == null) {
            long to = c.l("profileId", 0);
            if (c.store.member(to) == null || c.store.blocked(c.uid(), to)) return Reply.fail("The member is not found.");
            m = new JSONObject().put("id", c.store.newId()).put("fromProfileId", c.uid()).put("toProfileId", to)
                    .put("location", c.p("location", "")).put("note", c.p("note", "")).put("meetingDate", c.l("meetingDate", Store.now()))
                    .put("meetingType", c.p("meetingType", "D")).put("crDate", Store.now()).put("moneyOffer", c.p("moneyOffer", ""))
                    .put("recvShare", c.p("recvShare", ""));
            c.store.meetings.add(m);
            status = "P";
        } else if (m.getLong("fromProfileId") != c.uid() && m.getLong("toProfileId") != c.uid()) {
            return Reply.fail("This meeting is not yours.");
        }
        String text = "A".equals(status) ? "Accepted" : "R".equals(status) ? "Rejected" : "C".equals(status) ? "Cancelled" : "Proposed";
        boolean mine = m.getLong("fromProfileId") == c.uid();
        m.put("meetingStatus", status).put("meetingStatusText", text).put("meetingTypeText", "D".equals(m.getString("meetingType")) ? "Date" : "Meeting")
                .put("actionDescription", text + " by " + Store.account(c.user).getString("name"))
                .put("fromReadStatus", mine ? "R" : "N").put("toReadStatus", mine ? "N" : "R").put("updDate", Store.now());
        return meetings(c);
    }
}
