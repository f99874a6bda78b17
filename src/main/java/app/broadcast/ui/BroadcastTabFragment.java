/*
 * Shows the broadcast grid tab and lets the user start a broadcast or open the group list. The
 * start button asks for permissions, then either brings a live broadcast screen to the front or
 * runs request 104 with this fragment as its RequestListener. For that request, onPreExecute
 * supplies the URL from buildStreamUrl, and onPostExecute parses the reply and launches
 * LiveVideoBroadcastActivity. List loading always goes through refreshList. When the tab becomes
 * visible before its view exists, the refresh is deferred through pendingRefresh until
 * onViewCreated.
 */
package app.broadcast.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.erra.dating.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mobile.eris.activity.GroupListActivity;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import net.midezo.yasea.SrsEncoder;
import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.ImageLoader;
import app.model.ResultBundle;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.util.Util;

public class BroadcastTabFragment extends Fragment implements RequestListener {
    /**
     * Picks the list mode handed to BroadcastListFragment and decides whether the group button is
     * shown; it should be set before the first refreshList, because the loader keeps the mode it
     * was built with.
     */
    public int broadcastMode;
    /**
     * Set when the tab becomes visible while rootView is still null; onViewCreated consumes it and
     * clears it.
     */
    public boolean pendingRefresh = false;
    public GridView gridView = null;
    /**
     * Built lazily on the first refreshList and reused on every later refresh.
     */
    public BroadcastListFragment listLoader = null;
    /**
     * Kept across onCreateView calls so the layout is inflated and the button listeners are
     * attached just once.
     */
    public View rootView = null;

    /**
     * Builds the pre-create URL from the string resource plus the query type=main|joiner,
     * upSpeedKbps and hevc, with cpuTime appended when a measurement exists. For example, for a
     * main broadcast on 5000 kbps upstream without HEVC and a negative CPU measurement, it yields
     * "...?type=main&upSpeedKbps=5000&hevc=false".
     */
    public static String buildStreamUrl(Context context, boolean isMain) {
        long cpuPerf = ImageLoader.instance.measureCpuPerformance();
        // A negative measurement leaves cpuTime null, so the cpuTime parameter is left off the
        // URL.
        String cpuTime = cpuPerf >= 0 ? String.valueOf(ImageLoader.instance.measureCpuPerformance()) : null;
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.getString(R.string.server_broadcast_beforecreate));
        sb.append("?type=");
        sb.append(isMain ? "main" : "joiner");
        sb.append("&upSpeedKbps=");
        // Stays -1 on API levels below 23, where getActiveNetwork is unavailable.
        int upBandwidth = -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                // With no active network the capabilities lookup can yield null; the resulting
                // exception is caught below and the value falls back to -1.
                NetworkCapabilities nic = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                upBandwidth = nic.getLinkUpstreamBandwidthKbps();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
            // Resets the value so that a failure after a partial read still sends -1.
            upBandwidth = -1;
        }
        sb.append(upBandwidth);
        sb.append("&hevc=").append(SrsEncoder.isHevcSupported());
        String url = sb.toString();
        // Concatenated after toString so the optional parameter lands at the very end of the
        // query.
        if (!StringUtils.isEmpty(cpuTime)) {
            url = Util.concatThree(url, "&cpuTime=", cpuTime);
        }
        return url;
    }

    @Override
    public String onPreExecute(MainActivity mainActivity, int requestType, Object... params) {
        // Only request type 104, which the start button issues, gets a URL; every other type gets
        // null.
        return requestType == 104 ? buildStreamUrl(getContext(), true) : null;
    }

    @Override
    public void onPostExecute(MainActivity activity, int requestType, final ServerResult serverResult) {
        // Acts only on a successful reply to request 104; the broadcast screen opens after camera
        // and storage permissions are granted.
        if (requestType == 104 && serverResult.success) {
            SessionManager.getInstance().activity.requestPermission(new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    try {
                        // Any broadcast screen still on the activity stack is finished before a
                        // new one is started.
                        BaseActivity existingActivity = ActivityStack.instance.findLatestOf(LiveVideoBroadcastActivity.class);
                        if (existingActivity != null) {
                            existingActivity.finish();
                        }
                        Intent intent = new Intent(getContext(), LiveVideoBroadcastActivity.class);
                        intent.putExtra("MEMBER_BROADCAST_TYPE", 1);
                        ResultBundle result = ApiMapper.parseStreamResponse(serverResult.response);
                        // The stream config replaces chatState only when the reply carries one;
                        // otherwise the earlier setting is kept.
                        if (result.streamConfig != null) {
                            AppState.instance.settings.chatState = result.streamConfig;
                        }
                        intent.putExtra("BROADCASTING_SRT", result.success);
                        // The group list from the reply is put in the session cache before
                        // startActivity runs.
                        SessionManager.getInstance().cache.put("BROADCASTABLE_GROUPS",
                                result.settingsList);
                        startActivity(intent);
                    } catch (Throwable e) {
                        CrashReporter.instance.report(e, true);
                    }
                }

                @Override
                public void onDenied() {
                    // Unlike the start button's handler, this denial shows a toast.
                    SessionManager.getInstance().activity.showToast(R.string.permission_request_denied);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The null check makes repeat calls return the same view without inflating again; if
            // inflation throws, the method returns null.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.broadcast_grid_view, container, false);
                gridView = (GridView) rootView.findViewById(R.id.broadcast_grid_view);
                FloatingActionButton startBroadcasting = rootView.findViewById(R.id.start_broadcasting);
                startBroadcasting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final MainActivity activity = SessionManager.getInstance().activity;
                        // The start button also asks for RECORD_AUDIO, which the post-request
                        // permission check does not include.
                        activity.requestPermission(new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                new BaseActivity.PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        try {
                                            LiveVideoBroadcastActivity joinActivity = (LiveVideoBroadcastActivity) ActivityStack.instance
                                                    .findLatestOf(LiveVideoBroadcastActivity.class);
                                            // Decides whether to start a new request. A screen
                                            // that is already broadcasting is brought to the front
                                            // with its mirror restored (true), and no request is
                                            // made. A screen that is not broadcasting has its
                                            // mirror restored (false) and is finished unless
                                            // already finished, and then the request goes ahead.
                                            boolean showList = true;
                                            if (joinActivity != null) {
                                                boolean isJoining = joinActivity.screen != null && joinActivity.screen.isBroadcasting();
                                                if (isJoining) {
                                                    showList = false;
                                                    SessionManager.getInstance().navigateTo(joinActivity, LiveVideoBroadcastActivity.class);
                                                    if (joinActivity.screen != null && joinActivity.screen.mirror != null) {
                                                        joinActivity.screen.mirror.restoreMirror(true);
                                                    }
                                                } else {
                                                    if (joinActivity.screen != null && joinActivity.screen.mirror != null) {
                                                        joinActivity.screen.mirror.restoreMirror(false);
                                                    }
                                                    if (!joinActivity.finished) {
                                                        joinActivity.finish();
                                                    }
                                                }
                                            }
                                            if (showList) {
                                                // The websocket connect is scheduled before request
                                                // 104 is queued.
                                                activity.getWebSocket().connectWithDelay(false, null);
                                                try {
                                                    // This fragment is passed as the listener, so its
                                                    // onPreExecute and onPostExecute handle the request.
                                                    SessionManager.getInstance().activity.appManager
                                                            .requestHelper.executeTask(BroadcastTabFragment.this, 104, true);
                                                } catch (Throwable e) {
                                                    CrashReporter.instance.report(e, true);
                                                }
                                            }
                                        } catch (Throwable e) {
                                            CrashReporter.instance.report(e, true);
                                        }
                                    }

                                    // Denial here is silent.
                                    @Override
                                    public void onDenied() {

                                    }
                                });
                    }
                });

                FloatingActionButton groupButton = rootView.findViewById(R.id.broadcast_group_joingroups);
                groupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(getContext(), GroupListActivity.class);
                            // -1L is passed as PROFILE_ID when opening the group list from this
                            // tab.
                            intent.putExtra("PROFILE_ID", -1L);
                            startActivity(intent);
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
        return rootView;
    }

    public final int clampMode(int mode) {
        if (mode == 0) {
            return 0;
        }
        if (mode == 1) {
            return 1;
        }
        if (mode == 2) {
            return 2;
        }
        if (mode == 3) {
            return 3;
        }
        return mode;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (rootView != null) {
                refreshList();
            } else {
                pendingRefresh = true;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingRefresh) {
            // Runs the deferred refresh once the view is ready, then clears the flag so later view
            // creations don't repeat it.
            refreshList();
            pendingRefresh = false;
        }
    }

    public void refreshList() {
        // Does nothing until onCreateView has found the grid.
        if (gridView == null) return;
        try {

            if (rootView != null) {
                // The button is hidden first, so it stays hidden in every mode other than 3.
                rootView.findViewById(R.id.broadcast_group_joingroups).setVisibility(View.GONE);
                // the group button is shown only in mode 3
                if (broadcastMode == 3) {
                    rootView.findViewById(R.id.broadcast_group_joingroups).setVisibility(View.VISIBLE);
                }
            }
            if (listLoader == null)
                listLoader = new BroadcastListFragment(gridView, clampMode(broadcastMode));
            // Each refresh resets the loader and reloads the "broadcastlist" list from page 0.
            listLoader.reset();
            listLoader.onPageRequested(0);
            listLoader.loadPage("broadcastlist", 0);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
