package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Stream;

import server.StandInServer.Call;
import server.StandInServer.Reply;

/**
 * Stand-in server paths for sign-up and login, the server configuration, badge counters, the
 * member's own account and settings, phone verification, and money: coins, diamonds, VIP and
 * purchase confirmations (accepted only for tokens a test registered).
 */
class AccountHandlers {

    /** The server's tariffs in coins, sent in the configuration and charged by the paths. */
    static final int STORE_GIFT_PRICE = 10, FACE_GIFT_PRICE = 5, BAM_PRICE = 20, BVM_PRICE = 30,
            NEXT_MATCH_PRICE = 10, TOP_MSG_PRICE = 5, MSG_FILTER_COINS = 10;
    /** Diamonds: conversion percentage to coins, cash per diamond, minimum payout in dollars, diamonds per VIP month. */
    static final int CONVERSION_PERCENT = 50, MINIMUM_PAYOUT = 1, MONTHLY_VIP_DIAMONDS = 300;
    static final double UNIT_PRICE = 0.01;
    /** The notice a deleted account gets, at login and for anything but restoring it. */
    static final String DELETED = "This account is deleted. Contact the admin to restore it.";
    /** Coins bought per Play coin product. */
    static final int COINS_PER_PRODUCT = 100;

    static void register(StandInServer s) {
        s.open("/rest/config/load", c -> config(c));
        s.open("/rest/auth/dologin", AccountHandlers::login);
        s.open("/rest/auth/createaccount", AccountHandlers::signup);
        s.open("/rest/auth/dosocialmedialogin", AccountHandlers::socialLogin);
        s.open("/rest/auth/sendpwd", AccountHandlers::sendPassword);
        s.route("/rest/auth/dotimeout", c -> Reply.ok(null));
        s.route("/rest/auth/deleteaccount", c -> {
            Store.account(c.user).put("status", "D");
            return Reply.ok(null).msg("Your account is deleted.");
        });
        s.route("/rest/auth/restoreaccount", c -> {
            Store.account(c.user).put("status", "A");
            return Reply.ok(null).msg("Your account is restored.");
        });
        s.route("/rest/msg/adminmsgcount", c -> {
            JSONObject admin = admin(c.store);
            return Reply.ok(Store.filter(c.store.messages, m -> m.optLong("fromProfileId") == Store.id(admin)
                    && m.optLong("toProfileId") == c.uid() && Store.unread(m)).size());
        });
        s.route("/rest/save/firebasetoken", c -> {
            Store.account(c.user).put("firebaseToken", c.p("token", ""));
            return Reply.ok(null);
        });
        s.route("/rest/counter/allcounts", AccountHandlers::counts);
        s.route("/rest/update/userdata", AccountHandlers::updateUserData);
        s.route("/rest/profile/checkusername", c -> {
            JSONObject other = c.store.memberByEmail(c.p("username", ""));
            return Reply.ok(String.valueOf(other != null && other != c.user));
        });
        s.route("/rest/load/useraccount", c -> Reply.ok(Store.account(c.user)));
        s.route("/rest/load/userearnings", c -> Reply.ok(Store.account(c.user)));
        s.route("/rest/load/termsconditions", c -> Reply.ok(terms(c)));
        s.route("/rest/finance/converttocoins", AccountHandlers::convertToCoins);
        s.route("/rest/finance/converttovip", AccountHandlers::convertToVip);
        s.route("/rest/finance/converttocash", AccountHandlers::convertToCash);
        s.route("/rest/finance/loadpaymentmethod", c -> Reply.ok(c.store.paymentMethods.get(c.uid())));
        s.route("/rest/finance/savepaymentmethod", AccountHandlers::savePaymentMethod);
        s.route("/rest/finance/boostupprofile", AccountHandlers::boost);
        s.route("/rest/finance/topupcoins", c -> purchase(c, true));
        s.route("/rest/profile/upgrade", c -> purchase(c, false));
        s.route("/rest/profile/downgrade", c -> {
            JSONObject target = c.p("otherProfileId") != null ? c.store.member(c.p("otherProfileId")) : c.user;
            Store.account(target).put("membership", "M").remove("dueMembershipDate");
            return Reply.ok(null);
        });
        s.route("/rest/phone/sendcode", c -> {
            String code = String.format("%06d", new Random().nextInt(1000000));
            c.store.phoneCodes.put(c.uid(), c.p("phoneNumber", "") + "|" + code);
            // No SMS can be sent from here: the code is printed where the server runs.
            System.out.println("Stand-in server: SMS code for " + c.p("phoneNumber") + " is " + code);
            return Reply.ok(UUID.nameUUIDFromBytes((c.uid() + code).getBytes()).toString());
        });
        s.route("/rest/phone/verifysmscode", c -> {
            String sent = c.store.phoneCodes.get(c.uid());
            String code = sent == null ? null : sent.substring(sent.indexOf('|') + 1);
            if (code == null || !code.equals(c.p("code")) || !sent.startsWith(c.p("phoneNumber", "") + "|")
                    || !UUID.nameUUIDFromBytes((c.uid() + code).getBytes()).toString().equals(c.p("firstCode"))) {
                return Reply.fail("The code is not right.");
            }
            c.store.phoneCodes.remove(c.uid());
            Store.account(c.user).put("phoneVerified", "VE");
            c.user.put("phoneVerified", "VE").put("mobile", c.p("phoneNumber"));
            return Reply.ok(null).msg("Your phone number is verified.");
        });
    }

    /** The admin member, created with the store: the sender of server notices and the admin chat. */
    static JSONObject admin(Store store) throws JSONException {
        for (JSONObject p : store.members.values()) {
            if ("admin".equals(Store.account(p).optString("role"))) return p;
        }
        JSONObject admin = store.addMember("Admin", "admin@localhost", UUID.randomUUID().toString(), 0, "M", "en");
        Store.account(admin).put("role", "admin").put("membership", "L").put("username", "admin");
        return admin;
    }

    static Reply config(Call c) throws JSONException, IOException {
        JSONObject d = new JSONObject();
        d.put("time", Store.now()).put("timeZoneOffset", TimeZone.getDefault().getOffset(Store.now()) / 60000)
                .put("contextPath", "").put("mediaAudioRecordingTime", 60).put("mediaVideoRecordingTime", 30)
                .put("verifyPhoto", true).put("verifyPhone", c.store.verifyPhone).put("sMode", false).put("googleLogin", false)
                .put("lastAppVersionCode", c.store.lastAppVersionCode).put("streamFreeGiftCount", 3).put("streamFreeBelowCoin", STORE_GIFT_PRICE)
                .put("streamRewardedCoins", 5).put("broadcastingPingInterval", 30)
                .put("msgFilterCoinAmount", MSG_FILTER_COINS).put("useWebsocketForMessaging", true)
                .put("webSocketUrl", c.server.socketUrl())
                // the relay: broadcasters publish over UDP, players play over HTTP (MediaRelay)
                .put("liveStreamUrl", "udp://127.0.0.1:" + c.server.relay.port() + "/live/").put("broadcastUrl", c.server.baseUrl() + "/live/");
        d.put("adsInfoList", new JSONArray());
        d.put("adsSetting", new JSONObject().put("fullscreenActionCount", 5).put("fullscreenAdsType", 0)
                .put("fullscreenEnabled", false).put("nativeEnabled", false).put("bannerEnabled", false)
                .put("rectangleEnabled", false).put("smartBannerEnabled", false).put("initAdsType", 0)
                .put("pollfishDisabled", true).put("offerWallMode", false).put("disabledIrcOW", true).put("disabledTapOW", true));
        JSONArray gifts = new JSONArray();
        int id = 1;
        for (String name : listFiles(c.store.folder.resolve("img/gifts"))) {
            gifts.put(new JSONObject().put("id", id++).put("fileName", name).put("filePath", "img/gifts/" + name));
        }
        d.put("giftImages", gifts);
        d.put("abuseReasons", new JSONArray()
                .put(new JSONObject().put("abuseType", "S").put("abuseDescription", "Spam"))
                .put(new JSONObject().put("abuseType", "F").put("abuseDescription", "Fake profile"))
                .put(new JSONObject().put("abuseType", "A").put("abuseDescription", "Abusive language"))
                .put(new JSONObject().put("abuseType", "N").put("abuseDescription", "Nudity")));
        JSONArray prices = new JSONArray();
        int[][] boosts = {{1, 20}, {3, 50}, {7, 100}};
        for (int[] b : boosts) {
            prices.put(new JSONObject().put("id", b[0]).put("service", "TS").put("amount", b[1])
                    .put("duration", String.valueOf(b[0])).put("description", b[0] + " day(s) on top of the search"));
        }
        d.put("coinPrices", prices);
        d.put("iceServers", new JSONArray());
        d.put("adminUser", c.store.view(admin(c.store), null));
        d.put("translatorEnabled", true).put("storeErrorMessages", false).put("reportUncaught", false);
        d.put("broadcastConfig", GroupHandlers.streamConfig(c));
        d.put("diamondConfig", new JSONObject().put("minimumPayout", MINIMUM_PAYOUT)
                .put("conversionPercentage", CONVERSION_PERCENT).put("unitCount", 1).put("unitPrice", UNIT_PRICE)
                .put("monthlyVipAmount", MONTHLY_VIP_DIAMONDS));
        d.put("facebookAppId", "X");
        d.put("storeGiftPrice", STORE_GIFT_PRICE).put("faceGiftPrice", FACE_GIFT_PRICE).put("bamPrice", BAM_PRICE)
                .put("bvmPrice", BVM_PRICE).put("nextMatchPrice", NEXT_MATCH_PRICE).put("topMsgPrice", TOP_MSG_PRICE);
        return Reply.ok(d);
    }

    static List<String> listFiles(Path dir) throws IOException {
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(dir)) return names;
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile).map(f -> f.getFileName().toString()).filter(n -> !n.endsWith(".txt"))
                    .sorted().forEach(names::add);
        }
        return names;
    }

    static Reply login(Call c) throws JSONException {
        JSONObject p = c.store.memberByEmail(c.p("userName", ""));
        if (p == null || !Store.account(p).getString("password").equals(c.p("password"))) {
            return Reply.fail("The e-mail or password is not right.");
        }
        p.put("loginDate", Store.now()).remove("logoutDate");
        if (c.p("latitude") != null && c.p("longitude") != null) {
            p.put("lat", Double.parseDouble(c.p("latitude"))).put("lng", Double.parseDouble(c.p("longitude")));
            if (c.p("countryCode") != null) p.put("currCountryCode", c.p("countryCode"));
            if (c.p("countryName") != null) p.put("currCountry", c.p("countryName"));
            if (c.p("locality") != null) p.put("currCity", c.p("locality"));
            if (c.p("adminArea") != null) p.put("region", c.p("adminArea"));
        }
        if (c.p("deviceId2") != null) p.put("deviceId", c.p("deviceId2"));
        Store.account(p).put("lang", c.p("lang", "en"));
        c.sessionId = c.server.openSession(p);
        return Reply.ok(new JSONArray().put(c.store.view(p, p)));
    }

    static Reply signup(Call c) throws JSONException {
        String email = c.p("email"), password = c.p("password"), name = c.p("name"), sex = c.p("sex");
        if (email == null || !email.contains("@") || password == null || name == null || sex == null) {
            return Reply.fail("Please fill in every field.");
        }
        if (c.store.memberByEmail(email) != null) {
            return Reply.fail("This e-mail address is already registered.");
        }
        c.store.addMember(name, email, password, birthDate(c.p("birthdate")), sex, c.p("lang"));
        return Reply.ok(null).msg("Your account is created.");
    }

    /** Social login: signs the member up on first use; data gives the password to log in with. */
    static Reply socialLogin(Call c) throws JSONException {
        String email = c.p("email");
        if (email == null) return Reply.fail("The e-mail address is missing.");
        JSONObject p = c.store.memberByEmail(email);
        if (p == null) {
            p = c.store.addMember(c.p("name", email), email, c.p("password", UUID.randomUUID().toString()),
                    birthDate(c.p("birthdate")), c.p("sex", "M"), c.p("lang"));
            p.put("aboutMe", c.p("about", ""));
            Store.account(p).put("loginType", c.p("loginType", ""));
        }
        return Reply.ok(Store.account(p).getString("password"));
    }

    static Reply sendPassword(Call c) throws JSONException {
        JSONObject p = c.store.memberByEmail(c.p("email", ""));
        if (p == null) return Reply.fail("No account has this e-mail address.");
        // No mail can be sent from here: the password is printed where the server runs.
        System.out.println("Stand-in server: password of " + c.p("email") + " is " + Store.account(p).getString("password"));
        return Reply.ok(null).msg("Your password has been sent to " + c.p("email") + ".");
    }

    /** Birth date in ms from "dd/MM/yyyy", "dd.MM.yyyy", "yyyy-MM-dd" or ms; 0 when unreadable. */
    static long birthDate(String text) {
        if (text == null) return 0;
        if (text.matches("-?\\d{9,}")) return Long.parseLong(text);
        String[] parts = text.trim().split("\\D+");
        if (parts.length < 3) return 0;
        try {
            int a = Integer.parseInt(parts[0]), b = Integer.parseInt(parts[1]), y = Integer.parseInt(parts[2]);
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.clear();
            if (parts[0].length() == 4) cal.set(a, b - 1, y); else cal.set(y, b - 1, a);
            return cal.getTimeInMillis();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Reply counts(Call c) throws JSONException {
        long me = c.uid();
        int chat = 0, gifts = 0, notes = 0, media = 0, group = 0, admin = 0;
        long adminId = Store.id(admin(c.store));
        for (JSONObject m : c.store.messages) {
            if (m.getLong("toProfileId") != me || !Store.unread(m)) continue;
            switch (m.getString("type")) {
                case "C":
                    if (m.has("groupId")) group++; else chat++;
                    if ("A".equals(m.optString("subType")) || "V".equals(m.optString("subType"))) media++;
                    if (m.getLong("fromProfileId") == adminId) admin++;
                    break;
                case "G": gifts++; break;
                case "N": notes++; break;
                default: break;
            }
        }
        int interests = Store.filter(c.store.relations, r -> r.optLong("secondPersonId") == me
                && r.optInt("relationType") == 1 && r.isNull("approveDate")).size();
        int visitors = Store.filter(c.store.visitors, v -> v.optLong("secondPersonId") == me && v.optInt("status") == 0).size();
        int meetings = Store.filter(c.store.meetings, m -> m.optLong("toProfileId") == me && "N".equals(m.optString("toReadStatus"))).size();
        int requests = 0;
        for (JSONObject g : c.store.groups.values()) {
            if (g.getLong("profileId") == me) requests += GroupHandlers.members(c.store, g.getLong("id"), "R").size();
        }
        return Reply.ok(new JSONObject().put("alarmCount", notes).put("chatCount", chat).put("friendshipRequestCount", requests)
                .put("giftCount", gifts).put("interestCount", interests).put("newsCount", admin).put("mediaCount", media)
                .put("meetingCount", meetings).put("messageCount", chat).put("visitorCount", visitors)
                .put("groupMesageCount", group));
    }

    /** One profile, account or setting value; for the location the resolved place goes back. */
    static Reply updateUserData(Call c) throws JSONException {
        String type = c.p("type", ""), key = c.p("key"), value = c.params.getOrDefault("value", "");
        JSONObject p = c.user, account = Store.account(p);
        if (key == null) return Reply.fail("Nothing to update.");
        p.put("updDate", Store.now());
        switch (type) {
            case "account":
                if (key.equals("email") || key.equals("username")) {
                    JSONObject other = c.store.memberByEmail(value);
                    if (other != null && other != p) return Reply.fail("This name is already taken.");
                }
                account.put(key, value);
                return Reply.ok(null);
            case "setting": {
                if (key.equals("SHOW_MY_AGE")) p.put("hideMyAge", !"true".equals(value));
                JSONArray settings = p.getJSONObject("personSelect").getJSONArray("userSettingList");
                for (int i = 0; i < settings.length(); i++) {
                    JSONObject row = settings.getJSONObject(i);
                    if (row.getString("parameter").equals(key)) {
                        row.put("value", value).put("updDate", Store.now());
                        return Reply.ok(null);
                    }
                }
                settings.put(new JSONObject().put("id", c.store.newId()).put("personId", c.uid()).put("parameter", key)
                        .put("value", value).put("crDate", Store.now()).put("updDate", Store.now()));
                return Reply.ok(null);
            }
            case "person":
                if (key.equals("location")) {
                    String[] v = value.split("\\|", -1);
                    String[] place = v.length >= 4 ? c.store.location(v[0], v[1].isEmpty() ? null : v[1], v[3]) : null;
                    if (place == null) return Reply.fail("This place is not known.");
                    p.put("currCountryCode", place[0]).put("currCountry", place[1]).put("region", place[2])
                            .put("currCity", place[3]).put("locId", Long.parseLong(place[4]))
                            .put("lat", Double.parseDouble(place[5])).put("lng", Double.parseDouble(place[6]))
                            .put("mapLocation", place[3] + ", " + place[1]);
                    return Reply.ok(place[0] + "|" + place[2] + "|" + place[3] + "|" + place[7] + "|" + place[5] + "|" + place[6]);
                }
                JSONObject select = p.getJSONObject("personSelect");
                if (select.has(key)) {
                    select.put(key, value);
                } else if (key.equals("height") || key.equals("weight") || key.equals("distance")) {
                    p.put(key, value.isEmpty() ? -1 : Integer.parseInt(value.trim()));
                } else if (key.equals("avatarId")) {
                    p.put(key, Long.parseLong(value.trim()));
                } else if (key.equals("hideMyAge")) {
                    p.put(key, Boolean.parseBoolean(value));
                } else {
                    p.put(key, value);
                }
                return Reply.ok(null);
            case "personOption": {
                // A chosen lookup option (or several, comma-separated): the key comes capitalised.
                String selectKey = key.substring(0, 1).toLowerCase() + key.substring(1);
                JSONObject options = p.getJSONObject("personSelect");
                if (!options.has(selectKey)) return Reply.fail("Unknown profile option " + key);
                options.put(selectKey, value);
                return Reply.ok(null);
            }
            default:
                return Reply.fail("Unknown update type " + type);
        }
    }

    static String terms(Call c) {
        return "<p>Coins bought here are kept on your account and spent on gifts, boosts and paid messages. "
                + "Product type " + c.p("productType", "C") + ".</p>";
    }

    static JSONObject coins(JSONObject p) throws JSONException {
        return Store.account(p).getJSONObject("coinDTO");
    }

    static JSONObject diamonds(JSONObject p) throws JSONException {
        return Store.account(p).getJSONObject("diamondDTO");
    }

    /** Takes coins for a service; false when the member has too few. */
    static boolean spend(Call c, JSONObject p, int amount, String service, long days) throws JSONException {
        JSONObject coins = coins(p);
        if (coins.getInt("amount") < amount) return false;
        coins.put("amount", coins.getInt("amount") - amount);
        long start = Store.now();
        coins.getJSONArray("coinUsages").put(new JSONObject().put("id", c.store.newId()).put("profileId", Store.id(p))
                .put("amount", amount).put("status", "A").put("service", service).put("startDate", start)
                .put("endDate", start + days * 86400000L));
        return true;
    }

    /** Every diamond held can be cashed: cashAmount, which the app works the cash out from, follows amount. */
    static void earnDiamonds(JSONObject p, int amount) throws JSONException {
        JSONObject d = diamonds(p);
        d.put("amount", d.getInt("amount") + amount).put("cashAmount", d.getInt("amount")).put("updDate", Store.now());
    }

    static Reply notEnough() {
        return Reply.fail("You do not have enough coins.", 1012);
    }

    static Reply convertToCoins(Call c) throws JSONException {
        // The app sends the coins it showed for the diamonds typed, and adds them to its balance.
        int coins = c.i("amount", 0), amount = (int) Math.ceil(coins * 100.0 / CONVERSION_PERCENT);
        JSONObject d = diamonds(c.user);
        if (coins <= 0 || amount > d.getInt("amount")) return Reply.fail("You do not have that many diamonds.");
        d.put("amount", d.getInt("amount") - amount).put("cashAmount", d.getInt("amount")).put("coinConversion", coins)
                .put("coinConversionTotal", d.getInt("coinConversionTotal") + coins).put("updDate", Store.now());
        JSONObject account = coins(c.user);
        account.put("amount", account.getInt("amount") + coins).put("earned", account.getInt("earned") + coins);
        return Reply.ok(d).msg(coins + " coins were added to your account.");
    }

    static Reply convertToVip(Call c) throws JSONException {
        int days = c.i("vipDays", 0);
        int cost = (int) Math.ceil(days * MONTHLY_VIP_DIAMONDS / 30.0);
        JSONObject d = diamonds(c.user);
        if (days <= 0 || cost > d.getInt("amount")) return Reply.fail("You do not have enough diamonds.");
        d.put("amount", d.getInt("amount") - cost).put("cashAmount", d.getInt("amount")).put("updDate", Store.now());
        c.store.addVipDays(c.user, days);
        return Reply.ok(d).msg("You are VIP for " + days + " more days.");
    }

    static Reply convertToCash(Call c) throws JSONException {
        JSONObject d = diamonds(c.user);
        int amount = d.getInt("cashAmount");
        double cash = amount * UNIT_PRICE;
        if (cash < MINIMUM_PAYOUT) return Reply.fail("The minimum payout is $" + MINIMUM_PAYOUT + ".");
        if (c.store.paymentMethods.get(c.uid()) == null) return Reply.fail("Please save a payment method first.");
        d.put("amount", d.getInt("amount") - amount).put("cashAmount", 0).put("cashConversion", cash)
                .put("cashConversionTotal", d.getDouble("cashConversionTotal") + cash).put("cashConversionStatus", "P")
                .put("updDate", Store.now());
        return Reply.ok(d).msg("Your payout request is recorded.");
    }

    static Reply savePaymentMethod(Call c) throws JSONException {
        JSONObject m = c.store.paymentMethods.get(c.uid());
        if (m == null) {
            m = new JSONObject().put("id", c.store.newId()).put("profileId", c.uid()).put("type", "B").put("crDate", Store.now());
            c.store.paymentMethods.put(c.uid(), m);
        }
        String[][] keys = {{"nameonaccount", "nameOnAccount"}, {"iban", "iban"}, {"swift", "swift"}, {"bankname", "bankName"},
                {"bankaddress", "bankAddress"}, {"bankcity", "bankCity"}, {"bankcountry", "bankCountry"},
                {"phonenumber", "phoneNumber"}, {"emailaddress", "emailAddress"}, {"intermediaryswift", "intermediarySwift"},
                {"intermediarybankname", "intermediaryBankName"}, {"intermediaryaccountnumber", "intermediaryAccountNumber"}};
        for (String[] k : keys) m.put(k[1], c.p("paymentmethod_" + k[0], ""));
        m.put("updDate", Store.now());
        return Reply.ok(m).msg("Your payment method is saved.");
    }

    static Reply boost(Call c) throws JSONException {
        int amount = c.i("amount", 0), days = c.i("duration", 1);
        if (amount <= 0) return Reply.fail("Please choose a boost.");
        if (!spend(c, c.user, amount, "TS", days)) return notEnough();
        c.user.put("boostedUntil", Store.now() + days * 86400000L);
        return Reply.ok(coins(c.user)).msg("Your profile is boosted for " + days + " day(s).");
    }

    /**
     * Confirms a Play purchase of coins or VIP, for the member or for another profile. Only a
     * token registered by a test is accepted, once; any other is refused.
     */
    static Reply purchase(Call c, boolean coinProduct) throws JSONException {
        if (!StandInServer.takePurchase(c.p("token"))) {
            return Reply.fail("This purchase could not be confirmed.");
        }
        JSONObject target = c.p("otherProfileId") != null ? c.store.member(c.p("otherProfileId")) : c.user;
        if (target == null) return Reply.fail("The profile is not found.");
        String product = c.p("productId", "");
        if (coinProduct) {
            // A product such as "coin250" gives its number of coins; one without a number gives the standard pack.
            String digits = product.replaceAll("\\D", "");
            int count = digits.isEmpty() ? COINS_PER_PRODUCT : Integer.parseInt(digits);
            JSONObject coins = coins(target);
            coins.put("amount", coins.getInt("amount") + count).put("bought", coins.getInt("bought") + count);
            return Reply.ok(coins(c.user)).msg(count + " coins were added.");
        }
        // VIP products 1, 2 and 3 are months; 7 and 365 are days.
        int days = Integer.parseInt("0" + product.replaceAll("\\D", ""));
        if (days <= 3 && days > 0) days = days * 30;
        c.store.addVipDays(target, Math.max(days, 1));
        return Reply.ok(null).msg("VIP membership is active.");
    }
}
