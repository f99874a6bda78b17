/*
 * Runs when the broadcast permission request is granted and switches the room screen into
 * broadcasting mode. onGranted switches the stream first if the current user is already a joiner
 * whose surface view is visible. It then reuses or creates the activity's BroadcasterService,
 * swaps the surface and player views unless in live mode, attaches the service, shows the
 * streaming controls, hides the profile and count panels, and disables gifts. Streaming itself
 * starts only when the toggle button is tapped. That tap builds a ChatItem for the current user
 * and starts the publisher, which sends presence updates once it connects. A denied request does
 * nothing.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.Button;

import com.erra.dating.app.R;
import com.mobile.eris.broadcast.BroadcasterService;

import app.base.ui.BaseActivity;
import app.model.ChatItem;
import app.model.User;
import app.api.mapper.AppState;
import app.support.CrashReporter;

public class BroadcastStarter implements BaseActivity.PermissionCallback {
    /**
     * Supplies the activity, the session screen and the joiner list that this starter changes.
     */
    public final BroadcastController controller;
    public final Long roomId;
    /**
     * Taken from the constructor's isInfinity argument. It skips the view swap, goes to
     * attachActivity, becomes the ChatItem's pinned flag and is sent with each presence update.
     */
    public final boolean liveMode;

    /**
     * Left empty, so a denial leaves the screen unchanged.
     */
    @Override
    public void onDenied() {
    }
    public BroadcastStarter(final BroadcastController controller, Long roomId, boolean isInfinity) {
        this.controller = controller;
        this.roomId = roomId;
        this.liveMode = isInfinity;
    }

    @Override
    public void onGranted() {
        try {
            BroadcastController joiner = this.controller;
            final Long roomId = this.roomId;

            // The cached current user must not be null. A NullPointerException here reaches the
            // outer catch, and no layout change happens.
            User currentUser = AppState.instance.cache;

            // Only an already-joined user whose broadcast surface is visible is switched. Other
            // users go straight to the service setup.
            if (joiner.isJoined(currentUser.userId)) {
                View surfaceView = joiner.activity.findViewById(R.id.broadcast_surface_view);

                if (surfaceView.getVisibility() == View.VISIBLE) {
                    joiner.switchStream(true, roomId, null);
                }
            }

            BroadcasterService service;
            // Storing the new service on the activity makes later grants and other screens reuse
            // the same instance, not create another.
            if (this.controller.activity.broadcasterService == null) {
                service = new BroadcasterService();
                this.controller.activity.broadcasterService = service;
            } else {
                service = this.controller.activity.broadcasterService;
            }

            // In live mode the player and surface views keep their places.
            if (!this.liveMode) {
                this.controller.swapViews(null, R.id.broadcast_surface_view, R.id.broadcast_player_view, true);
            }

            service.attachActivity(this.controller.activity, true, this.liveMode);
            // The stream layout, camera button, camera label and top info are shown. Profile,
            // bottom, top-count and private panels are hidden.
            this.controller.activity.findViewById(R.id.stream_broadcast_layout).setVisibility(View.VISIBLE);
            this.controller.activity.findViewById(R.id.broadcast_camera_button).setVisibility(View.VISIBLE);
            this.controller.activity.findViewById(R.id.broadcast_camera_word).setVisibility(View.VISIBLE);
            this.controller.activity.findViewById(R.id.broadcast_top_info_layout).setVisibility(View.VISIBLE);
            this.controller.activity.findViewById(R.id.broadcast_profile_layout).setVisibility(View.GONE);
            this.controller.activity.findViewById(R.id.broadcast_bottom_layout).setVisibility(View.GONE);
            this.controller.activity.findViewById(R.id.broadcast_topcounts_layout).setVisibility(View.GONE);
            this.controller.activity.findViewById(R.id.broadcast_private_layout).setVisibility(View.GONE);

            // Copied into a local so the anonymous click listener can capture it.
            BroadcasterService broadcaster = service;


            ((Button)this.controller.activity.findViewById(R.id.toggle_broadcasting))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                final ChatItem message = new ChatItem();

                                // Mirrors liveMode, so the second presence update below sends the
                                // same mode flag as the first.
                                message.pinned = liveMode;
                                User user = AppState.instance.cache;
                                message.userId = user.userId;
                                message.name = user.token;

                                // Presence is reported only from onConnected, after the publisher
                                // connects. The second argument is passed as false.
                                broadcaster.startStreaming(new BroadcasterService.StartListener() {
                                    @Override
                                    public void onConnected() {
                                        // The controller's session is a BroadcastScreen, and it
                                        // supplies the API client, the current user's room and the
                                        // viewer tracker.
                                        BroadcastScreen screen = controller.session;
                                        screen.apiClient.sendPresenceUpdate
                                                (screen.currentUser.roomId
                                                        , liveMode
                                                        , AppState.instance.settings.getChatState().hlsUrl
                                                        , screen.viewerTracker.queueTimeoutMillis());

                                        // With next-match enabled, a second presence update is
                                        // sent keyed by the user's own id instead of the room id.
                                        if (screen.viewerTracker.isNextMatchEnabled()) {
                                            screen.apiClient.sendPresenceUpdate(message.userId, message.pinned
                                                    , AppState.instance.settings.getChatState().hlsUrl
                                                    , screen.viewerTracker.queueTimeoutMillis());

                                        }
                                    }
                                }, false);
                                // Runs right after startStreaming returns, so the layout changes
                                // before the connection callback arrives.
                                controller.showBroadcastLayout();
                                // The user is added to the joiner list only when next-match is
                                // off. With next-match on, the second presence update is sent
                                // instead.
                                if (!controller.session.viewerTracker.isNextMatchEnabled()) {
                                    controller.addJoiner(message, controller.copyStreamInfo(AppState.instance.cache));
                                }
                            } catch (Exception e) {
                                CrashReporter.instance.report(e, true);
                            }
                        }
                    });
            // Gifts stay disabled while this user is set up as the broadcaster.
            this.controller.activity.screen.setGiftsEnabled(false);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

    }
}
