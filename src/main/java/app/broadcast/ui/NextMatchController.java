/*
 * Runs a turn-based matching mode on top of a live broadcast. The host keeps a queue of viewers
 * who asked to join on camera and sends them into the joiner slot one at a time; the host and the
 * joiner then trade choice results. All state moves as marker-delimited text commands:
 * sendEnableDisable, sendQueue, sendJoining and sendChoice send them through the broadcaster's API
 * client, and handleMessage receives them and dispatches on the nm_action value. The picked-id
 * set, the countdown timers, the matches list and the matched flag are shared by these paths.
 * showWaitingView builds the waiting slot, and a posted task then places the close icon and the
 * queue panel once layout has run.
 */
package app.broadcast.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.LabelWithCheckBox;
import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.AppState;
import app.api.mapper.CoinDialogs;
import app.api.mapper.CoinRequiredDialog;

import app.api.mapper.ResultCallback;
import app.image.ImageCompressor;
import app.image.LayoutUtils;
import app.media.CallMediaRecorder;
import app.model.ChatItem;
import app.model.ProfileDetails;
import app.model.ProfileList;
import app.model.Session;
import app.model.User;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.PreferenceStore;
import app.support.ReservoirCache;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NextMatchController {
    /**
     * Bound to the looper of the thread that builds the controller; it only runs resetTask.
     */
    private Handler handler;
    /**
     * Posted 7000 ms after each dispatch and cancelled when a candidate arrives, so a candidate
     * that never shows up does not stall the queue.
     */
    private Runnable resetTask;
    private BroadcastScreen broadcaster;
    private LiveVideoBroadcastActivity activity;
    private PreferenceStore settings;
    /**
     * Host-side ids of requesters the host has marked. Only these go into the queue message, and
     * they are the only ones dispatched when addQueue is false.
     */
    private Set<Long> pickedProfileIds = new HashSet<>();
    /**
     * isBroadcaster is fixed from host mode at construction. isPickedByViewer mirrors the
     * NEXTMATCH_NOTIFY_MYCHOICES preference and is true unless the stored value is exactly
     * "false".
     */
    public boolean isBroadcaster, isPickedByViewer;
    /**
     * Coins a viewer needs to join. It is read once here, so a later settings change does not
     * reach an open controller.
     */
    private int coinCost;
    /**
     * Countdown timers keyed by profile id; cancelTimer stops and removes them.
     */
    public Map<Long, CountDownTimer> timers;
    private View queueView;
    public NextMatchDialog tagHelper;
    /**
     * Joiner sessions taken from the member list as candidates enter the slot; findMatch looks
     * them up by endTime.
     */
    private List<Session> matches = new ArrayList<>();
    public TextView titleView;
    /**
     * Static, so it outlives this controller. handleMessage appends the session startTime when a
     * non-matching choice targets the local user.
     */
    public static List<Long> matchedIds = new ArrayList<>();
    /**
     * Set from every received or local choice. While true, dispatching stops and new candidates
     * are pushed back onto the request list.
     */
    public boolean  matched;
    /**
     * Profile ids from the last parsed queue message; queueTimeoutMillis reads only its size.
     */
    private List<Long> queuedIds = new ArrayList<>();
    /**
     * Stops a second join gift until a candidate for this user arrives, which resets it.
     */
    private boolean giftSent;
    /**
     * Shared by both popups; each click handler dismisses whichever dialog was created last.
     */
    private AlertDialog dialog = null;
    /**
     * Set once a candidate has been dispatched and cleared by resetTask or showWaitingView. While
     * set, dispatchNextCandidate will not send another.
     */
    private boolean candidatePending;


    /**
     * Reads the coin cost, builds the tag helper and prepares the reset task. The Handler is
     * created here, so the constructor must run on a thread with a looper.
     */
    public NextMatchController(LiveVideoBroadcastActivity activity, BroadcastScreen broadcaster) {
        coinCost = AppState.instance.settings.parseSetting(AppState.instance.settings.minLimit);
        timers = new HashMap<>();
        this.activity = activity;
        this.broadcaster = broadcaster;
        this.isBroadcaster = broadcaster.isHostMode();
        tagHelper = new NextMatchDialog(this, activity, broadcaster);
        settings = MainActivity.appManager.preferences;
        handler = new Handler();
        resetTask = new Runnable() {
            @Override
            public void run() {
                // Acts only when no joiner holds the slot. If one joined in the meantime,
                // candidatePending stays set until showWaitingView clears it.
                if (isStreamActive()) {
                    candidatePending = false;
                    onCandidateTimeout();
                }
            }
        };
    }

    /**
     * Any parse failure, such as a missing or non-numeric profile id, is reported instead of
     * thrown. A null action or an unknown action is ignored.
     */
    public void handleMessage(Long profileId, String data) {
        try {
            // ignore if it comes for a different session
            if (!profileId.equals(broadcaster.getSession().endTime)) {
                return;
            }

            // Values are read by opening marker. The enabled, matched and onlyjoiner flags count
            // as true only for the exact text "true".
            String action = LayoutUtils.extractBetweenMarkers(data, "<nm_action>");
            if (action == null) {
                return;
            }
            switch (action) {
                case "enabledisable":
                    // passive=false applies the state locally without sending it back out, so a
                    // received toggle is not re-broadcast.
                    setEnabled("true".equals(LayoutUtils.extractBetweenMarkers(data, "<nm_enabled>")), false);
                    break;
                case "queue":
                    parseQueue(data);
                    break;
                case "choice":
                    // Long.parseLong throws if the marker is absent; the outer catch reports it.
                    Long id = Long.parseLong(LayoutUtils.extractBetweenMarkers(data, "<nm_profileid>"));
                    Session targetL = findMatch(id);
                    // Overwritten on every choice, so a false choice clears an earlier match.
                    matched = "true".equals(LayoutUtils.extractBetweenMarkers(data, "<nm_matched>"));
                    if (matched) {
                        // Stops that profile's timer without running its onFinish.
                        cancelTimer(id, false);
                        if (titleView != null) {
                            titleView.setText(StringUtils.getString(R.string.nextmatch_matched_title));
                            if (targetL != null) {
                                // durationMs is zeroed only when a title view exists, because the
                                // assignment sits inside that check.
                                targetL.durationMs = 0L;
                            }
                        }
                    }
                    // True when the choice names the local user's profile id.
                    boolean isForMe = id.equals(AppState.instance.cache.userId);
                    boolean onlyjoiner = "true".equals(LayoutUtils.extractBetweenMarkers(data, "<nm_onlyjoiner>"));
                    // pass the choice on unless it is meant only for the joiner and that is not me
                    if (targetL != null) {
                        String tags = LayoutUtils.extractBetweenMarkers(data, "<nm_tags>");
                        // Tags are split and rejoined, so they display in the helper's joined
                        // format whatever the sender's spacing.
                        List<String> tagsL = tagHelper.splitTags(tags);
                        if (!onlyjoiner || isForMe) {
                            if (!activity.isPaused()) {
                                broadcaster.getCommandHandler().showMessage(targetL, matched, tagHelper.joinTags(tagsL));
                            }
                        }
                        // store profile if me or broadcaster
                        if (isForMe || isBroadcaster) {
                            saveChoice(targetL, matched, tagsL);
                        }
                    }
                    // A rejection aimed at the local user records the current session's startTime
                    // in the static list.
                    if (isForMe && !matched) {
                        matchedIds.add(broadcaster.getSession().startTime);
                    }
                    break;
                case "nextcandidate":
                    // Both actions parse the whole payload as a single candidate.
                    onCandidateReceived(parseCandidate(data));
                    break;
                case "joining":
                    showJoiningStatus(parseCandidate(data));
                    break;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Convenience form with no completion callback.
     */
    public void setEnabled(boolean state, boolean passive) {
        applyEnabled(state, passive, null);
    }

    /**
     * matched is reset and flagB is stored before showWaitingView and sendEnableDisable, because
     * both read flagB. Turning the mode on closes an active conference view and word game first.
     */
    public void applyEnabled(boolean state, boolean passive, ResultCallback rc) {
        matched = false;
        clearQueue();
        broadcaster.getSession().flagB = state;
        if (broadcaster.getSession().flagB) {
            if (broadcaster.getConference().isEnabled()) {
                broadcaster.getConference().removeConferenceView();
            }
            if (broadcaster.getWordGame().gameActive) {
                broadcaster.getWordGame().closeGame(true);
            }
        }
        showWaitingView(rc);
        if (passive) {
            sendEnableDisable();
        }
        // Needed even though showWaitingView also hides the queue, because showWaitingView returns
        // early while a joiner is on stream.
        if (!state) {
            setQueueHidden(true);
        }
        // Only a viewer's heart icon changes: colored double hearts while on, a tinted single
        // heart while off.
        ImageView loveIcon = activity.findViewById(R.id.broadcast_show_love);
        if (!isBroadcaster) {
            if (state) {
                loveIcon.clearColorFilter();
                loveIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_double_hearts_colored));
            } else {
                loveIcon.setColorFilter(activity.getResources().getColor(R.color.bottomBar));
                loveIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_heart));
            }
        }
    }

    /**
     * Host only: drops the joiners and pending camera requests, then refreshes the counter.
     * Viewers keep their local lists.
     */
    private void clearQueue() {
        if (isBroadcaster) {
            // clear joiners
            if (broadcaster.getMemberList() != null) {
                broadcaster.getMemberList().clearJoiners();
            }
            if (broadcaster.camRequests != null) {
                broadcaster.camRequests.clear();
            }
            broadcaster.updateCamRequestCount();
        }
    }

    /**
     * True when no joiner is in the member list, meaning the slot is free. Every dispatch and
     * reset check uses it as that gate.
     */
    private boolean isStreamActive() {
        return !broadcaster.getMemberList().hasJoiners();
    }

    public boolean isNextMatchEnabled() {
        return broadcaster.getSession().flagB;
    }

    /**
     * Linear search by endTime; returns null for an empty list or no match.
     */
    private Session findMatch(Long id) {
        if (!CollectionUtils.isEmpty(matches)) {
            for (Session session : matches) {
                if (id.equals(session.endTime)) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findMatch, but over the member list's current joiners.
     */
    private Session findQueued(Long id) {
        if (!CollectionUtils.isEmpty(broadcaster.getMemberList().joiners)) {
            for (Session joiner : broadcaster.getMemberList().joiners) {
                if (id.equals(joiner.endTime)) {
                    return joiner;
                }
            }
        }
        return null;
    }

    /**
     * Clears candidatePending first, so opening the waiting view lets dispatch run again. It does
     * nothing while a joiner occupies the slot. rc is called only after the post-layout
     * positioning succeeds.
     */
    public void showWaitingView(ResultCallback rc) {
        try {
            candidatePending = false;
            if (!isStreamActive()) {
                return;
            }
            RelativeLayout playerLayout = activity.findViewById(R.id.broadcast_join_player_layout);
            // Old slot content is removed. A pending PositionTask for a removed view sees no
            // parent and skips itself.
            playerLayout.removeAllViews();
            if (broadcaster.getSession().flagB) {
                View v = activity.getLayoutInflater().inflate(R.layout.broadcast_nextmatch_waiting_joiner_view, playerLayout);
                View waitingView = v.findViewById(R.id.nextmatch_waiting_container);
                broadcaster.getMemberList().bringToFront(waitingView, true, false);
                // Size comes from the BroadcastController dp constants and the top margin from the
                // member list's offset, but only when the inflated view has layout params.
                if (waitingView.getLayoutParams() != null) {
                    RelativeLayout.LayoutParams waitingParams = (RelativeLayout.LayoutParams) waitingView.getLayoutParams();
                    waitingParams.topMargin = broadcaster.getMemberList().computeTopOffset();
                    waitingParams.width = LayoutUtils.dpToPx(activity, BroadcastController.joinerWidthDp);
                    waitingParams.height = LayoutUtils.dpToPx(activity, BroadcastController.joinerHeightDp);
                }

                ImageView closeView = null;
                // The host gets a 30 dp red close icon that turns the mode off and broadcasts
                // that. It is not added here; PositionTask adds it once the waiting view's size is
                // known.
                if (isBroadcaster) {
                    closeView = new ImageView(activity);
                    int param = LayoutUtils.dpToPx(activity, 30);
                    RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(param, param);
                    closeView.setLayoutParams(buttonLp);
                    closeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_close_red));
                    closeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyEnabled(false, true, null);
                        }
                    });
                } else {
                    // A viewer instead taps the waiting view itself to open the join popup.
                    TextView text = waitingView.findViewById(R.id.nextmatch_waiting_container_text);
                    text.setText(StringUtils.getString(R.string.nextmatch_click_to_join));
                    waitingView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showViewerPopup();
                        }
                    });
                }
                // Positioning waits for layout, because the measured size and screen location are
                // zero before it.
                waitingView.post(new PostLayoutTask(this, waitingView, playerLayout, closeView, rc));
            } else {
                setQueueHidden(true);
            }
            // Controls are hidden in both branches; only an exception skips this.
            this.broadcaster.setControlsVisible(false);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * A viewer who has already joined gets a snackbar and no popup.
     */
    public void showViewerPopup() {
        if (broadcaster.getMemberList().hasSelfJoined()) {
            activity.showSnackBar(StringUtils.getString(R.string.live_stream_connected));
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.RoundedDialogNoTitle);
        View v = activity.getLayoutInflater().inflate(R.layout.broadcast_nextmatch_viewer_popup, null);
        TextView amountText = v.findViewById(R.id.broadcast_nextmatch_coin_amount);
        // Tapping the balance row opens the coin status dialog.
        amountText.setText(StringUtils.getString(R.string.account_amount_coins, UpdateUserFragment.getInstance().getFormattedCoinAmount()));
        v.findViewById(R.id.broadcast_nextmatch_coin_amount_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoinDialogs.instance.showCoinStatusDialog();
            }
        });

        ((TextView) v.findViewById(R.id.nextmatch_viewer_coin_info)).setText(StringUtils.getString(R.string.nextmatch_viewer_coin_info, coinCost));
        ((AppCompatButton) v.findViewById(R.id.nextmatch_joinnow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int coinAmount = Integer.valueOf(UpdateUserFragment.getInstance().getCoinAmount());
                // The balance must be at least coinCost. With a cost of 50, a balance of exactly
                // 50 passes.
                if (coinAmount >= coinCost) {
                    // dialog holds this popup here, because it is assigned below before any click
                    // can happen.
                    dialog.dismiss();
                    broadcaster.setGiftsEnabled(false);
                    // The join gift, an image path with the cost appended, goes out once per
                    // candidate cycle. Gifts are turned off for the viewer either way.
                    if (!giftSent) {
                        String url = "@/nextmatch_gift.png";
                        url = Util.appendIntStringAndBuild(new StringBuilder(), coinCost, url);
                        // send the gift image with the coin cost
                        broadcaster.apiClient.sendStatusRequest(broadcaster.currentUser.roomId, url);
                        giftSent = true;
                    }
                } else {
                    CoinRequiredDialog.instance.showInsufficientCoinsDialog(R.string.nextmatch_coin_problem);
                }
            }
        });

        alert.setView(v);
        dialog = alert.create();
        dialog.show();
    }


    /**
     * A null user means all timers. trigger runs onFinish by hand, because CountDownTimer.cancel
     * does not call it. In the all-timers branch the map is cleared after the loop, since removing
     * entries while iterating values() would throw.
     */
    public void cancelTimer(Long user, boolean trigger) {
        try {
            if (user != null) {
                CountDownTimer ct = timers.get(user);
                if (ct != null) {
                    ct.cancel();
                    if (trigger) {
                        ct.onFinish();
                    }
                    timers.remove(user);
                }
            } else {
                for (CountDownTimer l : timers.values()) {
                    l.cancel();
                    if (trigger) {
                        l.onFinish();
                    }
                }
                timers.clear();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Host only. Updates the picked set and resends the queue only when that user has a pending
     * camera request, since the queue message lists only requests.
     */
    public void setCandidateSelected(Long candidate, boolean selected) {
        if (!isBroadcaster) {
            return;
        }
        if (selected) {
            pickedProfileIds.add(candidate);
        } else {
            pickedProfileIds.remove(candidate);
        }
        if (broadcaster.camRequests == null || broadcaster.camRequests.size() <= 0) {
            return;
        }
        boolean updateQueue = false;
        for (ChatItem request : broadcaster.camRequests) {
            if (candidate.equals(request.userId)) {
                updateQueue = true;
                break;
            }
        }
        if (updateQueue) {
            sendQueue();
        }
    }

    /**
     * Synchronized with dispatchNextCandidate and updateMatch so that slot and list changes do not
     * interleave.
     */
    public synchronized void onCandidateReceived(ChatItem candidate) {
        boolean isForMe = candidate.userId.equals(AppState.instance.cache.userId);

        // The slot counts as busy when matched or when a joiner is present. The host then moves
        // the candidate back to the front of the request list after removing its older entries, so
        // it is not listed twice.
        if (matched || !isStreamActive() || !CollectionUtils.isEmpty(broadcaster.getMemberList().joiners)) {
            if (isForMe) {
                broadcaster.getMemberList().hideCameraButton();
                // For the local user, the camera button is hidden and displayCount is set.
                broadcaster.displayCount = 406;
            }
            if (isBroadcaster) {
                broadcaster.removeRequestsFrom(broadcaster.camRequests, candidate.userId, false);
                broadcaster.camRequests.add(0, candidate);
            }
        } else {
            // The slot is free: the pending reset is cancelled because the candidate arrived, and
            // the joiner session the member list creates is recorded in matches.
            handler.removeCallbacks(resetTask);
            broadcaster.getMemberList().addJoiner(candidate, null);
            matches.add(findQueued(candidate.userId));
        }

        // The host refreshes the count and resends the queue in both branches.
        if (isBroadcaster) {
            broadcaster.updateCamRequestCount();
            sendQueue();
        }
        if (isForMe) {
            giftSent = false;
        }
    }

    /**
     * Reached from resetTask. It dispatches only picked candidates (addQueue false), and only on
     * the host before a match.
     */
    public void onCandidateTimeout() {
        try {
            if (isBroadcaster && !matched) {
                dispatchNextCandidate(false);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /**
     * Marks the item as picked. If it is not already a joiner, the dispatch uses addQueue true,
     * which takes the first pending request whichever it is. If it is already a joiner, only its
     * camera request is dropped.
     */
    public void onCandidateSelected(ChatItem item) {
        if (!pickedProfileIds.contains(item.userId)) {
            pickedProfileIds.add(item.userId);
        }

        if (findQueued(item.userId) == null) {
            dispatchNextCandidate(true);
        } else {
            broadcaster.camRequests.remove(item);
            if (isBroadcaster) {
                broadcaster.updateCamRequestCount();
            }
        }
    }

    /**
     * queueView is inflated once and reused. Removing it and re-adding it at index 0 keeps a
     * single copy drawn beneath the other items. X is the joiner's left edge plus its width plus 2
     * dp: at density 3, a joiner at 40 px that is 300 px wide puts the queue at 346 px. The panel
     * starts GONE, and parseQueue shows it.
     */
    private void positionQueue(View joinerView, int[] location) {
        RelativeLayout itemsLayout = activity.findViewById(R.id.broadcast_items_layout);
        if (queueView == null) {
            View v = activity.getLayoutInflater().inflate(R.layout.broadcast_nextmatch_queue, null);
            queueView = v.findViewById(R.id.nextmatch_queue_wrapper);
        }
        itemsLayout.removeView(queueView);
        itemsLayout.addView(queueView, 0);

        queueView.setX(location[0] + joinerView.getMeasuredWidth() + LayoutUtils.dpToPx(activity, 2));
        queueView.getLayoutParams().width = joinerView.getMeasuredWidth();
        // The queue stands beside the waiting view, from its top, clear of the close icon under it.
        // Its height reaches down to the top of the controls panel over the broadcast's bottom.
        queueView.setY(location[1]);

        int[] bottomLocation = new int[2];
        activity.findViewById(R.id.broadcast_panel_layout).getLocationOnScreen(bottomLocation);
        // Height runs from the queue's top to the panel's top: a panel at 1800 px and a queue at
        // 200 px give 1600 px.
        queueView.getLayoutParams().height = bottomLocation[1] - (int) queueView.getY();
        queueView.setVisibility(View.GONE);
    }

    /**
     * Host only. A candidate is sent only when there is no match, the slot is free and none is
     * pending. With addQueue the first request is taken; otherwise the first picked one is.
     */
    private synchronized void dispatchNextCandidate(boolean addQueue) {
        if (!isBroadcaster) {
            return;
        }

        if (!matched && isStreamActive() && !candidatePending) {
            ChatItem selected = null;
            if (broadcaster.camRequests != null && broadcaster.camRequests.size() > 0) {
                for (ChatItem item : broadcaster.camRequests) {
                    if (addQueue || pickedProfileIds.contains(item.userId)) {
                        selected = item;
                        break;
                    }
                }
                if (selected != null) {
                    // The candidate is told it is joining, candidatePending blocks further sends,
                    // and the reset task restarts its 7000 ms wait.
                    broadcaster.removeCamRequest(selected, false, false);
                    sendJoining(selected);
                    candidatePending = true;
                    handler.removeCallbacks(resetTask);
                    handler.postDelayed(resetTask, 7000);
                }
                broadcaster.updateCamRequestCount();
                if (selected != null) {
                    broadcaster.camRequests.remove(selected);
                }
            }
        }
        // Runs on every host call, even when nothing was sent, so viewers always get the current
        // queue.
        sendQueue();
    }

    /**
     * Carries the waiting view, its layout, the optional close icon and the callback into the
     * post-layout step.
     */
    private static class PostLayoutTask implements Runnable {
        private final NextMatchController controller;
        private final View view;
        private final RelativeLayout layout;
        private final ImageView overlay;
        private final ResultCallback callback;

        PostLayoutTask(NextMatchController controller, View view, RelativeLayout layout, ImageView overlay, ResultCallback callback) {
            this.controller = controller;
            this.view = view;
            this.layout = layout;
            this.overlay = overlay;
            this.callback = callback;
        }

        @Override
        public void run() {
            // View.post already runs on the UI thread, so runOnUiThread runs PositionTask at once.
            controller.activity.runOnUiThread(new PositionTask(this));
        }
    }

    /**
     * Does the post-layout placement using measured sizes and screen location.
     */
    private static class PositionTask implements Runnable {
        private PostLayoutTask owner;

        PositionTask(PostLayoutTask owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            try {
                // Skips everything if the waiting view was detached before layout finished.
                if (owner.view.getParent() != null) {
                    owner.controller.tagHelper.emitHearts(owner.layout, owner.view, "L,B,T,R");
                    int[] location = new int[2];
                    owner.view.getLocationOnScreen(location);
                    if (owner.overlay != null) {
                        owner.layout.addView(owner.overlay);
                        // Centres the icon under the view. With location (40, 200), a size of
                        // 300×400 and a 90 px icon, x = 40+150−45 = 145 and y = 200+400+45 = 645.
                        owner.overlay.setX((location[0] + owner.view.getMeasuredWidth() / 2) - (owner.overlay.getLayoutParams()).width / 2);
                        owner.overlay.setY(location[1] + owner.view.getMeasuredHeight() + (owner.overlay.getLayoutParams()).height / 2);
                    }
                    // The queue is placed after the icon; the callback runs only after that
                    // succeeds.
                    owner.controller.positionQueue(owner.view, location);
                    if (owner.callback != null) {
                        owner.callback.onSuccesfull();
                    }
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    ;

    /**
     * queuedIds is cleared even for empty data, so the timeout falls back to its longest tier.
     * Each <nm_candidate>…</nm_candidate> pair becomes one row. For
     * "<nm_candidate>A</nm_candidate><nm_candidate>B</nm_candidate>" two rows are added. An
     * exception partway through leaves the rows already added.
     */
    public void parseQueue(String data) {
        try {
            int lastIndex = 0;
            queuedIds.clear();
            if (StringUtils.isEmpty(data)) {
                setQueueHidden(true);
                return;
            }

            // Showing the queue also clears the old rows before the new ones are added.
            setQueueHidden(false);
            boolean found = false;
            while (lastIndex != -1) {
                lastIndex = data.indexOf("<nm_candidate>", lastIndex);
                if (lastIndex != -1) {
                    // With no closing marker, endIndex is -1, and lastIndex++ moves the search
                    // past this opening marker. The substring stops before the closing tag.
                    int endIndex = data.indexOf("</nm_candidate>", lastIndex);
                    if (endIndex > 0) {
                        found = true;
                        ChatItem candidate = parseCandidate(data.substring(lastIndex, endIndex));
                        addQueueItemView(candidate);
                        queuedIds.add(candidate.userId);
                        lastIndex = endIndex;
                    }
                    lastIndex++;
                }
            }

            // A wrapper with no pairs, such as the host's empty queue message, hides the panel.
            if (!found) {
                setQueueHidden(true);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Always clears the rows. It does nothing until positionQueue has created queueView.
     */
    private void setQueueHidden(boolean hidden) {
        if (queueView != null) {
            LinearLayout queue = queueView.findViewById(R.id.nextmatch_queue);
            queue.removeAllViews();
            (hidden ? queueView : queueView).setVisibility(hidden ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * Adds one tappable row with avatar, name and gift icon; it does nothing before the queue view
     * exists. With a 5 dp padding of 10 px, the first row gets 8 px top and bottom margins, later
     * rows 10 px top, and each row 4 px left padding.
     */
    private void addQueueItemView(final ChatItem candidate) {
        if (queueView == null) {
            return;
        }
        LinearLayout layout = queueView.findViewById(R.id.nextmatch_queue);
        int padding = LayoutUtils.dpToPx(activity, 5);
        LinearLayout item = new LinearLayout(activity);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (layout.getChildCount() > 0) {
            containerParams.setMargins(0, padding, 0, 0);
        } else {
            containerParams.setMargins(0, (int) Math.round((double) padding * 0.8), 0, (int) Math.round((double) padding * 0.8));
        }
        item.setPadding((int) Math.round(padding * 0.4), 0, 0, 0);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setLayoutParams(containerParams);
        item.setOrientation(LinearLayout.HORIZONTAL);

        int param = LayoutUtils.dpToPx(activity, 27);
        int iconSize = LayoutUtils.dpToPx(activity, 20);
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(param, param));
        item.addView(imageView);
        // The avatar URL is built from replyId, threadId, userId and avatar, the same slots
        // parseCandidate fills.
        String imageUrl = AppUtils.getServerBaseUrl()
                + "/image?fileId=" + candidate.replyId
                + "&avatarId=" + candidate.threadId
                + "&personId=" + candidate.userId
                + "&sex=" + candidate.avatar
                + "&smallImage=true&circle=true";
        MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageUrl, imageView, "circle");

        TextView nameText = new TextView(activity);
        // The name takes what is left of the queue width. Width 300, icons 40 and avatar 54 leave
        // 300−80−54 = 166 px.
        int width = queueView.getLayoutParams().width - iconSize * 2 - param;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, 0, 0, 0);
        nameText.setText(StringUtils.truncate(candidate.name, 10, false));
        nameText.setTextColor(activity.getResources().getColor(R.color.ghostWhiteColor));
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        nameText.setMaxLines(1);
        nameText.setLayoutParams(params);
        item.addView(nameText);

        // gift request icon
        ImageView largeHeartView = new ImageView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
        lp.setMargins(padding, 0, 0, 0);
        largeHeartView.setLayoutParams(lp);
        String imageLink = AppUtils.getServerBaseUrl() + "/img/nextmatch_gift.png";
        MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageLink, largeHeartView, "loadAsBitmap");
        item.addView(largeHeartView);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                broadcaster.openProfile(candidate);
            }
        });
        layout.addView(item);
    }

    /**
     * Serializes flagB, so it must run after flagB is set, as applyEnabled does.
     */
    public void sendEnableDisable() {
        StringBuffer sb = new StringBuffer();
        sb.append("<nm_action>enabledisable</nm_action>");
        sb.append(Util.builderOf("<nm_enabled>").append(broadcaster.getSession().flagB).append("</nm_enabled>").toString());
        broadcaster.getApiClient().sendCommand(sb.toString());
    }

    /**
     * Viewers receive this as "joining" and show the status line.
     */
    public void sendJoining(ChatItem candidate) {
        try {
            StringBuffer sb = new StringBuffer();
            appendCandidate(sb, candidate, "joining");
            broadcaster.getApiClient().sendCommand(sb.toString());
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * The whole queue is resent each time rather than as a change.
     */
    public void sendQueue() {
        try {
            String msg = buildQueueMessage();
            broadcaster.getApiClient().sendCommand(msg);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * The host's start popup. The checkbox starts from the stored preference, and each toggle
     * writes "true" or "false" back. Play now turns the mode on and broadcasts it.
     */
    public void showNextMatchPopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.RoundedDialogNoTitle);
        View v = activity.getLayoutInflater().inflate(R.layout.broadcast_nextmatch_broadcaster_popup, null);

        LabelWithCheckBox checkBox = v.findViewById(R.id.nextmatch_notify_mychoices);
        SharedPreferences preferences = settings.prefs;
        // A missing preference or missing prefs counts as true.
        isPickedByViewer = !"false".equals(preferences != null ? preferences.getString("NEXTMATCH_NOTIFY_MYCHOICES", null) : null);
        checkBox.bindKeyed("checkbox_notifymychoices", StringUtils.getString(R.string.nextmatch_notify_mychoices), isPickedByViewer);
        checkBox.setResultListener(new LabelWithCheckBox.CheckedResultListener() {
            @Override
            public boolean onResult(String key, boolean flag) {
                isPickedByViewer = flag;
                SharedPreferences prefs = settings.prefs;
                if (prefs != null) {
                    Util.putStringAndApply(prefs, "NEXTMATCH_NOTIFY_MYCHOICES", String.valueOf(flag));
                }
                return false;
            }
        });

        v.findViewById(R.id.nextmatch_playnow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                applyEnabled(true, true, null);
            }
        });

        alert.setView(v);
        dialog = alert.create();
        dialog.show();
    }

    /**
     * onlyImage sends the choice at once without tags; otherwise the tag popup handles it.
     */
    private void notifyChoice(Session session, boolean clear, boolean onlyImage) {
        if (onlyImage) {
            sendChoice(session, clear, null);
        } else {
            tagHelper.showPopup(session, clear);
        }
    }

    /**
     * A local choice on the current joiner, looked up by endTime. rejected is computed before
     * matched is overwritten: declining after a match clears the joiner and drops the match, but
     * sends no choice. A match zeroes durationMs when a title exists and saves a snapshot.
     */
    public synchronized void updateMatch(Session candidate, boolean clear, boolean onlyImage) {
        try {
            Session target = findMatch(candidate.endTime);
            if (target != null) {
                boolean rejected = matched && !clear;
                matched = clear;
                cancelTimer(candidate.endTime, false);
                if (clear) {
                    if (titleView != null) {
                        titleView.setText(StringUtils.getString(R.string.nextmatch_matched_title));
                        candidate.durationMs = 0L;
                    }
                    saveMatchBitmap(candidate.endTime);
                } else {
                    broadcaster.getMemberList().clearJoiners();
                    matches.remove(target);
                }
                if (!rejected) {
                    notifyChoice(candidate, clear, onlyImage);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * The name is "nextmatch_" plus the id, with ".jpg"; id 42 gives nextmatch_42.
     */
    public static File candidateImageFile(Long id) {
        String noMedia = "nextmatch_";
        String extension = ".jpg";
        return CallMediaRecorder.getNextmatchFile(noMedia + id, extension);
    }

    /**
     * Runs on its own thread so the capture and file writes stay off the UI thread. PNG is
     * lossless, so the quality of 90 has no effect. The compressed result is then copied back over
     * the same file. Failures are reported, and the stream is closed in finally.
     */
    private void saveMatchBitmap(final Long id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bmp = activity.captureBitmap(id, true);
                    if (bmp != null) {
                        File f = candidateImageFile(id);
                        if (!f.exists()) {
                            f.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(f);
                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        } finally {
                            fos.close();
                        }
                        app.api.mapper.AppUtils.copyFile(ImageCompressor.instance.compressImage(f), f);
                    }
                } catch (Exception e) {
                    CrashReporter.instance.report(e, true);
                }
            }
        }).start();
    }

    /**
     * Only matches are kept. The host stores the joiner's owner and a viewer stores the host
     * session's owner, each with the joined tags and the current time. The save returns the
     * updated list, which refreshes the matches badge. Nothing is saved when the user is null.
     */
    private void saveChoice(Session session, boolean clear, List<String> tags) {
        // keep only cleared out users
        if (!clear) {
            return;
        }
        try {
            User user = isBroadcaster ? session.owner : broadcaster.getSession().owner;
            ProfileDetails details = new ProfileDetails();
            if (user != null) {
                details.setJob(String.valueOf(user.age));
                details.setSchool(user.job);
                details.setHobby(user.interests);
                details.setGender(user.sex);
                details.setCreated(user.userId);
                details.setBio(user.token);
                details.setUpdated(user.userId);
                details.setAge(user.accountId);
                details.setReligion(tagHelper.joinTags(tags));
                details.setHeight(DateUtils.now().getTime());
                ProfileList list = ReservoirCache.getInstance().saveMatch(details);
                MainActivity activity = SessionManager.getInstance().activity;
                activity.updateMatchesBadge(null, list);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Re-reads the preference each time, so onlyjoiner follows the latest checkbox. When
     * onlyjoiner is true, receivers other than the named joiner do not show the choice. Empty tags
     * are left out.
     */
    public void sendChoice(Session session, boolean clear, List<String> tags) {
        StringBuffer sb = new StringBuffer();
        SharedPreferences preferences = settings.prefs;
        isPickedByViewer = !"false".equals(preferences != null ? preferences.getString("NEXTMATCH_NOTIFY_MYCHOICES", null) : null);
        sb.append("<nm_action>choice</nm_action>");
        sb.append("<nm_profileid>" + session.endTime + "</nm_profileid>");
        sb.append("<nm_onlyjoiner>" + !isPickedByViewer + "</nm_onlyjoiner>");
        sb.append("<nm_matched>" + clear + "</nm_matched>");
        String value = tagHelper.joinTags(tags);
        if (!StringUtils.isEmpty(value)) {
            sb.append("<nm_tags>" + value + "</nm_tags>");
        }
        broadcaster.getApiClient().sendCommand(sb.toString());
    }

    /**
     * Lists only picked requests, in request order. count > 5 stops after the sixth, so eight
     * picked give six entries. With none picked, an empty wrapper is still sent.
     */
    private String buildQueueMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append("<nm_action>queue</nm_action>");
        sb.append("<nm_queueu>");
        int count = 0;
        if (broadcaster.camRequests != null && broadcaster.camRequests.size() > 0) {
            for (ChatItem item : broadcaster.camRequests) {
                if (pickedProfileIds.contains(item.userId)) {
                    sb.append("<nm_candidate>");
                    appendCandidate(sb, item, "nextcandidate");
                    sb.append("</nm_candidate>");
                    count++;
                    // stop after six candidates
                    if (count > 5) {
                        break;
                    }
                }
            }
        }
        sb.append("</nm_queueu>");
        return sb.toString();
    }

    /**
     * Each value is written between its markers as it is. parseCandidate reads the same markers
     * back into the same ChatItem slots, so the two must change together.
     */
    private void appendCandidate(StringBuffer sb, ChatItem candidate, String type) {
        sb.append("<nm_action>" + type + "</nm_action>");
        sb.append("<nm_profileid>" + candidate.userId + "</nm_profileid>");
        sb.append("<nm_age>" + candidate.url + "</nm_age>");
        sb.append("<nm_city>" + candidate.title + "</nm_city>");
        sb.append("<nm_countrycode>" + candidate.subtitle + "</nm_countrycode>");
        sb.append("<nm_gender>" + candidate.avatar + "</nm_gender>");
        sb.append("<nm_name>" + candidate.name + "</nm_name>");
        sb.append("<nm_profilephotoid>" + candidate.replyId + "</nm_profilephotoid>");
        sb.append("<nm_avatarid>" + candidate.threadId + "</nm_avatarid>");
    }

    private ChatItem parseCandidate(String data) {
        ChatItem candidate = new ChatItem();
        // The profile id is required and must parse as a long. The photo and avatar ids are
        // optional and left unset when empty or "null" (a member without a photo or avatar).
        candidate.userId = Long.parseLong(LayoutUtils.extractBetweenMarkers(data, "<nm_profileid>"));
        String text = LayoutUtils.extractBetweenMarkers(data, "<nm_profilephotoid>");
        if (StringUtils.isNumeric(text)) {
            candidate.replyId = Long.parseLong(text);
        }
        text = LayoutUtils.extractBetweenMarkers(data, "<nm_avatarid>");
        if (StringUtils.isNumeric(text)) {
            candidate.threadId = Long.parseLong(text);
        }
        // The text fields are copied as strings; an absent marker gives whatever
        // extractBetweenMarkers returns for it.
        candidate.url = LayoutUtils.extractBetweenMarkers(data, "<nm_age>");
        candidate.title = LayoutUtils.extractBetweenMarkers(data, "<nm_city>");
        candidate.subtitle = LayoutUtils.extractBetweenMarkers(data, "<nm_countrycode>");
        candidate.avatar = LayoutUtils.extractBetweenMarkers(data, "<nm_gender>");
        candidate.name = LayoutUtils.extractBetweenMarkers(data, "<nm_name>");
        return candidate;
    }

    /**
     * Acts only when the waiting view's text is in the player layout. The name is cut to 12
     * characters.
     */
    public void showJoiningStatus(ChatItem candidate) {
        RelativeLayout layout = activity.findViewById(R.id.broadcast_join_player_layout);
        TextView statusText = layout.findViewById(R.id.nextmatch_waiting_container_text);
        if (statusText != null) {
            final TextView uiElement = statusText;
            uiElement.setText(Util.builderOfTwoStrings(StringUtils.truncate(candidate.name, 12, false), " ")
                    .append(StringUtils.getString(R.string.broadcast_joining_stream)).toString());
            // restore the waiting text after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (uiElement != null) {
                            // After 7000 ms the role's waiting text comes back, whatever was shown
                            // in between.
                            uiElement.setText(isBroadcaster ? StringUtils.getString(R.string.nextmatch_askviewers_to_join)
                                    : StringUtils.getString(R.string.nextmatch_click_to_join));
                        }
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
            }, 7000);
        }
    }

    /**
     * Fewer queued ids mean a longer wait: 0–1 gives 90000, 2–3 gives 60000, 4–5 gives 45000, 6–10
     * gives 30000, and 11 or more gives 15000 ms.
     */
    public long queueTimeoutMillis() {
        int size = queuedIds.size();
        return size > 10 ? 15000 : size > 5 ? 30000 : size > 3 ? 45000 : size > 1 ? 60000 : 90000;
    }
}
