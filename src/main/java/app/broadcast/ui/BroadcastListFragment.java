/*
 * Loads a paged grid of live broadcasts and opens one when it is picked. Page loads go through
 * onPageRequested and request 88, whose URL onPreExecute builds from listType; onPostExecute
 * merges the parsed sessions into the adapter and caches them. Joining goes through requestJoin or
 * requestBeforeView and request 103; its response is matched against selectedMember and run
 * through onMemberSelected, which either lets the stream screen start or ends in a toast, a dialog
 * or a room event. selectedMember, fetchedMember and mRetryCount carry state between these calls.
 */
package app.broadcast.ui;

import android.content.Intent;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

import app.api.mapper.ActivityStack;
import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.api.mapper.PagedGridController;
import app.base.ui.BaseActivity;
import app.model.AppSettings;
import app.model.ServerResult;
import app.model.Session;
import app.network.RequestListener;
import app.security.StreamKeys;
import app.support.CrashReporter;
import app.support.DesCipher;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

public class BroadcastListFragment extends PagedGridController implements RequestListener {
    /**
     * Session last picked from the grid or by selectMemberById; the 103 response is matched
     * against it, and it is the session handed to the stream screen.
     */
    public Session selectedMember;
    /**
     * First session from the latest 103 response that passed the retry check; its description
     * feeds the chat state's dashUrl.
     */
    public Session fetchedMember;
    /**
     * Grid filter: 1 and 2 send gender F or M, 3 asks for groups only, and 0 sends no filter but
     * also fills the type 1 and 2 caches.
     */
    public int listType;
    public BroadcastEventHandler roomEventHandler = null;
    public GroupListLoader groupAdapterItemClickHelper = null;
    public GridView gridView2;
    /**
     * Counts 103 responses carrying sessions since the last open; reset to 0 on open or when the
     * limit is hit.
     */
    public int mRetryCount = 0;
    public static List<Long> joinedIds = new ArrayList<>();
    public static Map<Long, Long> userIdMap = new HashMap<>();
    public static boolean isJoining = false;

    public BroadcastListFragment(GridView gridView, int genderFilter) {
        this.listType = genderFilter;
        this.gridView2 = gridView;
        MainActivity mainActivity = SessionManager.getInstance().activity;
        this.adapter = new BroadcastGridAdapter(mainActivity, null);
        this.gridView2.setOnItemClickListener(new StreamItemClickListener(this, mainActivity));
        attachToGrid(this.gridView2);
    }

    @Override // PagedGridController
    public void onPageRequested(int pageIndex) {
        isJoining = false;
        this.pageIndex = pageIndex;
        MainActivity mainActivity = SessionManager.getInstance().activity;
        Objects.requireNonNull(mainActivity);
        MainActivity.appManager.requestHelper.executeTask(this, 88, this.pageIndex > 0);
    }

    /**
     * Returns true only when the caller should open the stream at once. A nickname that differs
     * from the cached sex (locked sessions aside) gives a refusal toast; a session passing the
     * group test below gets a yes/no dialog; locked, already joined, owner or inactive sessions
     * return true; any other sends event 413 for its room and shows a querying snackbar.
     */
    public final boolean onMemberSelected(Session member, MainActivity app, boolean isAlreadyOwner) {
        boolean hasNickname = !StringUtils.isEmpty(member.nickname);
        if (hasNickname && !member.nickname.equals(AppState.instance.cache.sex) && !isPrivateLocked(member)) {
            isJoining = false;
            app.showToast(StringUtils.getString(R.string.broadcast_gender_refused));
        } else {
            this.selectedMember = member;
            if (!isPrivateLocked(member)) {
                // Group test: settings with a startId, vibrateEnabled off, not hidden, and an
                // endId other than the current user. The dialog listeners take over, so false is
                // returned even when a finishing activity keeps the dialog hidden.
                if (member.settings != null && member.settings.startId != null && !member.settings.vibrateEnabled && !AppState.instance.cache.userId.equals(member.settings.endId) && !member.settings.hidden) {
                    isJoining = false;
                    try {
                        BaseActivity currentActivity = ActivityStack.instance.getCurrentActivity();
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.RoundedDialog);
                        builder.setPositiveButton(StringUtils.getString(R.string.general_yes), new GroupJoinDialogListener(this, currentActivity)).setNegativeButton(StringUtils.getString(R.string.general_no), new StreamDismissListener(this));
                        AlertDialog create = builder.setTitle(StringUtils.getString(R.string.general_confirmation)).setMessage(StringUtils.getString(R.string.broadcast_group_streaming_askjoin)).create();
                        if (!currentActivity.isFinishing()) {
                            create.show();
                        }
                        return false;
                    } catch (Throwable th) {
                        CrashReporter.instance.report(th, true);
                        return false;
                    }
                }
            }
            if (isPrivateLocked(member) || joinedIds.contains(member.startTime) || isAlreadyOwner || !member.active) {
                return true;
            }
            // Created once and reused; creating it also registers this list with
            // StreamTabsController.
            if (this.roomEventHandler == null) {
                this.roomEventHandler = new BroadcastEventHandler(app, this);
                StreamTabsController.instance.streamFragment = this;
            }
            isJoining = false;
            BaseActivity baseActivity = SessionManager.getInstance().activity;
            this.roomEventHandler.dispatchEvent(member.roomId, "", 413);
            baseActivity.showSnackBar(R.string.broadcast_private_querying);
        }
        return false;
    }

    /**
     * Every id is turned into a string, so a null startTime is sent as "null"; onPreExecute puts
     * the first three into the URL. Errors while queuing are reported, not thrown.
     */
    public void requestBeforeView(MainActivity app, Long memberId, Long startTime, Long roomId, boolean hasPassword) {
        try {
            MainActivity.appManager.requestHelper.executeTask(this, 103, true, String.valueOf(memberId), String.valueOf(startTime), String.valueOf(roomId), String.valueOf(hasPassword));
        } catch (Throwable th) {
            CrashReporter.instance.report(th, true);
        }
    }

    /**
     * The roomId check keeps a selectedMember left from an earlier room from being used. Example:
     * room 42 missing from the grid while room 7 is selected gives startTime null and streamId 42.
     */
    public final void requestJoin(Long roomId) {
        MainActivity mainActivity = SessionManager.getInstance().activity;
        selectMemberById(roomId);
        Session member = this.selectedMember;
        Long startTime;
        Long streamId;
        if (member != null && roomId.equals(member.roomId)) {
            Session selected = this.selectedMember;
            startTime = selected.startTime;
            streamId = selected.roomId;
        } else {
            startTime = null;
            streamId = roomId;
        }
        requestBeforeView(mainActivity, roomId, startTime, streamId, true);
    }

    /**
     * True only for password "*" with cached gender "L"; such sessions skip the refusal and the
     * group dialog.
     */
    public final boolean isPrivateLocked(Session members) {
        return "*".equals(members.password) && "L".equals(AppState.instance.cache.gender);
    }

    /**
     * Stops at the first match; an empty adapter or no match leaves selectedMember as it was.
     */
    public void selectMemberById(Long memberId) {
        AdAwareBaseAdapter adapter = this.adapter;
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        for (int i = 0; i < this.adapter.getCount(); i++) {
            if (this.adapter.getItem(i) instanceof Session) {
                Session session = (Session) this.adapter.getItem(i);
                if (memberId.equals(session.roomId)) {
                    this.selectedMember = session;
                    return;
                }
            }
        }
    }

    @Override // RequestListener
    public void onPostExecute(MainActivity app, int requestId, ServerResult result) throws JSONException {
        Session[] itemsToAdd;
        MirrorViewController mirrorController;
        if (requestId == 88 && result.success) {
            // Pages after the first drop sessions whose endTime is already shown. Example: shown
            // endTimes 5 and 9, new ones 9 and 12, so only 12 is added.
            boolean hasMore = this.pageIndex > 0;
            Session[] streamInfos = ApiMapper.parseStreamInfos(result.response);
            if (this.adapter.items != null && streamInfos != null && hasMore) {
                ArrayList newItems = new ArrayList();
                for (Session session : streamInfos) {
                    newItems.add(session);
                }
                ArrayList existingIds = new ArrayList();
                for (int i = 0; i < this.adapter.items.length; i++) {
                    existingIds.add(((Session) this.adapter.getItem(i)).endTime);
                }
                if (existingIds.size() > 0) {
                    Iterator it = newItems.iterator();
                    while (it.hasNext()) {
                        if (existingIds.contains(((Session) it.next()).endTime)) {
                            it.remove();
                        }
                    }
                }
                Session[] filtered = new Session[newItems.size()];
                Iterator it2 = newItems.iterator();
                int index = 0;
                while (it2.hasNext()) {
                    filtered[index] = (Session) it2.next();
                    index = index + 1;
                }
                itemsToAdd = filtered;
            } else {
                itemsToAdd = streamInfos;
            }
            this.adapter.addItems(itemsToAdd, hasMore);
            this.adapter.notifyDataSetChanged();
            // The full parsed page is cached, including sessions dropped above.
            cacheData(streamInfos, "broadcastlist", this.listType);
            // Sessions without settings are also split by token: "M" into the type 2 cache, others
            // into type 1, matching the genders sent for those types; sessions with settings go
            // into neither.
            if (this.listType == 0 && streamInfos != null && streamInfos.length > 0) {
                ArrayList maleStreams = new ArrayList();
                ArrayList otherStreams = new ArrayList();
                for (Session session : streamInfos) {
                    if (session.settings == null) {
                        if ("M".equals(session.token)) {
                            maleStreams.add(session);
                        } else {
                            otherStreams.add(session);
                        }
                    }
                }
                if (maleStreams.size() > 0) {
                    Session[] maleArray = new Session[maleStreams.size()];
                    for (int i = 0; i < maleStreams.size(); i++) {
                        maleArray[i] = (Session) maleStreams.get(i);
                    }
                    cacheData(maleArray, "broadcastlist", 2);
                }
                if (otherStreams.size() > 0) {
                    Session[] otherArray = new Session[otherStreams.size()];
                    for (int i = 0; i < otherStreams.size(); i++) {
                        otherArray[i] = (Session) otherStreams.get(i);
                    }
                    cacheData(otherArray, "broadcastlist", 1);
                }
            }
        }
        // Stays true when the response parses to no sessions, so the stream then opens with
        // selectedMember as it is.
        boolean shouldOpen = true;
        if (requestId == 103) {
            // Acts only when the first result parameter, parsed as a long, equals the selected
            // session's endTime; a failed response is otherwise ignored.
            if (result.success && this.selectedMember != null && this.selectedMember.endTime.equals(Long.parseLong(String.valueOf(result.params[0])))) {
                LiveVideoBroadcastActivity liveVideoBroadcastActivity = (LiveVideoBroadcastActivity) ActivityStack.instance.findLatestOf(LiveVideoBroadcastActivity.class);
                // An open stream screen is closed unless keepOpen is set, and its floating mirror
                // is hidden without moving playback back.
                if (liveVideoBroadcastActivity != null) {
                    if (!liveVideoBroadcastActivity.keepOpen) {
                        liveVideoBroadcastActivity.finish();
                    }
                    BroadcastScreen broadcastScreen = liveVideoBroadcastActivity.screen;
                    if (broadcastScreen != null && (mirrorController = broadcastScreen.mirror) != null) {
                        mirrorController.restoreMirror(false);
                    }
                }
                Session[] fetched = ApiMapper.parseStreamInfos(result.response);
                if (fetched != null && fetched.length > 0) {
                    // The counter goes 1, 2, then 3, which resets it and opens nothing, so the
                    // third such response without an open is dropped.
                    int retries = this.mRetryCount + 1;
                    this.mRetryCount = retries;
                    if (retries > 2) {
                        this.mRetryCount = 0;
                        shouldOpen = false;
                    } else {
                        this.fetchedMember = fetched[0];
                        // A fourth parameter other than the string "false" counts as owner,
                        // letting onMemberSelected return true unless its earlier checks stop it.
                        shouldOpen = onMemberSelected(fetched[0], app, !"false".equals(String.valueOf(result.params[3])));
                    }
                }
                if (shouldOpen) {
                    Session fetchedSession = this.fetchedMember;
                    if (fetchedSession != null && !StringUtils.isEmpty(fetchedSession.description)) {
                        AppState.instance.settings.getChatState().dashUrl = this.fetchedMember.description;
                    }
                    this.mRetryCount = 0;
                    Intent intent = new Intent(app, LiveVideoBroadcastActivity.class);
                    intent.putExtra("MEMBER_BROADCAST_TYPE", 2);
                    SessionManager.getInstance().cache.put("BROADCAST", this.selectedMember);
                    StringBuilder sb = new StringBuilder();
                    // Room id as is, or with chat-state audio on, "s" plus the id encrypted with
                    // StreamKeys.key, separators stripped; if encryption throws, the plain id
                    // stays. Example: room 42 without audio gives "42 live=1".
                    String streamName = String.valueOf(this.selectedMember.roomId);
                    try {
                        AppSettings appSettings = AppState.instance.settings;
                        if (appSettings != null && appSettings.getChatState() != null && appSettings.getChatState().hasAudio) {
                            streamName = DesCipher.stripSeparators(DesCipher.encrypt("s" + streamName, StreamKeys.key));
                        }
                    } catch (Exception e2) {
                        CrashReporter.instance.report(e2, false);
                    }
                    intent.putExtra("STREAM_NAME", sb.append(streamName).append(" live=1").toString());
                    app.startActivityForResult(intent, 18);
                }
            }
            if (!result.success) {
                isJoining = false;
            }
        }
    }

    @Override // RequestListener
    public String onPreExecute(MainActivity app, int requestId, Object... params) {
        if (requestId == 103) {
            StringBuilder builder = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_broadcast_beforeview, new Object[0], builder, "?profileId=");
            return builder.append(params[0]).append("&broadcastId=").append(params[1]).append("&streamId=").append(params[2]).toString();
        } else if (requestId == 88) {
            int type = this.listType;
            String filterSuffix = "";
            String gender = "";
            // Example: listType 1 gives "&gender=F"; listType 3 gives an empty gender followed by
            // "&onlyGroups=true".
            if (type == 1) {
                gender = "F";
            } else if (type == 2) {
                gender = "M";
            } else if (type == 3) {
                filterSuffix = "&onlyGroups=true";
            }
            String url = StringUtils.getString(R.string.server_broadcast_load) + "?" + buildQuery() + "&gender=" + gender + filterSuffix;
            if (params.length > 0) {
                url = Util.builderOfTwoStrings(url, "&onlyFavorites=").append(String.valueOf(params[0])).toString();
            }
            // Boolean.valueOf accepts "true" in any letter case; anything else, or no second
            // param, leaves the country off.
            if (params.length <= 1 || !Boolean.valueOf(String.valueOf(params[1])).booleanValue()) {
                return url;
            }
            return Util.builderOfTwoStrings(url, "&countryCode=").append(AppState.instance.cache.countryCode).toString();
        } else {
            return null;
        }
    }
}
