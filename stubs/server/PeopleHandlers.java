package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import server.StandInServer.Call;
import server.StandInServer.Reply;

/**
 * Stand-in server paths about people: searches over the stored members by the app's filters,
 * profiles and their relations (interest, block), visitors, photos, places, votes and comments.
 */
class PeopleHandlers {

    static final long DAY = 86400000L;

    static void register(StandInServer s) {
        s.route("/rest/search/basic", c -> Reply.ok(people(c, c.page(search(c, c.i("searchType", 0), false)))));
        s.route("/rest/photo/loadstack", c -> Reply.ok(people(c, c.page(search(c, 0, true)))));
        s.route("/rest/search/updatecriteria", c -> {
            JSONObject criteria = c.user.getJSONObject("searchCriteria");
            for (String[] k : Store.CRITERIA) {
                if (!c.params.containsKey(k[0])) continue;
                String v = c.p(k[0]);
                criteria.put(k[0], v == null ? Store.defaultCriterion(k[1]) : typed(k[1], v));
            }
            return Reply.ok(null);
        });
        s.route("/rest/search/resetsettings", c -> {
            JSONObject criteria = c.user.getJSONObject("searchCriteria");
            for (String[] k : Store.CRITERIA) criteria.put(k[0], Store.defaultCriterion(k[1]));
            criteria.put("ageFrom", 18).put("ageTo", 99).put("sex", "F".equals(c.user.getString("sex")) ? "M" : "F");
            return Reply.ok(null);
        });
        s.route("/rest/search/loadcities", PeopleHandlers::cities);
        // Both lists start with the blank choice, which the app's selector leaves out.
        s.route("/rest/location/regionlist", c -> {
            JSONArray rows = new JSONArray().put(new JSONObject().put("country", c.p("countryCode", "")).put("region", "").put("name", ""));
            List<String> seen = new ArrayList<>();
            for (String[] l : c.store.locations) {
                if (l[0].equalsIgnoreCase(c.p("countryCode", "")) && !seen.contains(l[2])) {
                    seen.add(l[2]);
                    rows.put(new JSONObject().put("country", l[0]).put("region", l[2]).put("name", l[2]));
                }
            }
            return Reply.ok(rows);
        });
        s.route("/rest/location/locationlist", c -> {
            JSONArray rows = new JSONArray().put(new JSONObject().put("city", ""));
            for (String[] l : c.store.locations) {
                if (l[0].equalsIgnoreCase(c.p("countryCode", "")) && l[2].equalsIgnoreCase(c.p("regionCode", ""))) {
                    rows.put(new JSONObject().put("locId", Long.parseLong(l[4])).put("city", l[3]));
                }
            }
            return Reply.ok(rows);
        });
        s.route("/rest/profile/load", c -> profile(c, true));
        s.route("/rest/profile/loadlight", c -> profile(c, false));
        s.route("/rest/profile/load_relations", c -> {
            JSONObject other = c.store.member(c.p("profileId"));
            return other == null ? Reply.fail("The profile is not found.") : Reply.ok(c.store.relation(c.user, other));
        });
        s.route("/rest/profile/block", c -> {
            long other = c.l("profileId", 0);
            if (c.store.member(other) == null) return Reply.fail("The profile is not found.");
            JSONObject r = c.store.findRelation(c.uid(), other, 2);
            if (c.b("block") && r == null) addRelation(c, other, 2);
            if (!c.b("block") && r != null) c.store.relations.remove(r);
            return Reply.ok(null);
        });
        s.route("/rest/profile/blockfromstream", c -> {
            JSONObject stream = c.store.broadcasts.get(c.uid());
            if (stream == null || stream.getLong("streamId") != c.l("id", -1)) return Reply.fail("Your broadcast is not running.");
            c.store.streamBlocks.put(c.uid() + "/" + c.l("profileId", 0), Store.now() + c.l("seconds", 0) * 1000);
            return Reply.ok(null);
        });
        s.route("/rest/profile/acaction", c -> {
            if (!"admin".equals(Store.account(c.user).optString("role")) && !"L".equals(Store.account(c.user).getString("membership"))) {
                return Reply.fail("You may not do this.");
            }
            JSONObject other = c.store.member(c.p("profileId"));
            if (other == null) return Reply.fail("The profile is not found.");
            if ("D".equals(c.p("type"))) Store.account(other).put("status", "D");
            else Store.account(other).put("suspendMinutes", 24 * 60).put("dueSuspendDate", Store.now() + DAY);
            return Reply.ok(null);
        });
        s.route("/rest/profile/report", c -> {
            c.store.reports.add(new JSONObject().put("id", c.store.newId()).put("fromProfileId", c.uid())
                    .put("profileId", c.l("profileId", 0)).put("comment", c.p("comment", "")).put("abuseType", c.p("abuseType", ""))
                    .put("crDate", Store.now()));
            return Reply.ok(null).msg("Thank you, your report is recorded.");
        });
        s.route("/rest/profile/show_interest", c -> {
            long other = c.l("profileId", 0);
            if (c.store.member(other) == null) return Reply.fail("The profile is not found.");
            if (c.store.blocked(c.uid(), other)) return Reply.fail("This member does not accept your interest.");
            if (c.store.findRelation(c.uid(), other, 1) != null) return Reply.fail("You have already shown interest.");
            addRelation(c, other, 1);
            MessageHandlers.notice(c, other, "INTEREST", Store.account(c.user).getString("name") + " is interested in you.");
            return Reply.ok(null).msg("Your interest is sent.");
        });
        s.route("/rest/profile/show_onmap", c -> {
            JSONObject other = c.store.member(c.p("profileId"));
            if (other == null || !other.has("lat")) return Reply.fail("This member's place is not known.");
            if ("false".equals(setting(other, "SHARE_LOCATION"))) return Reply.fail("This member does not share the location.");
            return Reply.ok(new JSONObject().put("lat", other.getDouble("lat")).put("lng", other.getDouble("lng")));
        });
        s.route("/rest/profile/load_interest_list", c -> relationList(c, 1));
        s.route("/rest/profile/remove_interest", c -> {
            removeRelations(c, 1, c.p("friendIds"));
            return relationList(c, 1);
        });
        s.route("/rest/profile/load_block_list", c -> relationList(c, 2));
        s.route("/rest/profile/remove_block", c -> {
            removeRelations(c, 2, c.p("friendIds"));
            return relationList(c, 2);
        });
        s.route("/rest/otherprofiles/load", c -> {
            JSONObject p = c.store.member(c.p("profileId"));
            if (p == null) return Reply.fail("The profile is not found.");
            String device = p.getString("deviceId");
            List<JSONObject> same = new ArrayList<>();
            for (JSONObject o : c.store.members.values()) {
                if (o != p && !device.isEmpty() && device.equals(o.getString("deviceId"))) same.add(o);
            }
            return Reply.ok(people(c, c.page(same)));
        });
        s.route("/rest/visitors/load", PeopleHandlers::visitors);
        s.route("/rest/visitors/remove", c -> {
            Store.removeIds(c.store.visitors, c.p("visitorIds"), "secondPersonId", c.uid());
            return visitors(c);
        });
        s.route("/rest/photo/loadphotos", c -> {
            long owner = c.l("profileId", c.uid());
            String type = c.p("photoType", "P");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject f : c.store.files.values()) {
                if (f.getLong("personId") == owner && type.equals(f.getString("fileType"))) rows.add(f);
            }
            return Reply.ok(StandInServer.array(rows));
        });
        s.route("/rest/photo/removephoto", c -> {
            for (String id : c.p("fileIds", "").split("[|,]")) {
                Long fileId = StandInServer.parseLong(id);
                JSONObject f = fileId == null ? null : c.store.files.get(fileId);
                if (f == null || f.getLong("personId") != c.uid()) continue;
                c.store.files.remove(fileId);
                c.store.fileBytes.remove(fileId);
                if ("A".equals(f.getString("status"))) FileHandlers.pickProfilePhoto(c.store, c.uid());
            }
            return Reply.ok(null);
        });
        s.route("/rest/photo/makeprofilephoto", c -> {
            JSONObject f = c.store.files.get(c.l("fileId", -1));
            if (f == null || f.getLong("personId") != c.uid()) return Reply.fail("The photo is not found.");
            for (JSONObject o : c.store.files.values()) {
                if (o.getLong("personId") == c.uid() && "P".equals(o.getString("fileType"))) o.put("status", "N");
            }
            f.put("status", "A");
            return Reply.ok(null);
        });
        s.route("/rest/photo/setasadult", c -> {
            JSONObject f = c.store.files.get(c.l("fileId", -1));
            if (f == null || f.getLong("personId") != c.uid()) return Reply.fail("The photo is not found.");
            f.put("subType", "A");
            return Reply.ok(null);
        });
        s.route("/rest/photo/load_facebook_photos", c -> Reply.ok(StandInServer.array(links(c))));
        s.route("/rest/photo/add_remove_facebook_photo", c -> {
            for (JSONObject l : links(c)) {
                if (l.getLong("id") == c.l("linkId", -1)) l.put("showOnProfile", "add".equals(c.p("opType")));
            }
            return Reply.ok(StandInServer.array(links(c)));
        });
        s.route("/rest/photo/savefacebookphotos", c -> {
            List<JSONObject> links = links(c);
            for (String url : c.p("photos", "").split("[|,]")) {
                if (url.trim().isEmpty()) continue;
                links.add(new JSONObject().put("id", c.store.newId()).put("personId", c.uid()).put("description", "")
                        .put("linkType", "P").put("link", url.trim()).put("realFlvLink", "").put("realImageLink", url.trim())
                        .put("crDate", Store.now()).put("showOnProfile", true));
            }
            return Reply.ok(StandInServer.array(links));
        });
        s.route("/rest/check/permission", c -> {
            JSONObject other = c.store.member(c.p("profileId"));
            if (other == null) return Reply.fail("The profile is not found.");
            if (c.store.blocked(c.uid(), Store.id(other))) return Reply.fail("This member does not accept your calls.");
            if ("MEDIA_CALL".equals(c.p("actionType")) && "false".equals(setting(other, "RECEIVE_MEDIA_CALL"))) {
                return Reply.fail("This member does not accept calls.");
            }
            return Reply.ok(null);
        });
        s.route("/rest/settings/reset", c -> {
            c.user.getJSONObject("personSelect").put("userSettingList", new JSONArray());
            return Reply.ok(null).msg("Your settings are reset.");
        });
        s.route("/rest/vote/dolikedislike", PeopleHandlers::vote);
        s.route("/rest/vote/getlist", c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject v : c.store.votes) {
                if (v.getLong("toProfileId") == c.l("profileId", 0) && v.getString("type").equals(c.p("type", ""))
                        && v.getLong("typeId") == c.l("typeId", 0) && (c.p("value") == null || v.getString("value").equals(c.p("value")))) {
                    rows.add(withPerson(c, v, "fromProfileId", "personDTO"));
                }
            }
            return Reply.ok(StandInServer.array(c.page(rows)));
        });
        s.route("/rest/comment/count", c -> {
            int comments = thread(c).size(), likes = 0, dislikes = 0;
            for (JSONObject v : c.store.votes) {
                if (v.getLong("toProfileId") == c.l("profileId", 0) && v.getString("type").equals(c.p("type", ""))
                        && v.getLong("typeId") == c.l("typeId", 0)) {
                    if ("L".equals(v.getString("value"))) likes++; else dislikes++;
                }
            }
            return Reply.ok(new JSONObject().put("commentCount", comments).put("likeCount", likes).put("dislikeCount", dislikes));
        });
        s.route("/rest/comment/getlist", PeopleHandlers::comments);
        s.route("/rest/comment/save", c -> {
            JSONObject owner = c.store.member(c.p("profileId"));
            if (owner == null) return Reply.fail("The profile is not found.");
            if (c.store.blocked(c.uid(), Store.id(owner)) || "false".equals(setting(owner, "ACCEPT_COMMENTS"))) {
                return Reply.fail("This member does not accept comments.");
            }
            if (c.p("message") == null) return Reply.fail("Please write a comment.");
            c.store.comments.add(new JSONObject().put("id", c.store.newId()).put("fromProfileId", c.uid())
                    .put("toProfileId", Store.id(owner)).put("type", c.p("type", "")).put("typeId", c.l("typeId", 0))
                    .put("message", c.p("message")).put("crDate", Store.now()).put("status", "A"));
            if (Store.id(owner) != c.uid()) {
                MessageHandlers.notice(c, Store.id(owner), "COMMENT", Store.account(c.user).getString("name") + " commented: " + c.p("message"));
            }
            return comments(c);
        });
        s.route("/rest/comment/remove", c -> {
            for (Iterator<JSONObject> it = c.store.comments.iterator(); it.hasNext(); ) {
                JSONObject r = it.next();
                if (r.getLong("id") == c.l("commentId", -1) && (r.getLong("fromProfileId") == c.uid() || r.getLong("toProfileId") == c.uid())) {
                    it.remove();
                }
            }
            return comments(c);
        });
    }

    static Object typed(String type, String v) {
        try {
            switch (type) {
                case "i": return Integer.parseInt(v.trim());
                case "l": return Long.parseLong(v.trim());
                case "b": return Boolean.parseBoolean(v.trim());
                default: return v;
            }
        } catch (NumberFormatException e) {
            return Store.defaultCriterion(type);
        }
    }

    /** A privacy setting's value of a member, or null when never set. */
    static String setting(JSONObject p, String key) throws JSONException {
        JSONArray settings = p.getJSONObject("personSelect").optJSONArray("userSettingList");
        for (int i = 0; settings != null && i < settings.length(); i++) {
            if (settings.getJSONObject(i).getString("parameter").equals(key)) return settings.getJSONObject(i).getString("value");
        }
        return null;
    }

    static JSONArray people(Call c, List<JSONObject> members) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : members) out.put(c.store.view(p, c.user));
        return out;
    }

    static int age(JSONObject p) {
        long birth = p.optLong("birthDate");
        if (birth == 0) return -1;
        Calendar b = Calendar.getInstance(TimeZone.getTimeZone("UTC")), now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        b.setTimeInMillis(birth);
        int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) age--;
        return age;
    }

    /** Connected to the socket now, unless the member hides being online (SHOW_ME_ONLINE false). */
    static boolean online(Store store, JSONObject p) throws JSONException {
        return store.online.containsKey(Store.id(p)) && !"false".equals(setting(p, "SHOW_ME_ONLINE"));
    }

    /**
     * The members matching the sent filters (sex, ages, photo, video, travel plans, place, keyword,
     * online, height, weight, new, last login, distance, relationship and orientation), without
     * the member, the admin, blocked members and deleted ones; searchType 1 sorts by distance,
     * 3 (the New tab) by newest, others put boosted profiles first and then the latest logins.
     */
    static List<JSONObject> search(Call c, int searchType, boolean stack) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        long me = c.uid();
        for (JSONObject p : c.store.members.values()) {
            long id = Store.id(p);
            JSONObject a = Store.account(p);
            if (id == me || "admin".equals(a.optString("role")) || c.store.blocked(me, id)) continue;
            if ("D".equals(a.getString("status")) && !c.b("showDeletedProfiles")) continue;
            JSONObject v = c.store.view(p, c.user);
            String sex = c.p("sex");
            if (("M".equals(sex) || "F".equals(sex)) && !sex.equals(p.getString("sex"))) continue;
            int age = age(p), from = c.i("ageFrom", 0), to = c.i("ageTo", 0);
            if (age >= 0 && ((from > 0 && age < from) || (to > 0 && age > to))) continue;
            if ((stack || c.b("hasPhoto")) && v.getInt("photoCount") == 0) continue;
            if (c.b("hasVideo") && p.getInt("videoCount") == 0) continue;
            if (c.b("hasTravelOffer") && !c.store.travels.containsKey(id + "/1")) continue;
            if (c.b("hasTravelSeeker") && !c.store.travels.containsKey(id + "/0")) continue;
            if (chosen(c, "countryCode") != null && !c.p("countryCode").equalsIgnoreCase(p.getString("currCountryCode"))) continue;
            if (c.p("region") != null && !c.p("region").equalsIgnoreCase(p.getString("region"))) continue;
            if (chosen(c, "cityCode") != null && !c.p("cityCode").equals(String.valueOf(p.optLong("locId")))
                    && !c.p("cityCode").equalsIgnoreCase(p.getString("currCity"))) continue;
            if (c.p("locId") != null && c.l("locId", 0) > 0 && c.l("locId", 0) != p.optLong("locId")) continue;
            String keyword = c.p("keyword");
            if (keyword != null && !(a.getString("name") + " " + a.getString("username") + " " + p.getString("aboutMe") + " "
                    + p.getString("profession") + " " + p.getString("interests")).toLowerCase().contains(keyword.toLowerCase())) continue;
            String onlineStatus = c.p("onlineStatus");
            if (("1".equals(onlineStatus) || "O".equals(onlineStatus) || "true".equals(onlineStatus)) && !online(c.store, p)) continue;
            if (!within(p.getInt("height"), c.i("heightFrom", 0), c.i("heightTo", 0))) continue;
            if (!within(p.getInt("weight"), c.i("weightFrom", 0), c.i("weightTo", 0))) continue;
            if (c.b("showOnlyNew") && p.getLong("crDate") < Store.now() - 30 * DAY) continue;
            int days = c.i("lastLoginDays", 0);
            if (days > 0 && p.optLong("loginDate") < Store.now() - days * DAY) continue;
            if ((searchType == 1 || c.i("distance", 0) > 0) && c.user.has("lat")) {
                if (!p.has("lat")) continue;
                if (c.i("distance", 0) > 0 && Store.distanceKm(p, c.user) > c.i("distance", 0)) continue;
            }
            JSONObject select = p.getJSONObject("personSelect");
            if (chosen(c, "relationShipStatus") != null && !c.p("relationShipStatus").equals(select.getString("relationshipType"))) continue;
            if (chosen(c, "orientation") != null && !c.p("orientation").equals(select.getString("orientationType"))) continue;
            if (stack && likedPhoto(c, v)) continue;
            found.add(p);
        }
        Comparator<JSONObject> order;
        if (searchType == 1 && c.user.has("lat")) {
            order = Comparator.comparingDouble(p -> Store.distanceKm(p, c.user));
        } else if (searchType == 3) {
            order = Comparator.comparingLong((JSONObject p) -> p.optLong("crDate")).reversed();
        } else {
            order = Comparator.comparing((JSONObject p) -> p.optLong("boostedUntil") < Store.now())
                    .thenComparing(Comparator.comparingLong((JSONObject p) -> p.optLong("loginDate")).reversed());
        }
        found.sort(order);
        return found;
    }

    /** A search criterion the member has chosen, or null when it is unset (the app sends -1 for "any"). */
    static String chosen(Call c, String name) {
        return "-1".equals(c.p(name)) ? null : c.p(name);
    }

    static boolean within(int value, int from, int to) {
        if (value <= 0) return from <= 0 && to <= 0;
        return (from <= 0 || value >= from) && (to <= 0 || value <= to);
    }

    /** Whether the member already voted on the profile photo of this view (the photo stack shows each once). */
    static boolean likedPhoto(Call c, JSONObject view) throws JSONException {
        for (JSONObject v : c.store.votes) {
            if (v.getLong("fromProfileId") == c.uid() && "PI".equals(v.getString("type")) && v.getLong("typeId") == view.optLong("profilePhotoId", -1)) {
                return true;
            }
        }
        return false;
    }

    static Reply cities(Call c) throws JSONException {
        JSONArray rows = new JSONArray();
        int position = 0;
        for (String[] l : c.store.locations) {
            if (!l[0].equalsIgnoreCase(c.p("countryCode", ""))) continue;
            rows.put(new JSONObject().put("key", l[4]).put("key2", l[0]).put("value", l[3]).put("position", position++)
                    .put("selected", l[4].equals(c.p("cityCode"))));
        }
        return Reply.ok(rows);
    }

    /** A profile as the member sees it; a full load of another profile counts as a visit. */
    static Reply profile(Call c, boolean visit) throws JSONException {
        JSONObject p = c.store.member(c.p("profileId"));
        if (p == null || ("D".equals(Store.account(p).getString("status")) && p != c.user)) {
            return Reply.fail("This profile is not available.");
        }
        if (visit && p != c.user && !"false".equals(setting(c.user, "SHOW_MY_PROFILE_VISIT"))) {
            long me = c.uid(), other = Store.id(p);
            c.store.visitors.removeIf(v -> v.optLong("firstPersonId") == me && v.optLong("secondPersonId") == other);
            c.store.visitors.add(new JSONObject().put("id", c.store.newId()).put("firstPersonId", me).put("secondPersonId", other)
                    .put("status", 0).put("ratingValue", 0).put("crDate", Store.now()));
        }
        return Reply.ok(c.store.view(p, c.user));
    }

    static void addRelation(Call c, long other, int type) throws JSONException {
        c.store.relations.add(new JSONObject().put("id", c.store.newId()).put("firstPersonId", c.uid())
                .put("secondPersonId", other).put("crDate", Store.now()).put("relationType", type));
    }

    /** Members the member showed interest in (1, the favourites) or blocked (2), with the other person. */
    static Reply relationList(Call c, int type) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : c.store.relations) {
            if (r.getInt("relationType") == type && r.getLong("firstPersonId") == c.uid()) rows.add(withPerson(c, r, "secondPersonId", "personDTO"));
        }
        rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("crDate")).reversed());
        return Reply.ok(StandInServer.array(c.page(rows)));
    }

    /** Removes the member's relations whose id or other person's id is in the list. */
    static void removeRelations(Call c, int type, String ids) throws JSONException {
        if (ids == null) return;
        for (String s : ids.split("[|,]")) {
            Long id = StandInServer.parseLong(s);
            if (id == null) continue;
            c.store.relations.removeIf(r -> r.optInt("relationType") == type && r.optLong("firstPersonId") == c.uid()
                    && (r.optLong("id") == id || r.optLong("secondPersonId") == id));
        }
    }

    /** A copy of the row with the profile of the member named by idKey under personKey. */
    static JSONObject withPerson(Call c, JSONObject row, String idKey, String personKey) throws JSONException {
        JSONObject out = new JSONObject(row.toString());
        JSONObject person = c.store.person(row.getLong(idKey), c.user);
        if (person != null) out.put(personKey, person);
        return out;
    }

    static Reply visitors(Call c) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject v : c.store.visitors) {
            if (v.getLong("secondPersonId") == c.uid()) rows.add(v);
        }
        rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("crDate")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject v : c.page(rows)) {
            out.put(withPerson(c, v, "firstPersonId", "personDTO"));
            v.put("status", 1);
        }
        return Reply.ok(out);
    }

    static List<JSONObject> links(Call c) {
        return c.store.links.computeIfAbsent(c.uid(), k -> new ArrayList<>());
    }

    /** One vote per member on a thing; a second vote changes its value. */
    static Reply vote(Call c) throws JSONException {
        long owner = c.l("profileId", 0);
        if (c.store.member(owner) == null) return Reply.fail("The profile is not found.");
        if (c.store.blocked(c.uid(), owner)) return Reply.fail("This member does not accept your votes.");
        String type = c.p("type", ""), value = "D".equals(c.p("value")) ? "D" : "L";
        long typeId = c.l("typeId", 0);
        for (JSONObject v : c.store.votes) {
            if (v.getLong("fromProfileId") == c.uid() && v.getString("type").equals(type) && v.getLong("typeId") == typeId) {
                v.put("value", value).put("crDate", Store.now());
                return Reply.ok(null);
            }
        }
        c.store.votes.add(new JSONObject().put("id", c.store.newId()).put("fromProfileId", c.uid()).put("toProfileId", owner)
                .put("type", type).put("value", value).put("crDate", Store.now()).put("typeId", typeId));
        if ("L".equals(value) && owner != c.uid()) {
            MessageHandlers.notice(c, owner, "LIKE", Store.account(c.user).getString("name") + " likes your photo.");
        }
        return Reply.ok(null);
    }

    static List<JSONObject> thread(Call c) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : c.store.comments) {
            if (r.getLong("toProfileId") == c.l("profileId", 0) && r.getString("type").equals(c.p("type", ""))
                    && r.getLong("typeId") == c.l("typeId", 0)) rows.add(r);
        }
        return rows;
    }

    static Reply comments(Call c) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : c.page(thread(c))) out.put(withPerson(c, r, "fromProfileId", "personDTO"));
        return Reply.ok(out);
    }
}
