package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The stand-in server's in-memory store: the members (kept in the profile shape the app reads),
 * their sessions, photos and uploaded files, and the records of every area (messages, relations,
 * visitors, votes, comments, groups, broadcasts, travel plans, meetings). Records are JSON objects
 * in the shape the app reads back. Callers hold the store's lock (the server synchronizes on it).
 */
public class Store {

    /** Person-select keys the profile carries (lookup codes chosen on the profile). */
    static final String[] SELECT_KEYS = {"languageType", "annualIncomeType", "appearanceType", "bestFeatureType",
            "bodyArtType", "bodyType", "educationType", "ethnicityType", "eyeColorType", "eyeWearType", "hairColorType",
            "relationshipType", "orientationType", "religionType", "relocationType", "seekingRelationshipType",
            "starSignType", "drinkingType", "smokingType", "occupationType", "livingType"};
    /** The person-select key each lookup kind is chosen under. */
    static final Map<Integer, String> LOOKUP_KEYS = new HashMap<>();

    static {
        for (int i = 0; i < SELECT_KEYS.length; i++) LOOKUP_KEYS.put(i + 4, SELECT_KEYS[i]);
    }

    /** Free-text profile keys, all read without a null guard. */
    static final String[] TEXT_KEYS = {"profession", "aboutMe", "aboutOpponent", "interests", "activities", "music",
            "tvShows", "movies", "books", "profileHeader", "ipAddress", "userAgent", "deviceId", "currCity",
            "currCountry", "currCountryCode", "region", "mapLocation"};
    /** Search criteria keys with their types (i int, b boolean, l long, s text). */
    static final String[][] CRITERIA = {{"ageFrom", "i"}, {"ageTo", "i"}, {"cityCode", "s"}, {"countryCode", "s"},
            {"distance", "i"}, {"hasPhoto", "b"}, {"hasTravelOffer", "b"}, {"hasTravelSeeker", "b"}, {"hasVideo", "b"},
            {"heightFrom", "i"}, {"heightTo", "i"}, {"weightFrom", "i"}, {"weightTo", "i"}, {"infiniteScroll", "b"},
            {"keyword", "s"}, {"lastLoginDays", "i"}, {"lastLoginLimit", "i"}, {"onlineStatus", "s"},
            {"photoView", "b"}, {"relationShipStatus", "s"}, {"sex", "s"}, {"showDeletedProfiles", "b"},
            {"showOnlyNew", "b"}, {"viewType", "s"}, {"locId", "l"}, {"region", "s"}, {"locationText", "s"}};

    /** Membership codes: M a plain member, G a VIP member (the app's VIP checks read "G"), L the admin. */
    static final String MEMBER = "M", VIP = "G";

    private long nextId = 1000;

    /** Members by id, each a full profile object with its account. */
    public final Map<Long, JSONObject> members = new LinkedHashMap<>();
    /** Session id to member id. */
    public final Map<String, Long> sessions = new HashMap<>();
    /** Photo and file records by file id, and their bytes. */
    public final Map<Long, JSONObject> files = new LinkedHashMap<>();
    public final Map<Long, byte[]> fileBytes = new HashMap<>();
    /** Media message files by "msgId/mediaType". */
    public final Map<String, byte[]> media = new HashMap<>();

    public final List<JSONObject> messages = new ArrayList<>();
    /** Person relations: relationType 1 interest, 2 block. */
    public final List<JSONObject> relations = new ArrayList<>();
    public final List<JSONObject> visitors = new ArrayList<>();
    public final List<JSONObject> votes = new ArrayList<>();
    public final List<JSONObject> comments = new ArrayList<>();
    public final Map<Long, JSONObject> groups = new LinkedHashMap<>();
    /** Group members: status R requested, M member. */
    public final List<JSONObject> groupMembers = new ArrayList<>();
    /** Running broadcasts by broadcaster id. */
    public final Map<Long, JSONObject> broadcasts = new LinkedHashMap<>();
    /** Broadcast viewers: broadcaster id to viewer ids. */
    public final Map<Long, List<Long>> viewers = new HashMap<>();
    /** Viewers blocked from a stream until a time: "streamOwner/viewer" to ms. */
    public final Map<String, Long> streamBlocks = new HashMap<>();
    /** Travel plans by "profileId/travelType". */
    public final Map<String, JSONObject> travels = new LinkedHashMap<>();
    public final List<JSONObject> meetings = new ArrayList<>();
    public final Map<Long, JSONObject> translators = new HashMap<>();
    public final Map<Long, JSONObject> paymentMethods = new HashMap<>();
    public final List<JSONObject> reports = new ArrayList<>();
    /** Facebook-imported photo links by member. */
    public final Map<Long, List<JSONObject>> links = new HashMap<>();
    /** Phone verification: member id to "phone|code". */
    public final Map<Long, String> phoneCodes = new HashMap<>();
    /** The site's rule that members verify their phone by SMS before using it (reply 1011 until they do). */
    public boolean verifyPhone;
    /** The version code of the app's latest release in the store (the config's lastAppVersionCode). */
    public int lastAppVersionCode;
    /** Members online over the socket (kept by the socket hub). */
    public final Map<Long, Long> online = new HashMap<>();
    /** Locations: countryCode|countryName|region|city|locId|lat|lng|tzOffset rows. */
    public final List<String[]> locations = new ArrayList<>();
    /** Profile option lists by kind (lookups.txt, countries from the locations): key, key2, value rows. */
    public final Map<Integer, List<String[]>> lookups = new LinkedHashMap<>();

    public final Path folder;

    public Store(Path folder) {
        this.folder = folder;
        try {
            for (String line : Files.readAllLines(folder.resolve("locations.txt"), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) locations.add(line.split("\\|"));
            }
            for (String line : Files.readAllLines(folder.resolve("lookups.txt"), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] l = line.split("\\|");
                lookup(Integer.parseInt(l[0])).add(new String[]{l[1], null, l[2]});
            }
        } catch (IOException e) {
            throw new IllegalStateException("locations.txt or lookups.txt missing in " + folder, e);
        }
        // Countries: key and key2 are the country's code, which the app sends back as countryCode.
        List<String> codes = new ArrayList<>();
        for (String[] l : locations) {
            if (codes.contains(l[0])) continue;
            codes.add(l[0]);
            lookup(25).add(new String[]{l[0], l[0], l[1]});
        }
    }

    /** The option list of a kind, starting with the empty choice "-1". */
    private List<String[]> lookup(int kind) {
        return lookups.computeIfAbsent(kind, k -> new ArrayList<>(List.<String[]>of(new String[]{"-1", null, ""})));
    }

    /** The lookupTypes object: each kind's options, those the member chose (selectKey's value) selected. */
    JSONObject lookupTypes(JSONObject p) throws JSONException {
        JSONObject types = new JSONObject();
        JSONObject select = p.getJSONObject("personSelect");
        for (Map.Entry<Integer, List<String[]>> kind : lookups.entrySet()) {
            String chosen = select.optString(LOOKUP_KEYS.getOrDefault(kind.getKey(), ""), "");
            JSONArray rows = new JSONArray();
            int position = 0;
            for (String[] o : kind.getValue()) {
                rows.put(new JSONObject().put("key", o[0]).put("key2", o[1] == null ? JSONObject.NULL : o[1]).put("value", o[2])
                        .put("position", position++).put("selected", Arrays.asList(chosen.split(",")).contains(o[0])));
            }
            types.put(String.valueOf(kind.getKey()), rows);
        }
        return types;
    }

    public synchronized long newId() {
        return ++nextId;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Creates a member from the sign-up values; the profile holds every key the app reads. */
    public JSONObject addMember(String name, String email, String password, long birthDate, String sex, String lang)
            throws JSONException {
        long id = newId();
        JSONObject p = new JSONObject();
        p.put("id", id).put("birthDate", birthDate).put("photoCount", 0).put("status", 1).put("sex", sex)
                .put("sexLongName", "F".equals(sex) ? "Female" : "Male").put("crDate", now()).put("updDate", now())
                .put("loginDate", now()).put("height", -1).put("weight", -1).put("videoCount", 0)
                .put("privatePhotoCount", 0).put("travelOfferCount", 0).put("travelSeekerCount", 0)
                .put("hideMyAge", false).put("photoVerified", "N").put("phoneVerified", "N");
        for (String key : TEXT_KEYS) p.put(key, "");
        p.put("profileExt", new JSONObject().put("gifts", "").put("score", "L0,D0"));
        JSONObject select = new JSONObject();
        for (String key : SELECT_KEYS) select.put(key, "");
        select.put("userSettingList", new JSONArray());
        p.put("personSelect", select);
        JSONObject criteria = new JSONObject();
        for (String[] c : CRITERIA) criteria.put(c[0], defaultCriterion(c[1]));
        criteria.put("ageFrom", 18).put("ageTo", 99).put("sex", "F".equals(sex) ? "M" : "F");
        p.put("searchCriteria", criteria);
        JSONObject account = new JSONObject();
        account.put("name", name).put("username", "").put("email", email).put("password", password)
                .put("lang", lang == null ? "en" : lang).put("verified", "Y").put("photoVerified", "N")
                .put("phoneVerified", "N").put("membership", "M").put("suspendMinutes", 0).put("status", "A")
                .put("token", UUID.randomUUID().toString());
        account.put("coinDTO", new JSONObject().put("id", newId()).put("profileId", id).put("amount", 0)
                .put("bought", 0).put("earned", 0).put("coinUsages", new JSONArray()));
        account.put("diamondDTO", new JSONObject().put("id", newId()).put("profileId", id).put("amount", 0)
                .put("cashAmount", 0).put("coinConversion", 0).put("cashConversion", 0d).put("coinConversionTotal", 0)
                .put("cashConversionTotal", 0d).put("cashConversionStatus", "N").put("crDate", now()).put("updDate", now()));
        p.put("account", account);
        members.put(id, p);
        return p;
    }

    static Object defaultCriterion(String type) {
        switch (type) {
            case "i": return 0;
            case "b": return false;
            case "l": return 0L;
            default: return "";
        }
    }

    /** The member with this e-mail address or user name; null for an empty one. */
    public JSONObject memberByEmail(String email) throws JSONException {
        if (email == null || email.trim().isEmpty()) return null;
        for (JSONObject p : members.values()) {
            JSONObject a = p.getJSONObject("account");
            if (a.getString("email").equalsIgnoreCase(email) || a.getString("username").equalsIgnoreCase(email)) return p;
        }
        return null;
    }

    public JSONObject member(Object id) {
        if (id == null) return null;
        try {
            return members.get(Long.parseLong(id.toString().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static JSONObject account(JSONObject p) {
        return p.optJSONObject("account");
    }

    public static long id(JSONObject p) {
        return p.optLong("id");
    }

    /** The state part of a reply: the fields the app refreshes its user from. */
    public JSONObject state(JSONObject p) throws JSONException {
        JSONObject s = new JSONObject();
        if (p == null) return s;
        refreshMembership(p);
        JSONObject a = account(p);
        s.put("id", id(p)).put("photoVerified", a.getString("photoVerified")).put("membership", a.getString("membership"))
                .put("suspendMinutes", a.getInt("suspendMinutes")).put("verified", a.getString("verified"))
                .put("phoneVerified", a.getString("phoneVerified")).put("token", a.getString("token"))
                .put("status", a.getString("status"));
        if (a.has("dueMembershipDate")) s.put("dueMembershipDate", a.getLong("dueMembershipDate"));
        return s;
    }

    /** A VIP membership ("G") past its due date falls back to a plain one ("M"). */
    public void refreshMembership(JSONObject p) throws JSONException {
        JSONObject a = account(p);
        if (VIP.equals(a.getString("membership")) && a.optLong("dueMembershipDate", Long.MAX_VALUE) < now()) {
            a.put("membership", "M");
        }
    }

    /** Adds days of VIP membership from the later of now and the current due date. */
    public void addVipDays(JSONObject p, int days) throws JSONException {
        JSONObject a = account(p);
        long from = Math.max(now(), VIP.equals(a.getString("membership")) ? a.optLong("dueMembershipDate", now()) : now());
        a.put("membership", VIP).put("dueMembershipDate", from + days * 86400000L);
    }

    /**
     * The profile as another member sees it: no account, with the distance to the viewer and
     * the relation between the two; the member's own profile keeps its account.
     */
    public JSONObject view(JSONObject p, JSONObject viewer) throws JSONException {
        JSONObject v = new JSONObject(p.toString());
        refreshCounts(v, id(p));
        // The store keeps the chosen lookup options' keys; the app reads and shows their names, joined by ", ".
        JSONObject select = v.getJSONObject("personSelect");
        for (Map.Entry<Integer, String> kind : LOOKUP_KEYS.entrySet()) {
            List<String> chosen = Arrays.asList(select.optString(kind.getValue(), "").split(","));
            StringBuilder names = new StringBuilder();
            for (String[] o : lookups.getOrDefault(kind.getKey(), List.of())) {
                if (!"-1".equals(o[0]) && chosen.contains(o[0])) names.append(names.length() == 0 ? "" : ", ").append(o[2]);
            }
            if (select.has(kind.getValue())) select.put(kind.getValue(), names.toString());
        }
        // The profile's status is its online state, 1 while the member is online (the app shows it as the online icon).
        v.put("status", PeopleHandlers.online(this, p) ? 1 : 0);
        if (viewer != null && id(viewer) == id(p)) {
            v.getJSONObject("personSelect").put("lookUp", new JSONObject().put("lookupTypes", lookupTypes(p)));
            return v;
        }
        // Others see the account's public part: name, user name, language, verification and membership.
        JSONObject account = account(p), shown = new JSONObject();
        for (String key : new String[]{"name", "username", "lang", "verified", "photoVerified", "phoneVerified", "membership",
                "suspendMinutes", "dueMembershipDate"}) {
            if (account.has(key)) shown.put(key, account.get(key));
        }
        v.put("account", shown.put("email", "").put("password", ""));
        v.remove("searchCriteria");
        if ("false".equals(PeopleHandlers.setting(p, "SHOW_MY_AGE"))) v.put("hideMyAge", true);
        v.put("ipAddress", "").put("userAgent", "").put("deviceId", "");
        v.getJSONObject("personSelect").remove("userSettingList");
        if (viewer != null) {
            if (p.has("lat") && viewer.has("lat")) {
                v.put("distanceToMe", (int) Math.round(distanceKm(p, viewer)));
            }
            v.put("relation", relation(viewer, p));
        }
        return v;
    }

    /** Light profile for lists (personDTO / person): the same shape. */
    public JSONObject person(long id, JSONObject viewer) throws JSONException {
        JSONObject p = members.get(id);
        return p == null ? null : view(p, viewer);
    }

    void refreshCounts(JSONObject v, long id) throws JSONException {
        StringBuilder ids = new StringBuilder();
        int count = 0;
        for (JSONObject f : files.values()) {
            if (f.getLong("personId") == id && "P".equals(f.getString("fileType"))) {
                ids.append(ids.length() == 0 ? "" : ",").append(f.getLong("id"));
                count++;
                if ("A".equals(f.getString("status"))) v.put("profilePhotoId", f.getLong("id"));
            }
        }
        v.put("photoCount", count).put("photos", count == 0 ? JSONObject.NULL : ids.toString());
        int offers = travels.containsKey(id + "/1") ? 1 : 0, seekers = travels.containsKey(id + "/0") ? 1 : 0;
        v.put("travelOfferCount", offers).put("travelSeekerCount", seekers);
        if (offers > 0) v.put("travelOffer", travels.get(id + "/1"));
        if (seekers > 0) v.put("travelSeeker", travels.get(id + "/0"));
        int likes = 0, dislikes = 0;
        for (JSONObject vote : votes) {
            if (vote.getLong("toProfileId") == id) {
                if ("L".equals(vote.getString("value"))) likes++; else dislikes++;
            }
        }
        v.getJSONObject("profileExt").put("score", "L" + likes + ",D" + dislikes);
    }

    public JSONObject relation(JSONObject viewer, JSONObject other) throws JSONException {
        boolean blockedMe = findRelation(id(other), id(viewer), 2) != null;
        boolean iBlocked = findRelation(id(viewer), id(other), 2) != null;
        return new JSONObject().put("blockedMe", blockedMe).put("iBlocked", iBlocked).put("restricted", blockedMe)
                .put("msg", blockedMe ? "This member does not accept your messages." : "");
    }

    public JSONObject findRelation(long first, long second, int type) throws JSONException {
        for (JSONObject r : relations) {
            if (r.getLong("firstPersonId") == first && r.getLong("secondPersonId") == second && r.getInt("relationType") == type) {
                return r;
            }
        }
        return null;
    }

    public boolean blocked(long from, long to) throws JSONException {
        return findRelation(to, from, 2) != null || findRelation(from, to, 2) != null;
    }

    public static double distanceKm(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("lat")), lat2 = Math.toRadians(b.optDouble("lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.optDouble("lng") - a.optDouble("lng"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Whether a message row is not read yet: a chat line delivered but unread is "C" (as the app marks it), others "N". */
    public static boolean unread(JSONObject m) {
        return ("C".equals(m.optString("type")) ? "C" : "N").equals(m.optString("status"));
    }

    /** Stores a message row (chat, gift or notification) in the shape parseMessage reads; a chat line starts unread ("C"). */
    public JSONObject addMessage(long from, long to, String type, String subType, String subject, String content,
                                 Long msgId) throws JSONException {
        JSONObject m = new JSONObject();
        long id = newId();
        m.put("id", id).put("fromProfileId", from).put("toProfileId", to).put("crDate", now())
                .put("msgId", msgId == null ? id : msgId).put("type", type).put("subType", subType == null ? JSONObject.NULL : subType)
                .put("subject", subject == null ? "" : subject).put("content", content == null ? "" : content)
                .put("status", "C".equals(type) ? "C" : "N");
        messages.add(m);
        return m;
    }

    public static <T> List<T> filter(List<T> list, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (T t : list) if (test.test(t)) out.add(t);
        return out;
    }

    /** Removes the rows whose id is in an "id|id|" or "id,id," list owned by the given member key. */
    public static int removeIds(List<JSONObject> list, String ids, String ownerKey, long owner) throws JSONException {
        int removed = 0;
        if (ids == null) return 0;
        for (String s : ids.split("[|,]")) {
            if (s.trim().isEmpty()) continue;
            for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                JSONObject r = it.next();
                if (String.valueOf(r.optLong("id")).equals(s.trim()) && (ownerKey == null || r.optLong(ownerKey) == owner)) {
                    it.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    public String[] location(String countryCode, String region, String city) {
        for (String[] l : locations) {
            if (l[0].equalsIgnoreCase(countryCode) && (region == null || l[2].equalsIgnoreCase(region))
                    && (city == null || l[3].equalsIgnoreCase(city) || l[4].equals(city))) return l;
        }
        return null;
    }
}
