/*
 * Wraps the Reservoir disk cache to keep per-account data: recent calls, recent matches, contacts
 * ranked by level, per-conversation message bundles, cached media searches and a user config
 * record. Keys embed AppState.instance.cache.userId when that object exists, so different accounts
 * get separate entries. Every operation first calls ensureInitialized, which lazily starts
 * Reservoir against the current activity and sets enabled to false if that fails. Lists are read
 * with a synchronous get, edited in memory and written back, mostly with putAsync, whose failure
 * callbacks do nothing. Most errors go to CrashReporter and end in null or false.
 */
package app.support;

import android.content.Context;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirPutCallback;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.api.mapper.ResultCallback;
import app.base.ui.ChatMenuItemCallbackB;
import app.broadcast.ui.NextMatchController;
import app.media.CallMediaRecorder;
import app.model.Account;
import app.model.Filter;
import app.model.FilterList;
import app.model.ItemList;
import app.model.MediaList;
import app.model.ProfileDetails;
import app.model.ProfileList;
import app.model.User;
import app.model.UserBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ReservoirCache {

    /**
     * 100 MiB (1024 * 1024 * 100 bytes), passed to Reservoir.init as the cache size limit.
     */
    public Long maxCacheSize = 1024L * 1024L * 100L;
    /**
     * Set only after Reservoir.init returns without throwing.
     */
    public boolean initialized = false;
    /**
     * Cleared by ensureInitialized when initialization fails; once false, every operation here
     * skips the cache.
     */
    public boolean enabled = true;



    public ReservoirCache() {

    }


    /**
     * Prepends the call so the list is newest first, then writes it back asynchronously. Returns
     * the updated list, or null when the cache is disabled or something throws.
     */
    public FilterList addCall(Filter call) {
        try {
            if (ensureInitialized()) {
                FilterList calls = getCalls();
                if (calls==null) {
                    calls = new FilterList();
                }
                if (calls.filters==null) {
                    calls.filters = new ArrayList<Filter>();
                }
                calls.filters.add(0, call);
                // Each add grows the list by one, so dropping the last (oldest) entry keeps 100;
                // e.g. the 101st call evicts the oldest one.
                if (calls.filters.size()>100) {
                    calls.filters.remove(calls.filters.size()-1);
                }
                saveCalls(calls);
                return calls;
            }

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        return null;
    }

    /**
     * Records a contact visit using a fresh User that carries only userId, level and lastLogin. An
     * existing entry with the same id gets level + 1 and a new lastLogin; otherwise the new entry
     * starts at level 1. In both cases a login raises the level to at least 10000. Returns true
     * once the write is queued; the callback runs only for a login, after a successful write.
     */
    public boolean saveContact(User toSave, final boolean login, final ResultCallback callback) {
        if (ensureInitialized()) {
            try {
                User user = new User();
                user.userId = toSave.userId;
                user.level = toSave.level;
                user.lastLogin = toSave.lastLogin;
                String key = getContactsKey();
                ItemList chats = null;
                if (key != null) {
                    if (Reservoir.contains(key)) {
                        chats = Reservoir.get(key, ItemList.class);
                    }
                }

                if (chats == null || chats.items == null) {
                    chats = new ItemList();
                    chats.items = new ArrayList<User>();
                }

                User currentUser = null;
                if (chats != null && chats.items != null) {
                    for (User u : chats.items) {
                        if (u.userId != null
                                && u.userId.equals(user.userId)) {
                            currentUser = u;
                            break;
                        }
                    }
                }

                if (currentUser != null) {
                    // A null level stays null and only lastLogin is refreshed; e.g. level 3 on
                    // login becomes 4 and then 10000, while 12000 becomes 12001.
                    if (currentUser.level != null) {
                        currentUser.level = currentUser.level + 1;
                        if (login && currentUser.level < 10000) currentUser.level = 10000;
                    }
                    currentUser.lastLogin = DateUtils.now();
                } else {
                    user.level = 1;
                    if (login)
                        user.level = 10000;
                    user.lastLogin = DateUtils.now();
                    if (chats.items != null)
                        chats.items.add(user);
                }
                DateUtils.now();

                Reservoir.putAsync(key, chats, new ReservoirPutCallback() {
                    @Override
                    public void onSuccess() {
                        if (login) {
                            // The session activity's recent-contacts list is refreshed before the
                            // caller's callback is notified.
                            SessionManager.getInstance().activity.updateLastContacts(null);
                            if (callback != null) {
                                callback.onSuccesfull();
                            }
                        }
                    }

                    @Override
                    public void onFailure(final Exception exception) {
                    }
                });
                return true;
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
        return  false;
    }


    /**
     * Removes any stored match whose updated value equals details.updated, puts details at the
     * front and caps the list at 100. Evicting the oldest entry also deletes its candidate image
     * file, which is located by that entry's updated value.
     */
    public ProfileList saveMatch(ProfileDetails details) {
        try {
            if (ensureInitialized()) {
                ProfileList matches = getMatches();
                if (matches==null) {
                    matches = new ProfileList();
                }
                if (matches.profiles==null) {
                    matches.profiles = new ArrayList<ProfileDetails>();
                }
                if (matches.profiles.size()>0) {
                    Iterator<ProfileDetails> iter = matches.profiles.iterator();
                    ProfileDetails p;
                    while (iter.hasNext()) {
                        p = iter.next();
                        // equals is called on details.updated, so a null there throws; the
                        // exception is reported and the method returns null.
                        if (details.updated.equals(p.updated)) {
                            iter.remove();
                        }
                    }
                }
                matches.profiles.add(0, details);
                if (matches.profiles.size()>100) {
                    ProfileDetails toDeleteMatch = matches.profiles.get(matches.profiles.size()-1);
                    matches.profiles.remove(matches.profiles.size()-1);
                    CallMediaRecorder.deleteFile(NextMatchController.candidateImageFile(toDeleteMatch.updated));
                }
                saveMatches(matches);
                return matches;
            }

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        return null;
    }

    /**
     * Appends msg to the end of the stored bundle's filters and saves it through saveChat, which
     * also reduces the users it carries. The bundle is looked up by msg.profileId, or by
     * msg.userId when text is true. If there is no stored bundle, or it has no filters array,
     * nothing is written.
     */
    public void appendMessage(final Account msg, boolean group, boolean text) {
        if (ensureInitialized()) {
            try {
                if (msg == null) return;
                Long userId = msg.profileId;
                if (text) userId = msg.userId;
                UserBundle bundle = getChatEntry(userId, group);
                if (bundle != null && bundle.filters != null) {
                    // Arrays have a fixed size, so the entries are copied into an array one
                    // longer; e.g. 3 stored messages become a 4-slot array with msg last.
                    Account[] all = new Account[(bundle.filters.length + 1)];
                    for (int i = 0; i < (bundle.filters.length); i++) {
                        all[i] = bundle.filters[i];
                    }
                    all[all.length - 1] = msg;
                    bundle.filters = all;
                    saveChat(userId, bundle, group);
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    /**
     * Scans the stored contacts linearly for a matching userId; returns false when the list is
     * missing or empty, the cache is disabled or a read throws.
     */
    public boolean hasContact(Long contact) {
        if (ensureInitialized()) {
            try {
                String key = getContactsKey();
                ItemList chats = null;
                if (key != null) {
                    if (Reservoir.contains(key)) {
                        chats = Reservoir.get(key, ItemList.class);
                    }
                }
                if (chats!=null && !CollectionUtils.isEmpty(chats.items)) {
                    for (User chat : chats.items) {
                        if (chat.userId != null
                                && chat.userId.equals(contact)) return true;
                    }
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
        return false;
    }

    /**
     * When contacts is true, age and countryCode are also copied, and city falls back to lastName
     * when city is empty. The "X" email is the marker saveChat checks so that it does not reduce a
     * user twice.
     */
    public final void copyContactFields(User from, User to, boolean contacts) {
        to.userId = from.userId;
        to.accountId = from.accountId;
        to.profileId = from.profileId;
        to.sex = from.sex;
        to.gender = from.gender;
        to.maxAge = from.maxAge;
        to.token = from.token;
        to.bio = from.bio;
        if (contacts) {
            to.age = from.age;
            to.city = (StringUtils.isEmpty(from.city) ? from.lastName : from.city);
            to.countryCode = from.countryCode;
        }
        // marks the copy as already stripped down
        to.email = "X";
    }

    /**
     * Removes every contact with the given id. If entries remain, the list is rewritten
     * asynchronously and, for a login, the callback runs after the write. If none remain, the key
     * is deleted synchronously, and for a login a non-null callback is cast to
     * ChatMenuItemCallbackB; any other callback type throws here, which is reported and returns
     * false. Returns true only when a non-empty list was stored.
     */
    public boolean removeContact(final Long userToRemove, final boolean login, final ResultCallback callback) {
        if (ensureInitialized()) {
            try {
                String key = getContactsKey();
                ItemList chats = null;
                if (key != null) {
                    if (Reservoir.contains(key)) {
                        chats = Reservoir.get(key, ItemList.class);
                    }
                }
                if (chats!=null && !CollectionUtils.isEmpty(chats.items)) {
                    Iterator<User> iter = chats.items.iterator();
                    while (iter.hasNext()) {
                        User next = iter.next();
                        if (next.userId != null && next.userId.equals(userToRemove)) iter.remove();
                    }
                    if (!CollectionUtils.isEmpty(chats.items)) {
                        DateUtils.now();
                        Reservoir.putAsync(key, chats, new ReservoirPutCallback() {
                            @Override
                            public void onSuccess() {
                                if (login) {
                                    SessionManager.getInstance().activity.updateLastContacts(null);
                                    if (callback != null) {
                                        callback.onSuccesfull(null);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(final Exception exception) {
                            }
                        });
                    } else {
                        Reservoir.delete(key);
                        if (login) {
                            SessionManager.getInstance().activity.updateLastContacts(null);
                            if (callback != null) {
                                ChatMenuItemCallbackB callbackB = (ChatMenuItemCallbackB) callback;
                                callbackB.chat.updateContactMenuItem(callbackB.item);
                            }
                        }
                    }

                    return true;
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
        return  false;
    }


    /**
     * Singleton created lazily by getInstance; the field is public and can be reassigned.
     */
    public static ReservoirCache instance;

    /**
     * e.g. id "abc", logCode 3 and account 42 give "wrapper_abc_3_42". Unlike the other key
     * builders, it reads AppState.instance.cache without a null check.
     */
    public final String buildWrapperKey(String id, int logCode) {
        return "wrapper_" + id + "_" + logCode + "_" + AppState.instance.cache.userId;
    }


    /**
     * e.g. "calls_42" for account 42, or plain "calls" when there is no account cache object.
     */
    public final String getCallsKey() {
        if (AppState.instance.cache != null) {
            return "calls_" + AppState.instance.cache.userId;
        }
        return "calls";
    }

    public FilterList getCalls() {
        try {
            if (ensureInitialized()) {
                String key = getCallsKey();
                if (Reservoir.contains(key)) {
                    return Reservoir.get(key, FilterList.class);
                }
            }
        } catch (Exception e) {
            // Read failures are only logged here, not reported as in most other methods.
            CrashReporter.instance.log(e);
        }
        return null;
    }






    /**
     * Returns null when the cache is disabled, when there is no account cache (null key), when
     * nothing is stored, or when the read throws.
     */
    public UserBundle getChatEntry(Long userId, boolean group) {
        if (ensureInitialized()) {
            try {
                String key = getChatKey(userId, group);
                if (key != null) {
                    if (Reservoir.contains(key)) {
                        return Reservoir.get(key, UserBundle.class);
                    }
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
        return null;
    }

    /**
     * e.g. account 42 and peer 7 give "42-7-group" or "42-7-chat"; returns null when there is no
     * account cache object.
     */
    public final String getChatKey(Long userId, boolean group) {
        if (AppState.instance.cache != null) {
            return AppState.instance.cache.userId + "-" + userId + (group ? "-group" :"-chat");
        }
        return null;
    }

    /**
     * Loads the contacts, drops null entries, orders them and trims them to 20. Only when trimming
     * happened is the shorter list written back asynchronously. Returns the list, or null when
     * nothing is stored or the cache is off.
     */
    public ItemList getContacts() {
        ItemList chats = null;
        if (ensureInitialized()) {
            try {
                String key = getContactsKey();
                if (key != null) {
                    if (Reservoir.contains(key)) {
                        chats = Reservoir.get(key, ItemList.class);
                    }
                }
                if (chats != null && chats.items != null) {
                    Iterator<User> iterU = chats.items.iterator();
                    while (iterU.hasNext()) {
                        User i = iterU.next();
                        if (i==null) iterU.remove();
                    }
                    // Two passes: first newest lastLogin first, then by level in descending order.
                    // Collections.sort is stable, so contacts with equal levels stay in
                    // newest-first order, and contacts with a null level sort after those that
                    // have one.
                    Collections.sort(chats.items, new Comparator<User>() {
                        public int compare(User one, User other) {
                            if (other !=null && one !=null
                                    && other.lastLogin!=null && one.lastLogin!=null)
                                return (other.lastLogin.compareTo(one.lastLogin));
                            return 0;
                        }
                    });
                    Collections.sort(chats.items, new Comparator<User>() {
                        public int compare(User one, User other) {
                            if (other!=null && one!=null) {
                                if (other.level!=null && one.level!=null)
                                    return (other.level.compareTo(one.level));
                                if (other.level!=null) return 1;
                                if (one.level!=null) return -1;
                            }
                            return 0;
                        }
                    });
                    // Removes from the end so the lower indices stay valid; e.g. 25 entries lose
                    // indices 24 down to 20, leaving 20.
                    if (chats.items.size() > 20) {
                        for (int k = chats.items.size() - 1; k >=20; k--) {
                            chats.items.remove(k);
                        }
                        Reservoir.putAsync(key, chats, new ReservoirPutCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(final Exception exception) {
                            }
                        });
                    }
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
        return chats;
    }

    /**
     * e.g. "42_contacts", or "contacts" when there is no account cache object; this method never
     * returns null.
     */
    public final String getContactsKey() {
        try {
            if (AppState.instance.cache != null) {
                return AppState.instance.cache.userId + "_contacts";
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
        return "contacts";
    }

    public MediaList getGiphyMedia(String search) {
        try {
            if (ensureInitialized()) {
                // Keyed only by the search text, so it is shared across accounts; a null search
                // gives the key "giphymedia_null".
                String key = "giphymedia" + "_" + search;
                if (Reservoir.contains(key)) {
                    return Reservoir.get(key, MediaList.class);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        return null;
    }

    public ProfileList getMatches() {
        try {
            if (ensureInitialized()) {
                String key = getMatchesKey();
                if (Reservoir.contains(key)) {
                    return Reservoir.get(key, ProfileList.class);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.log(e);
        }
        return null;
    }

    /**
     * e.g. "matches_42", or "matches" without an account cache object.
     */
    public final String getMatchesKey() {
        if (AppState.instance.cache != null) {
            return "matches_" + AppState.instance.cache.userId;
        }
        return "matches";
    }


    /**
     * Runs Reservoir.init at most once while enabled. The Gson date format applies to every cached
     * object, so stored dates are written and read back with this pattern.
     */
    public void initReservoir(Context context) {
        try {
            if (enabled && !initialized) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.S")
                        .create();

                Reservoir.init(context, maxCacheSize, gson);
                initialized = true;
            }
        } catch (Exception e) {
            initialized = false;
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Returns enabled, not initialized. A failed initialization turns the cache off, so later
     * calls do not retry and all callers skip their work. The context used is the current activity
     * from ActivityStack.
     */
    public boolean ensureInitialized() {
        if (!initialized && enabled) {
            initReservoir(ActivityStack.instance.getCurrentActivity());
            if (!initialized) enabled = false;
        }
        return enabled;

    }




    /**
     * Before storing, replaces each message's user with a reduced copy made by copyContactFields
     * and marked with the "X" email; users that already carry the marker are left alone. Premium
     * messages share one copy, as do non-premium messages in a one-to-one chat, each taken from
     * the first such message. Non-premium group messages get their own copy. The bundle's own user
     * is reduced too, and the write is asynchronous.
     */
    public void saveChat(Long userId, UserBundle bundle, boolean group) {
        if (ensureInitialized()) {
            try {
                if (bundle != null && bundle.filters != null && bundle.filters.length > 0) {
                    User user = null, group_ = null;
                    for (Account filter : bundle.filters) {
                        if (filter.user != null && !"X".equals(filter.user.email)) {
                            if (filter.premium) {
                                if (group_ == null) {
                                    group_ = new User();
                                    // The group flag becomes copyContactFields' contacts argument,
                                    // so age, city and country are kept only for group chats.
                                    copyContactFields(filter.user, group_, group);
                                }
                                filter.user = group_;
                            } else if (!group) {
                                if (user == null) {
                                    user = new User();
                                    copyContactFields(filter.user, user, group);
                                }
                                filter.user = user;
                            } else if (group) {
                                User copy = new User();
                                copyContactFields(filter.user, copy, group);
                                filter.user = copy;
                            }
                        }
                    }
                    if (bundle.user != null && !"X".equals(bundle.user.email)) {
                        group_ = new User();
                        copyContactFields(bundle.user, group_, group);
                        bundle.user = group_;
                    }

                }
                Reservoir.putAsync(getChatKey(userId, group), bundle, new ReservoirPutCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(final Exception exception) {
                    }
                });
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }

    }

    /**
     * Uses the fixed key "userConfigData", so it is not separated per account. The async flag
     * chooses between a background write and a blocking Reservoir.put.
     */
    public void saveUserConfig(User userConfig, boolean async) {
        try {
            if (ensureInitialized()) {

                if (async) {
                    Reservoir.putAsync("userConfigData", userConfig, new ReservoirPutCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
                } else {
                    Reservoir.put("userConfigData", userConfig);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /**
     * Lazy creation with no synchronization.
     */
    public static ReservoirCache getInstance() {
        if (instance == null)
            instance = new ReservoirCache();
        return instance;
    }


    public void saveCalls(FilterList calls) {
        if (ensureInitialized()) {
        // Outcome ignored: a failed write is silently dropped and the stored list keeps its
        // previous contents.
        Reservoir.putAsync(getCallsKey(), calls, new ReservoirPutCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(final Exception e) {
            }
        });
        }

    }

    /**
     * Same pattern as saveCalls, writing under the account's matches key.
     */
    public void saveMatches(ProfileList calls) {
        if (ensureInitialized()) {
            Reservoir.putAsync(getMatchesKey(), calls, new ReservoirPutCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(final Exception e) {
                }
            });
        }

    }

}
