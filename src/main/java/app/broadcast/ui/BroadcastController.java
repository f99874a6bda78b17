/*
 * Arranges the video views of a live broadcast and keeps the list of joiner sessions behind them.
 * Join messages enter through addJoiner into the joiners list. refreshSlots turns that list into
 * PlayerState slots, and relayoutJoiners or layoutSlots size the views and attach an info overlay
 * to each through bindJoinerView. Departures go through switchStream, which prunes the list and
 * rebuilds the slots. Audio mode and echo cancellation follow the joiners through updateAudioMode
 * and applyAudioMode, which remember the replaced mode in savedAudioMode. As request listener, the
 * class also fetches a stream URL and asks for permissions before a broadcast starts.
 */
package app.broadcast.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.broadcast.BroadcasterService;

import it.sephiroth.android.library.tooltip.Tooltip;

import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.ChatItem;
import app.model.ServerResult;
import app.model.Session;
import app.model.StreamConfig;
import app.model.User;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.support.AppUtils;
import app.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lays out the host and joiner video slots of a live broadcast, adds the joiner info overlays
 * and switches the audio mode for echo cancellation.
 */
public class BroadcastController implements RequestListener {

    public LiveVideoBroadcastActivity activity;
    public BroadcastScreen session;
    /**
     * MODE_INVALID marks "nothing saved": applyAudioMode compares savedAudioMode with this value
     * to tell whether it has switched the system mode and still owes a restore.
     */
    public int defaultAudioMode = AudioManager.MODE_INVALID;
    /**
     * Holds the audio mode that was active before applyAudioMode switched to
     * MODE_IN_COMMUNICATION; it is set back to defaultAudioMode once that mode has been restored.
     */
    public int savedAudioMode = AudioManager.MODE_INVALID;
    public AudioManager audioManager;
    /**
     * Set the first time the use-headset toast appears, so a failing echo cancel request shows
     * that toast at most once per controller.
     */
    public boolean headsetWarningShown;

    // list of current users joined for a host broadcast
    public List<Session> joiners = new ArrayList<>();

    // slots showing the player for the host and each joined broadcast call
    public List<PlayerState> slots = null;

    /**
     * Built in the constructor; relayoutJoiners and layoutSlots call its setupViewer for each
     * joiner slot and then clear its originalRect.
     */
    public LiveVideoZoomController viewBinder;

    /**
     * Any exception during setup is passed to CrashReporter instead of being thrown, so a
     * controller can exist with only part of its fields set.
     */
    public BroadcastController(LiveVideoBroadcastActivity activity, BroadcastScreen session) {
        try {
            this.activity = activity;
            this.session = session;
            this.viewBinder = new LiveVideoZoomController(activity, this);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            // scale the slot width to a fraction of the screen width, keeping the aspect ratio
            Point size = LayoutUtils.getScreenSize(activity);
            // The slot is 1/3.2 of the screen width, so a 1080 px wide screen gives
            // Math.round(337.5) = 338 px before the conversion to dp.
            int width = (int)Math.round(size.x / 3.2d);
            int widthDp = LayoutUtils.pxToDp(activity, width);
            // Height is rescaled before width is overwritten, so the ratio still uses the old
            // width. For example, at 120x160 and a new width of 112 dp, the height becomes
            // 160*112/120 = 149 dp with integer division. Because both fields are static, each new
            // controller rescales from the values the previous one left.
            joinerHeightDp = (joinerHeightDp * widthDp) / joinerWidthDp;
            joinerWidthDp = widthDp;

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    // default width and height of a joiner slot in dp (3:4 portrait), and the top offset of the first slot in px
    public static int joinerWidthDp = 120;
    public static int joinerHeightDp = 160;
    //no minimum joiner height, we preserve aspect ratio only
    public static int joinerTopOffset = 96;
    // set to the bottom of the last positioned slot
    public int nextSlotTop = 0;

    public boolean hasJoiners() {
        return (joiners != null && joiners.size() > 0);
    }

    /**
     * Looks up the signed-in user's id among the joiners' roomId values through isJoined.
     */
    public boolean hasSelfJoined() {
        return isJoined(AppState.instance.cache.userId);
    }

    /**
     * switches the audio mode for echo cancellation on or off
     */
    @SuppressLint("WrongConstant")
    public void applyAudioMode(boolean echoOn, boolean force) {
        // With no joiners, control falls through to the restore branch whatever echoOn is, so
        // losing the last joiner undoes an earlier switch.
        if (hasJoiners()) {
            // Only a device that publishes itself, as host or as a joiner, touches audio settings.
            // A plain viewer returns here without restoring anything.
            boolean hasBroadcast = (isHost(AppState.instance.cache.userId) || hasSelfJoined());
            if (!hasBroadcast) {
                return;
            }
            if (echoOn) {
                // A saved mode different from the default means the switch was already made, so a
                // repeated request does nothing.
                if (savedAudioMode != defaultAudioMode)
                    return;

                // On a video chat with the echo check turned on and no wired headset, the switch
                // is skipped unless force is set.
                boolean noHeadset = (activity.echoCheckEnabled
                        && AppState.instance.settings != null
                        && AppState.instance.settings.getChatState().hasVideo
                        && !isHeadsetPlugged());
                if (!force && noHeadset) {
                    return;
                }
                // The system mode changes only after the publisher accepts echo cancellation with
                // a non-negative result. The previous mode is stored first so the restore branch
                // can return to it.
                int result = setEchoCancel(true);
                if (result >= 0) {
                    savedAudioMode = audioManager.getMode();
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                else if (!headsetWarningShown && !isHeadsetPlugged()) {
                    headsetWarningShown = true;
                    activity.showToast(StringUtils.getString(R.string.broadcast_use_headset));
                }
                return;
            }
        }
        // Nothing was switched, so there is nothing to restore.
        if (savedAudioMode == defaultAudioMode)
            return;

        // Restores the saved mode, clears the marker, then turns echo cancellation off.
        // setEchoCancel returns -1 when there is no broadcaster service, and that result is
        // ignored here.
        audioManager.setMode(savedAudioMode);
        savedAudioMode = defaultAudioMode;
        setEchoCancel(false);
    }

    public boolean isHeadsetPlugged() {
        // wired headphones in audio out
        return audioManager.isWiredHeadsetOn();
    }

    // copies the stream related fields into a new user object
    public User copyStreamInfo(User data) {
        // If copying throws, the error is reported and the original object is returned instead of
        // a copy. With a null argument the first field access throws, so null comes back.
        try {
            User user = new User();
            user.userId = data.userId;
            user.token = data.token;
            user.profileId = data.profileId;
            user.countryCode = data.countryCode;
            user.city = data.city;
            user.accountId = data.accountId;
            user.profileId = data.profileId;
            return user;
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
        return data;
    }

    /**
     * Shrinks the view to 1x1 px and hides it. Its margins and size are stored in a Rect under a
     * view tag so restoreLayout can put them back. The Rect serves only as a holder: right keeps
     * the width and bottom keeps the height, not coordinates.
     */
    public final void hideSlot(View button) {
        Rect rect = new Rect();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        rect.left = params.leftMargin;
        rect.top = params.topMargin;
        rect.right = params.width;
        rect.bottom = params.height;
        button.setTag(R.id.broadcast_joiner_menu_showhide, rect);
        params.width = 1;
        params.height = 1;
        button.setLayoutParams(params);
        button.setVisibility(View.GONE);
    }

    /**
     * Undoes hideSlot using the tagged Rect. A view that was never hidden has no such tag and is
     * left unchanged.
     */
    public static void restoreLayout(BroadcastController controller, View button) {
        Object oRect = button.getTag(R.id.broadcast_joiner_menu_showhide);
        if (oRect != null && oRect instanceof Rect) {
            Rect rect = (Rect)oRect;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
            params.width = rect.right;
            params.height = rect.bottom;
            button.setLayoutParams(params);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes every info overlay and hides the views that refreshSlots will reassign. The view
     * that this role shows as its main stream stays as it is: the surface view for hosts and the
     * player view for others. The other main view and both joiner views go through hideSlot.
     */
    public final void resetViews() {
        ((RelativeLayout)activity.findViewById(R.id.broadcast_join_player_layout)).removeAllViews();
        boolean isHost = isHost(AppState.instance.cache.userId);
        View player = activity.findViewById(R.id.broadcast_player_view);
        View hostView = activity.findViewById(R.id.broadcast_surface_view);
        View joinView1 = activity.findViewById(R.id.broadcast_player_join_view1);
        View joinView2 = activity.findViewById(R.id.broadcast_player_join_view2);

        if (isHost) {
            player.setVisibility(View.GONE);
            hideSlot(player);
        }
        else {
            hostView.setVisibility(View.GONE);
            hideSlot(hostView);
        }
        joinView1.setVisibility(View.GONE);
        hideSlot(joinView1);
        joinView2.setVisibility(View.GONE);
        hideSlot(joinView2);
    }

    public void layoutJoinerInfo(PlayerState slot) {
        if (slot.playerView != null) {
            // slot.index holds the video view's resource id, not a list position.
            View view = activity.findViewById(slot.index);
            RelativeLayout.LayoutParams slotParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            RelativeLayout.LayoutParams params;
            // An overlay with no layout params yet gets new ones sized to the slot width.
            // Otherwise its existing params are changed in place.
            if (slot.playerView.getLayoutParams() == null) {
                params = new RelativeLayout.LayoutParams(slotParams.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            else {
                params = (RelativeLayout.LayoutParams) slot.playerView.getLayoutParams();

            }
            int minWidth = LayoutUtils.dpToPx(activity, joinerWidthDp);
            params.leftMargin = slotParams.leftMargin;
            params.topMargin = slotParams.topMargin;
            // A slot narrower than the standard joiner width gets an overlay of the standard
            // width, shifted 25 dp down from the slot top.
            if (slotParams.width < minWidth) {
                // widen to the minimum width and move a little below the slot top
                params.topMargin += LayoutUtils.dpToPx(activity, 25);
                params.width = minWidth;
            }
            else
                params.width = slotParams.width;

            slot.playerView.setLayoutParams(params);

            LinearLayout infoLayout = (LinearLayout)slot.playerView.findViewById(R.id.broadcast_joiner_bottom_layout);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(params.width,LinearLayout.LayoutParams.WRAP_CONTENT);
            int buttonsHeight = LayoutUtils.dpToPx(activity, 49);
            // The info row sits 49 dp above the slot bottom. If 49 dp converts to 98 px, a 480 px
            // slot gives a top margin of 480 - 98 = 382 px. A slot no taller than 49 dp falls back
            // to 16 dp.
            int topMargin = (slotParams.height > buttonsHeight) ? slotParams.height - buttonsHeight : LayoutUtils.dpToPx(activity, 16);
            infoParams.topMargin = topMargin;
            infoLayout.setLayoutParams(infoParams);

        }
    }

    /**
     * rebuilds the slots for the host and up to 2 joiners and lays them out
     * (not used while a conference is running)
     */
    public void refreshSlots() {
        try {
            // The whole rebuild is skipped while conference mode is on.
            if (!session.getConference().conferenceEnabled) {
                // old style video call host-guest mode
                resetViews();
                boolean isHost = isHost(AppState.instance.cache.userId);
                boolean isJoined = isJoined(AppState.instance.cache.userId);

                // The slot list is rebuilt from scratch on each call. Slot 0 is the local role's
                // main view, created with enabled set. At most two joiner slots follow, in joiner
                // order.
                slots = new ArrayList<>();
                // The host keeps the surface view and shows the first two joiners in the two
                // joiner views.
                if (isHost) {
                    slots.add(createSlot(session.currentUser, R.id.broadcast_surface_view, true));
                    if (joiners.size() > 0)
                        slots.add(createSlot(joiners.get(0), R.id.broadcast_player_join_view1, false));
                    if (joiners.size() > 1)
                        slots.add(createSlot(joiners.get(1), R.id.broadcast_player_join_view2, false));
                } else if (isJoined) {
                    slots.add(createSlot(session.currentUser, R.id.broadcast_player_view, true));
                    if (joiners.size() > 0) {
                        if (AppState.instance.cache.userId.equals(joiners.get(0).endTime))
                            slots.add(createSlot(joiners.get(0), R.id.broadcast_surface_view, false));
                        else
                            slots.add(createSlot(joiners.get(0), R.id.broadcast_player_join_view1, false));
                    }
                    if (joiners.size() > 1) {
                        if (AppState.instance.cache.userId.equals(joiners.get(1).endTime))
                            slots.add(createSlot(joiners.get(1), R.id.broadcast_surface_view, false));
                        else
                            slots.add(createSlot(joiners.get(1), R.id.broadcast_player_join_view1, false));
                    }
                } else {
                    slots.add(createSlot(session.currentUser, R.id.broadcast_player_view, true));
                    if (joiners.size() > 0)
                        slots.add(createSlot(joiners.get(0), R.id.broadcast_player_join_view1, false));
                    if (joiners.size() > 1)
                        slots.add(createSlot(joiners.get(1), R.id.broadcast_player_join_view2, false));
                }
                // Lays out the slots just built with fixed joiner positions.
                relayoutJoiners(true);
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    // lays out the slots side by side (split screen) between the top counts bar and the bottom bar
    public void layoutSlots() {
        ((RelativeLayout)activity.findViewById(R.id.broadcast_join_player_layout)).removeAllViews();
        for (int k=0; k < slots.size(); k++) {
            PlayerState slot = slots.get(k);
            View view = activity.findViewById(slot.index);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            int[] location = new int[2];
            View liveVideoLayout = activity.findViewById(R.id.live_video_view);
            View bottomLayout = activity.findViewById(R.id.broadcast_bottom_layout);
            View topLayout = activity.findViewById(R.id.broadcast_topcounts_layout);

            // Positions are measured relative to the top of live_video_view. The top bar's screen
            // y minus the video's y, plus the bar's height and 5 dp, gives the slot top.
            liveVideoLayout.getLocationOnScreen(location);
            int topOfVideo = location[1];
            topLayout.getLocationOnScreen(location);
            int topTop = location[1] - topOfVideo;
            int topHeight = topLayout.getMeasuredHeight();
            int slotTop = topTop+topHeight + LayoutUtils.dpToPx(activity, 5);

            bottomLayout.getLocationOnScreen(location);
            int slotBottom = location[1];
            // The bottom bar's y is in screen coordinates, so the video's y is subtracted along
            // with slotTop and a 12 dp gap. For example, with the video at 100, slotTop 150 and
            // the bottom bar at 1700, and 12 dp as 24 px, the height is 1700 - 150 - 100 - 24 =
            // 1426 px.
            int slotHeight = slotBottom - slotTop - topOfVideo - LayoutUtils.dpToPx(activity, 12);

            int separatorWidth = LayoutUtils.dpToPx(activity, 2);

            // The video width is split into two halves with a 2 dp separator between them. For
            // example, a width of 1080 with a 4 px separator gives 538 px per half, and the second
            // slot starts at 542.
            int slotWidth = (liveVideoLayout.getMeasuredWidth() - separatorWidth)/2;
            int slotLeft = 0 + ((k==1) ? slotWidth + separatorWidth : 0);
            int slotRight = 0;
            int slotBottomM = 0;

            params.leftMargin = slotLeft;
            params.rightMargin = slotRight;
            params.topMargin = slotTop;
            params.bottomMargin = slotBottomM;
            params.height = slotHeight;
            params.width = slotWidth;
            view.setLayoutParams(params);

            // Every slot is marked not enabled and muted before binding. As a result,
            // bindJoinerView builds an overlay for each slot and labels the split-screen item with
            // the standard-screen title. relayoutJoiners sets muted back to false.
            slot.enabled = false;
            slot.muted = true;
            bindJoinerView(slot);
            viewBinder.setupViewer(slot);
            updateSlotVisibility(slot);
        }
        // Resets the binder's stored originalRect after the views have moved.
        viewBinder.originalRect = null;
    }

    public void clearJoiners() {
        // host terminates all broadcasts
        if (joiners!= null && joiners.size() > 0) {
            for (Session data : joiners) {
                // Each joiner gets the end-stream event and loses its overlay. The list is cleared
                // after the loop, not inside it, because changing it during the for-each would
                // fail with ConcurrentModificationException.
                removeJoiner(data.endTime, true);
            }
            joiners.clear();
        }
    }

    /**
     * auxiliary view to show menu and info/next-match controls for a broadcast call player
     */
    public final void bindJoinerView(PlayerState slot) {
        RelativeLayout layout = this.activity.findViewById(R.id.broadcast_join_player_layout);
        final Session data = slot.data;
        // The shown name comes from the owner's token field, passed through StringUtils.truncate
        // with a limit of 12.
        String username = data.owner.token;
        boolean isHost = isHost(AppState.instance.cache.userId);
        // endTime is compared here; addJoiner sets it to the same value as roomId.
        boolean isMe = AppState.instance.cache.userId.equals(data.endTime);
        // isOther hides the end-stream button. The host sees the button on every joiner slot. A
        // viewer sees it only on its own slot. Nobody sees it on the slot of the broadcast's
        // current user.
        boolean isOther = (!isHost && !isMe) || data.endTime.equals(session.currentUser.endTime);

        LinearLayout controlLayout = (LinearLayout) activity.getViewFromLayout(R.layout.broadcast_joiner_info, null);
        controlLayout.setVisibility(View.VISIBLE);

        controlLayout.findViewById(R.id.broadcast_joiner_name).setVisibility(View.VISIBLE);
        TextView nameView = controlLayout.findViewById(R.id.broadcast_joiner_name);
        nameView.setText(StringUtils.truncate(username, 12, true));
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.screen.openUserProfile(data.owner);
            }
        });

        final TextView maximize = controlLayout.findViewById(R.id.broadcast_joiner_menu);
        PopupMenu popup = new PopupMenu(activity, maximize);
        popup.inflate(R.menu.broadcast_joiner_menu);
        // The split-screen item shows only when exactly two slots exist. It is hidden again below
        // for started sessions.
        if (slots.size() == 2)
            popup.getMenu().findItem(R.id.broadcast_joiner_menu_split_screen).setVisible(true);
        else
            popup.getMenu().findItem(R.id.broadcast_joiner_menu_split_screen).setVisible(false);

        // For a session with the started flag set, all five layout items are hidden.
        if (slot.data.started) {
            popup.getMenu().findItem(R.id.broadcast_joiner_menu_showhide).setVisible(false);
            popup.getMenu().findItem(R.id.broadcast_joiner_menu_enlarge).setVisible(false);
            popup.getMenu().findItem(R.id.broadcast_joiner_menu_shrink).setVisible(false);
            popup.getMenu().findItem(R.id.broadcast_joiner_menu_fullscreen).setVisible(false);
            popup.getMenu().findItem(R.id.broadcast_joiner_menu_split_screen).setVisible(false);
        }
        else {
            // The label switches with the mode: a muted slot, as marked by layoutSlots, offers the
            // standard screen, and an unmuted one offers split screen.
            if (slot.muted){
                popup.getMenu().findItem(R.id.broadcast_joiner_menu_split_screen)
                        .setTitle(StringUtils.getString(R.string.broadcast_joiner_menu_standard_screen));
            } else {
                popup.getMenu().findItem(R.id.broadcast_joiner_menu_split_screen)
                        .setTitle(StringUtils.getString(R.string.broadcast_joiner_menu_split_screen));
            }
        }

        popup.setOnMenuItemClickListener(new JoinerMenuListener(this, slot));

        maximize.setOnClickListener(new MenuOpenListener(this, popup));
        final TextView stop = controlLayout.findViewById(R.id.broadcast_joiner_end_stream);
        if (isOther) {
            stop.setVisibility(View.GONE);
        }
        else {
            stop.setVisibility(View.VISIBLE);

            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeJoiner(data.endTime, true);
                }
            });
        }
        // removeJoinerViews parses this tag, "P" plus the room id, back with substring(1) to find
        // and remove this overlay, so both places must keep that format.
        String tag = Util.builderOf("P").append(data.endTime).toString();
        controlLayout.setTag(tag);

        if (session.viewerTracker.isNextMatchEnabled()) {
            TextView counttime = controlLayout.findViewById(R.id.broadcast_joiner_countdown);
            TextView like = controlLayout.findViewById(R.id.broadcast_joiner_nextmatch_like);
            TextView dislike = controlLayout.findViewById(R.id.broadcast_joiner_nextmatch_dislike);
            LinearLayout nextlayout = controlLayout.findViewById(R.id.broadcast_joiner_nextmatch_layout);

            // isAltHost is true for the broadcast current user's slot. The countdown and the
            // voting row are built only for other slots.
            boolean isAltHost = isHost(data.endTime);
            if (!isAltHost) {
                counttime.setVisibility(View.VISIBLE);

                // attach the countdown view to the next-match controller
                NextMatchController nextController = session.viewerTracker;
                // The next-match controller has a single title view, and each bound slot takes it
                // over. The old view's text is kept so a paused countdown carries over to the new
                // view.
                String text = null;
                boolean paused = slot.paused;
                if (nextController.titleView != null)
                    text = String.valueOf(nextController.titleView.getText());
                nextController.titleView = counttime;
                // A paused slot, one bound before, keeps showing the old countdown text and starts
                // no new timer.
                if (paused && text != null)
                    counttime.setText(text);
                // If a match was already made, or a slot bound for the first time has zero
                // duration, the matched title is shown and the duration is set to zero.
                if (nextController.matched || (!paused && data.durationMs == 0)) {
                    nextController.titleView.setText(StringUtils.getString(R.string.nextmatch_matched_title));
                    data.durationMs = 0;
                }
                else {
                    // Otherwise, on a first bind, all running timers are cancelled through
                    // cancelTimer(null, true). A one-second-step countdown over durationMs then
                    // starts and is filed under the slot's endTime in the controller's timers map.
                    nextController.matched = false;
                    // countdown timer
                    if (!paused) {
                        nextController.cancelTimer(null, true);
                        CountDownTimer timer = new CallCountdownTimer(nextController, data.durationMs, 1000, data);
                        timer.start();
                        nextController.timers.put(data.endTime, timer);
                    }
                }
                // Marking the slot paused makes each later bind of it, for example from a
                // relayout, reuse the running countdown instead of restarting it.
                slot.paused = true;
            }

            // The like and dislike buttons are shown only to the host, and only on slots other
            // than the current user's.
            if (isHost && !isAltHost) {
                nextlayout.setVisibility(View.VISIBLE);

                // like
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        session.viewerTracker.updateMatch(data, true, false);
                    }
                });
                // dislike
                dislike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        session.viewerTracker.updateMatch(data, false, false);
                    }
                });
                // On a muted slot, the voting row is pulled up 73 dp through a negative top
                // margin.
                if (slot.muted) {
                    int topMin = LayoutUtils.dpToPx(activity, -73);
                    LinearLayout.LayoutParams params43 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params43.topMargin = topMin;
                    nextlayout.setLayoutParams(params43);
                }
            }
        }

        // The overlay has to be added and stored in playerView before layoutJoinerInfo runs,
        // because layoutJoinerInfo reads playerView to size and place it.
        layout.addView(controlLayout);
        slot.playerView = controlLayout;
        layoutJoinerInfo(slot);
    }

    // positions the joiner video boxes in the top right hand corner of the broadcast player view
    public void relayoutJoiners(boolean useFixedPosition) {
        try {
            if (slots != null) {
                // The offset is recomputed from the top-right bar's current screen position, so
                // the bar must already be laid out. positionSlot then reads the updated static
                // field.
                joinerTopOffset = computeTopOffset();
                // clear all information buttons for the guest views
                removeJoinerViews(null);

                // host slots fill the whole video view
                for (PlayerState slot : slots) {
                    // Enabled slots, the main view per refreshSlots, are stretched over the whole
                    // video view and lose their touch listener. No overlay or setupViewer call is
                    // made for them.
                    if (slot.enabled) {
                        View view = activity.findViewById(slot.index);
                        fillParent(view, true);
                        view.setOnTouchListener(null);
                    }
                }

                // k counts only non-enabled slots, so the first joiner gets position 0 whatever
                // its place in the list.
                int k = 0;
                for (PlayerState slot : slots) {
                    // muted is cleared on every slot, undoing the split-screen marking made by
                    // layoutSlots.
                    slot.muted = false;
                    if (!slot.enabled) {
                        View view = activity.findViewById(slot.index);
                        positionSlot(slot.data, view, k, useFixedPosition);

                        // A started session that is not the host is hidden right after it is
                        // placed. positionSlot has already set nextSlotTop 100 dp below its top,
                        // so the next slot starts closer.
                        if (!isHost(slot.data.endTime) && slot.data.started) {
                            hideSlot(view);
                        }
                        bindJoinerView(slot);
                        viewBinder.setupViewer(slot);
                        k++;
                    }
                    // The main view's visibility is checked again for every slot, enabled or not.
                    updateSlotVisibility(slot);
                }
            }
            // Runs even when slots is null, so the binder's rect is always reset.
            viewBinder.originalRect = null;
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    public final void positionSlot(Session data, View view, int k, boolean useFixedPosition) {
        // Every slot uses the static joiner size. Slot 0 starts at joinerTopOffset, and so does
        // every slot when positions are not fixed.
        int slotWidth = LayoutUtils.dpToPx(activity, joinerWidthDp);
        int slotHeight = LayoutUtils.dpToPx(activity, joinerHeightDp);
        int slotTop = joinerTopOffset;

        // In fixed mode, later slots stack downward. The spot 16 dp below the last slot's recorded
        // bottom (nextSlotTop) is used when it lies between the top offset and the full-stride
        // position; otherwise the full stride is used. For example, with offset 200, height 320,
        // 16 dp as 32 px and k=1, the stride top is 552. If the last slot was a started one ending
        // at 400, the slot goes to 432.
        if (useFixedPosition && k > 0) {
            int slotTop2 = joinerTopOffset + k * (slotHeight + LayoutUtils.dpToPx(activity, 16));
            int nextSlot2 = nextSlotTop+LayoutUtils.dpToPx(activity, 16);
            if (nextSlot2 >= joinerTopOffset && nextSlot2 <= slotTop2)
                slotTop = nextSlot2;
            else
                slotTop = slotTop2;
        }

        int slotRight = LayoutUtils.dpToPx(activity, 5);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.height = slotHeight;
        params.width = slotWidth;
        int slotLeft;
        Point size = LayoutUtils.getScreenSize(activity);
        // Fixed mode keeps every slot at the right edge with a 5 dp gap. Otherwise the slots run
        // leftward in a row, each one shifted by a slot width plus 16 dp per k.
        if (useFixedPosition)
            slotLeft = size.x - slotWidth - slotRight;
        else
            slotLeft = size.x - slotWidth - slotRight - k * (slotWidth + LayoutUtils.dpToPx(activity, 16));
        params.setMargins(slotLeft, slotTop, 0, 0);
        // Records where the next stacked slot may begin. A started session reserves 100 dp instead
        // of the full slot height.
        nextSlotTop = slotTop + ((data != null && data.started) ? LayoutUtils.dpToPx(activity, 100) : slotHeight);
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
        // Raises the slot above the video view's other children. If the slot is a GLSurfaceView,
        // media-overlay z order is turned on.
        bringToFront(view, true, false);
    }

    /**
     * switches away from the stream of the given user and rebuilds the slots;
     * the host closing the own broadcast finishes the activity
     */
    public void switchStream(boolean switchToBroadcaster, Long userId, String endTimeString) {
        // The host closing its own stream is recognised only when the id is the host's and
        // switchToBroadcaster is false. In that case closedUserId keeps the id as a fallback.
        boolean isHost = isHost(userId);
        // host closed own broadcast
        boolean hostClosed = isHost && !switchToBroadcaster;
        Long closedUserId = hostClosed ? userId : null;

        // An id that is not a joiner is replaced by closedUserId, which is null unless the host
        // closed. A non-empty endTimeString then overrides both, and Long.parseLong throws on a
        // non-numeric string.
        boolean isFromJoiner = isJoined(userId);
        if (!isFromJoiner)
            userId = closedUserId;
        // True when the signed-in user is itself among the joiners.
        boolean isBroadcastHost = isJoined(AppState.instance.cache.userId);
        if (!StringUtils.isEmpty(endTimeString))
            userId = Long.parseLong(endTimeString);

        // Nothing is left to switch, for example a non-host id that is not a joiner with no
        // endTimeString.
        if (userId == null)
            return;

        if (hostClosed) {
            // host closed own broadcast so finish activity
            activity.finish();
            return;
        }

        // The signed-in joiner is the one being removed, so its camera publishing stops and its
        // camera button is hidden.
        boolean selfLeaving = isBroadcastHost && userId.equals(AppState.instance.cache.userId);
        if (selfLeaving) {
            hideCameraButton();
        }

        // The user's player is removed only when switching to the broadcaster or when the id came
        // from a joiner.
        if (switchToBroadcaster || isFromJoiner)
            activity.removePlayer(userId);

        // The overlay and the list entry are removed first so refreshSlots rebuilds without the
        // departed user.
        removeJoinerViews(userId);
        removeJoinerById(userId);

        refreshSlots(); // reset view to host and guest views

        if (session.viewerTracker.isNextMatchEnabled()) {
            // reset the next-match state and timers
            NextMatchController nextController = session.viewerTracker;
            nextController.matched = false;
            // Clears the match flag, cancels the user's timer and resets the waiting view. A
            // broadcaster-side controller then runs onCandidateTimeout.
            nextController.cancelTimer(userId, false);
            nextController.showWaitingView(null);

            if (nextController.isBroadcaster)
                nextController.onCandidateTimeout();
        }
        if (session.getConference().conferenceEnabled) {
            ConferenceViewController conference = session.getConference();
            // While the conference controller is locked, other blocks synchronized on the same
            // controller cannot run between the player removal and the participant refresh.
            synchronized (conference) {
                conference.activity.removePlayer(userId);
                conference.refreshParticipants();
                if (AppState.instance.cache.userId.equals(userId)) {
                    conference.resetMicrophoneIcon();
                }
            }
        }

        // Audio is restored for a host, which updateAudioMode skips while joiners remain, or for
        // the joiner who left.
        if (session.isHostMode() || selfLeaving) {
            updateAudioMode(false);
        }
    }

    /**
     * set up initial UI so that it looks correct.
     */
    public final void showBroadcastLayout() {
        View groups = activity.findViewById(R.id.stream_broadcast_layout);
        groups.setVisibility(View.GONE);

        activity.findViewById(R.id.broadcast_top_info_layout).setVisibility(View.GONE);
        View profile = activity.findViewById(R.id.broadcast_profile_layout);
        profile.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.broadcast_bottom_layout).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.broadcast_topcounts_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Matches on roomId. If the list is not empty, a null userId throws NullPointerException.
     */
    public boolean isJoined(Long userId) {
        if (joiners != null) {
            for (Session data : joiners) {
                if (userId.equals(data.roomId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares against the current user's roomId; returns false before currentUser is set.
     */
    public boolean isHost(Long userId) {
        // When currentUser is set, its roomId must not be null.
        return session.currentUser != null && (session.currentUser.roomId.equals(userId));
    }

    // adds the caller of the message as a joiner of the current stream
    public void addJoiner(ChatItem message, User data) {
        activity.screen.refreshExpandedLayout(false);
        boolean isHost = isHost(AppState.instance.cache.userId);
        // If the caller is already a joiner and the surface view is visible, the old stream is
        // first switched away through switchStream. That also removes the caller's entry before
        // the new one is added.
        if (isJoined(message.userId)) {
            View view = activity.findViewById(R.id.broadcast_surface_view);
            if (view.getVisibility() == View.VISIBLE)
                switchStream(true, message.userId, null);
        }

        // This local Session hides the field of the same name, so the broadcast screen is reached
        // as this.session below. roomId and endTime both hold the caller's user id.
        Session session = new Session();
        session.roomId = session.endTime = message.userId;
        session.started = message.pinned;
        session.durationMs = message.durationMs;
        session.description = message.extra;

        // Without a supplied User, one is built from the message fields. A non-empty message.url
        // must be numeric, or Long.parseLong throws.
        if (data == null) {
            data = new User();
            data.userId = message.userId;
            data.token = message.name;
            if (!StringUtils.isEmpty(message.url))
                data.profileId = Long.parseLong(message.url);
            data.countryCode = message.subtitle;
            data.city = message.title;
            data.accountId = message.replyId;
            data.profileId = message.threadId;
        }

        session.owner = data;
        // Removing by id first keeps one entry per user, and the new entry goes at the end.
        removeJoinerById(session.endTime);
        joiners.add(session);

        if (!this.session.getConference().conferenceEnabled) {
            // Outside conference mode at most two joiners are kept. The oldest is removed, and it
            // gets the end-stream event only when the local user hosts. For example, joiners A, B
            // plus newcomer C leaves B, C.
            if (joiners.size() > 2) {
                removeJoiner(joiners.get(0).endTime, isHost);
                joiners.remove(0);
            }

            // A newest entry still without a view (status -1) gets a free joiner view id and its
            // playback starts, unless it is the local user's own entry.
            if (joiners.size() == 1) {
                if (joiners.get(0).status == -1 && !AppState.instance.cache.userId.equals(joiners.get(0).endTime)) {
                    session.status = findFreeJoinerView(0);
                    activity.startBroadcast(session.status, String.valueOf(message.userId), message.pinned, message.userId, message.extra, null);
                }
            }
            if (joiners.size() == 2) {
                if (joiners.get(1).status == -1 && !AppState.instance.cache.userId.equals(joiners.get(1).endTime)) {
                    // For example, with the first joiner on join view 1, findFreeJoinerView(1)
                    // finds join view 2 free and returns it.
                    session.status = findFreeJoinerView(1);
                    activity.startBroadcast(session.status, String.valueOf(message.userId), message.pinned, message.userId, message.extra, null);
                }
            }

            refreshSlots(); // reset view to host and guest views
        }
        else { // conference call list
            ConferenceViewController conference = this.session.getConference();
            List<Session> participants = joiners;
            if (participants != null && participants.size() > 0) {
                // Conference mode keeps up to six participants. The oldest is removed through the
                // conference controller's member list.
                if (participants.size() > 6) {
                    conference.broadcastController.memberList.removeJoiner(participants.get(0).endTime, conference.isHost);
                    participants.remove(0);
                }
                // The newest participant is marked started. Another user's stream then starts with
                // its id narrowed to int as the first argument. For the local user, the microphone
                // indicator is shown with a four-second tooltip and the user is unmuted.
                Session participant = (Session) Util.getFromEnd(participants, 1);
                participant.started = true;
                if (!AppState.instance.cache.userId.equals(participant.endTime)) {
                    conference.activity.startBroadcast(participant.endTime.intValue(), String.valueOf(participant.endTime),
                            participant.started, participant.endTime, participant.description,
                            new ParticipantPlayerListener(conference, participant));
                } else {
                    try {
                        ImageView view = (ImageView) conference.activity.findViewById(R.id.broadcast_microphone_icon);
                        conference.positionMicrophonePulsator(view);
                        view.setBackgroundDrawable(conference.activity.getResources()
                                .getDrawable(R.drawable.rounded_corners_nextmatch_redbg));
                        AppUtils.showTooltip(view, StringUtils.getString(R.string.broadcast_conference_speak_info),
                                Tooltip.Gravity.TOP, 4000);
                        conference.muteSelf(false);
                    } catch (Exception ex) {
                        CrashReporter.instance.report(ex, true);
                    }
                }
            }
            conference.refreshParticipants();
        }
        // Echo cancellation is switched on for a host, or for the user who has just joined.
        if (this.session.isHostMode() || AppState.instance.cache.userId.equals(message.userId))
            updateAudioMode(true);
    }

    /**
     * removes every joiner with the given user id from the list
     */
    public final void removeJoinerById(Long userIdString){
        // An Iterator allows removal during the walk. Matching is on roomId, and a null argument
        // throws when the list is not empty.
        Iterator<Session> iter = joiners.iterator();
        while (iter.hasNext()) {
            if (userIdString.equals(iter.next().roomId)) {
                iter.remove();
            }
        }
    }

    /**
     * returns the 1st free joiner view id, or the view id at the given index if none is free
     */
    public final int findFreeJoinerView(int k) {
        // Joiner view ids are stored in Session.status, and a view is free when no joiner's status
        // holds its id. With an empty list, ids[k] is returned directly, so k must be 0 or 1.
        int[] ids = {R.id.broadcast_player_join_view1, R.id.broadcast_player_join_view2};
        if (joiners != null && joiners.size() > 0) {
            for (int i = 0; i < 2; i++) {
                boolean isSpare = true;
                for (Session ch : joiners) {
                    if (ids[i] == ch.status) {
                        isSpare = false;
                    }
                }
                if (isSpare)
                    return ids[i];
            }
        }

        return ids[k];
    }

    // optionally sends the end-stream event for this joiner, then removes its info overlay
    public void removeJoiner(Long roomId, boolean notifyHost) {
        try {
            if (notifyHost) {
                // Dispatches event code 410 from the current user's room for the given id. If the
                // dispatch throws, the overlay removal is skipped and the error is reported.
                this.session.apiClient.dispatchEvent(this.session.apiClient.screen.currentUser.roomId, String.valueOf(roomId), 410);
            }
            removeJoinerViews(roomId);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Removes overlays tagged "P" plus an id, as set in bindJoinerView; a null id removes them
     * all. Matches are collected first and removed after the scan, because removing inside the
     * indexed loop would shift later children and skip some.
     */
    public final void removeJoinerViews(Long roomId) {
        RelativeLayout layout = activity.findViewById(R.id.broadcast_join_player_layout);
        ArrayList<View> removeKids = new ArrayList<>();
        for (int k = 0; k < layout.getChildCount(); k++) {
            View vChild = layout.getChildAt(k);
            if (vChild.getTag() != null && vChild.getTag().toString().startsWith("P")) {
                // A "P" tag whose remainder is not numeric makes parseLong throw.
                Long roomId0 = Long.parseLong(vChild.getTag().toString().substring(1));
                if (roomId != null) {
                    if (roomId0.equals(roomId))
                        removeKids.add(vChild);
                }
                else {
                    removeKids.add(vChild);
                }
            }
        }
        if (removeKids.size() > 0) {
            for (View view : removeKids) {
                layout.removeView(view);
            }
        }
    }

    /**
     * Stops publishing through stopAndRestoreAudio when a broadcaster service exists, then hides
     * the camera button and its label.
     */
    public void hideCameraButton() {
        BroadcasterService broadcaster = activity.broadcasterService;
        if (broadcaster != null) {
            broadcaster.stopAndRestoreAudio();
        }
        activity.findViewById(R.id.broadcast_camera_button).setVisibility(View.GONE);
        activity.findViewById(R.id.broadcast_camera_word).setVisibility(View.GONE);
    }

    // raise the zOrder of this view to top of the other views
    public void bringToFront(View view, boolean surfaceOn, boolean secondaryOnly) {
        if (view instanceof GLSurfaceView)
            ((GLSurfaceView)view).setZOrderMediaOverlay(surfaceOn);

        RelativeLayout layout = activity.findViewById(R.id.live_video_view);
        View itemsLayout = activity.findViewById(R.id.broadcast_items_layout);
        View share = activity.findViewById(R.id.broadcast_sharing_layout);
        RelativeLayout joinerLayout = activity.findViewById(R.id.broadcast_join_player_layout);

        // Each bringChildToFront call puts its child on top, so the call order sets the stack. The
        // sharing layout ends lowest, then the view and the joiner overlays, and the items layout
        // ends topmost. secondaryOnly leaves the view and the overlays where they are.
        layout.bringChildToFront(share);
        if (!secondaryOnly) {
            layout.bringChildToFront(view);
            layout.bringChildToFront(joinerLayout);
        }
        layout.bringChildToFront(itemsLayout);
        layout.requestLayout();
    }

    // sends the stream state of the current user's joined call
    public void updateSplitScreen(ChatItem item) {
        // Runs only when the signed-in user is a joiner and the broadcaster service reports an
        // RTMP connection.
        if (!isJoined(AppState.instance.cache.userId) || activity.broadcasterService == null || !activity.broadcasterService.rtmpConnected)
            return;
        Long me = AppState.instance.cache.userId;
        Session slot = null;
        for (Session joiner : joiners) {
            if (me.equals(joiner.roomId)) {
                slot = joiner;
                break;
            }
        }
        if (slot != null) {
            // Sends the joiner's started flag, the HLS URL from the current settings and its
            // durationMs, addressed by the message's user id.
            session.apiClient.sendPresenceUpdate(item.userId, slot.started, AppState.instance.settings.getChatState().hlsUrl, slot.durationMs);
        }
    }

    public void refreshIfCrowded(boolean focus) {
        // More than two slots means the main view plus at least two joiners. focus is passed on as
        // useFixedPosition.
        if (slots != null && slots.size() > 2) {
            relayoutJoiners(focus);
        }
    }

    /**
     * makes the left view fill the video view and puts the right view into the first joiner position;
     * GLSurfaceViews are hidden when onMainThread is set
     */
    public final void swapViews(Session data, int left, int right, boolean onMainThread) {
        View viewLeft = activity.findViewById(left);
        View viewRight = activity.findViewById(right);

        // The top offset is refreshed before positionSlot reads it. The right view always takes
        // joiner position 0 in fixed mode, which also updates nextSlotTop.
        joinerTopOffset = computeTopOffset();
        fillParent(viewLeft, true);
        positionSlot(data, viewRight, 0, true);

        if (viewLeft instanceof GLSurfaceView && onMainThread) {
            viewLeft.setVisibility(View.GONE);
        } else {
            viewLeft.setVisibility(View.VISIBLE);
        }
        if (viewRight instanceof GLSurfaceView && onMainThread) {
            viewRight.setVisibility(View.GONE);
        } else {
            viewRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * switches echo cancellation on or off; the broadcaster keeps it on while joiners remain
     */
    public void updateAudioMode(boolean resume) {
        try {
            // A host with joiners left keeps echo cancellation on. Every other call goes to
            // applyAudioMode without force, so the headset check can still block switching on.
            if (!resume && session.isHostMode()) {
                if (joiners != null && joiners.size() != 0)
                    return;
            }
            applyAudioMode(resume, false);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Returns -1 without a broadcaster service. Otherwise it returns the publisher's result, which
     * applyAudioMode treats as success when non-negative.
     */
    public final int setEchoCancel(boolean on) {
        int result = -1;
        BroadcasterService service = activity.broadcasterService;
        if (service == null && activity.serviceConnection != null) {
            service = activity.broadcasterService;
        }
        if (service != null)
            result = service.publisher.enableDisableEcho(on);
        return result;
    }

    /**
     * A session that already owns a view (status not -1) keeps that view, so the suggested index
     * applies only to sessions without one. enabled marks the full-size main slot.
     */
    public final PlayerState createSlot(Session data, int index, boolean isHost) {
        PlayerState viewer = new PlayerState();
        viewer.data = data;
        viewer.index = (data.status != -1) ? data.status : index;
        viewer.enabled = isHost;
        return viewer;
    }

    /**
     * hides or shows the host view for this slot while the host stream is started
     */
    public final void updateSlotVisibility(PlayerState slot) {
        // Nothing changes until the current user's stream is started. In host mode only the slot
        // on the surface view counts: as the enabled main slot it hides that view, otherwise it
        // shows it. Viewers apply the same rule to the player view.
        if (session.currentUser != null && session.currentUser.started) {
            if (session.isHostMode()) {
                if (slot.index != R.id.broadcast_surface_view)
                    return;
                if (slot.enabled) {
                    activity.findViewById(R.id.broadcast_surface_view).setVisibility(View.GONE);
                    return;
                }
                activity.findViewById(R.id.broadcast_surface_view).setVisibility(View.VISIBLE);
            }
            else {
                if (slot.index != R.id.broadcast_player_view)
                    return;
                if (slot.enabled) {
                    activity.findViewById(R.id.broadcast_player_view).setVisibility(View.GONE);
                    return;
                }
                activity.findViewById(R.id.broadcast_player_view).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the video view's measured size, so before the first measure the view gets 0x0. With top
     * set, only the overlay layers are raised, and a GLSurfaceView has media-overlay z order
     * turned off.
     */
    public final void fillParent(View view, boolean top) {
        View parent = activity.findViewById(R.id.live_video_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.height =parent.getMeasuredHeight();
        params.width = parent.getMeasuredWidth();
        params.setMargins(0, 0, 0, 0);
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
        if (top)
            bringToFront(view, false, true);
    }

    /**
     * The first joiner slot starts 8 dp below the bottom of the top-right bar, in screen
     * coordinates, and a host whose settings carry a startId gets 5 dp more. For example, a bar at
     * y 120 that is 80 high, with 8 dp as 16 px, gives 216.
     */
    public int computeTopOffset() {
        View topRightLayout = activity.findViewById(R.id.broadcast_topright_layout);
        int[] topRightLocation = new int[2];
        topRightLayout.getLocationOnScreen(topRightLocation);
        int topRightTop = topRightLocation[1];
        int topRightHeight = topRightLayout.getMeasuredHeight();
        int top = topRightTop+topRightHeight + LayoutUtils.dpToPx(activity, 8);
        if (session.isHostMode()
                && session.currentUser != null
                && session.currentUser.settings != null
                && session.currentUser.settings.startId != null) {
            top += LayoutUtils.dpToPx(activity, 5);
        }
        return top;
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestId, Object... params) {
        // Request 104 builds the stream URL for the task; other request ids return null.
        if (requestId == 104) {
            return BroadcastTabFragment.buildStreamUrl(this.activity,false);
        }
        return null;
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestId, ServerResult result) {
        // After a successful request 104, permissions are asked for twice. First come camera and
        // storage through the session manager's activity. Once those are granted, camera,
        // microphone and storage are requested through this activity, with BroadcastStarter as the
        // callback.
        if (requestId == 104) {
            if (result.success) {
                SessionManager.getInstance().activity.requestPermission(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                }, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        try {
                            // The parsed stream config replaces the stored chat state only when
                            // present. params[0] and params[1] must be the user id and the pinned
                            // flag, in that order, since they are cast to Long and Boolean; any
                            // failure is reported.
                            StreamConfig mappedResponse = ApiMapper.parseStreamResponse(result.response).streamConfig;
                            if (mappedResponse != null) {
                                AppState.instance.settings.chatState = mappedResponse;
                            }
                            Long userId = (Long) result.params[0];
                            boolean pinned = (Boolean) result.params[1];

                            BroadcastController.this.activity.requestPermission(new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            }, new BroadcastStarter(BroadcastController.this, userId, pinned));
                        } catch (Throwable e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }

                    @Override
                    public void onDenied() {
                        SessionManager.getInstance().activity.showToast(R.string.permission_request_denied);
                    }
                });
            }
        }
    }

    /**
     * Shows or hides the joiners' player slots, e.g. while the keyboard is up.
     */
    public void setVisible(boolean visible) {
        activity.findViewById(R.id.broadcast_join_player_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
