/*
 * Hosts the app's main screen and owns the link to the WebSocket service. onCreate rejects copies
 * whose files path looks cloned; otherwise it records itself in SessionManager and runs
 * setupScreen, which builds navigation, shows the loading overlay and calls initApp. The socket
 * lives in webSocket and is replaced through attachSocket, either from the service binding or,
 * while paused, from a locally built instance. stopWebSocketService and onDestroy tear the socket
 * down. The static appManager is shared by every instance and is reached from other screens
 * through this class.
 */
package com.mobile.eris.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.erra.dating.app.R;
import com.google.android.gms.security.ProviderInstaller;
import com.mobile.eris.alert.AppIntentReceiver;
import com.mobile.eris.misc.ApplicationExt;
import com.mobile.eris.socket.WebSocket;

import app.api.mapper.AppManager;
import app.api.mapper.AppState;
import app.api.mapper.FirebaseTokenRegistrar;
import app.base.ui.HomeActivity;
import app.broadcast.ui.BroadcastServiceController;
import app.chat.photo.StickerStore;
import app.image.ImageLoader;
import app.model.GenderOptions;
import app.model.GiftItem;
import app.notification.BadgeCounter;
import app.notification.NotificationHandler;
import app.account.ui.MainPagerInitializer;
import app.support.StringUtils;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.ReservoirCache;
import app.support.SessionManager;

public class MainActivity extends HomeActivity {
    /**
     * Holds the result of the last bindService call and is checked before unbinding; it is cleared
     * on unbind, on service disconnect and when the binding dies.
     */
    public boolean serviceBound;
    public Intent serviceIntent;
    public WebSocket webSocket;
    public ServiceConnection serviceConnection;
    /**
     * Static, so it outlives a single activity instance; MediaCallActivity reaches it through its
     * mainActivity reference.
     */
    public static AppManager appManager = new AppManager();
    public AppIntentReceiver headsetReceiver;

    /**
     * Defaults and the reservoir cache are always set up first. Every later step needs a cached
     * user in AppState, so with no cache the method stops after those two calls.
     */
    public void initApp(){
        appManager.initDefaults();
        ReservoirCache.getInstance().initReservoir(this);
        if(AppState.instance.cache != null) {
            GenderOptions.initOptions();
            bindNavHeader();
            MainPagerInitializer.instance.setupMainPager(this, true);
            highlightClickedBottomIcon(findViewById(R.id.main_bottom_search));
            //Load default sticker group
            loadDefaultStickerGroup();
            //Register message receiver
            NotificationHandler.instance.registerReceiver(getApplicationContext());
            //Start web socket if not running
            startWebSocketService();
            //Trigger badges count
            BadgeCounter.instance.refresh(true);

            // A stored DEFAULT_LANGUAGE overrides the application language and is also written
            // into the cached user's bio field; a missing or empty value leaves both unchanged. A
            // failure here is reported and does not stop the notification and token steps below.
            try {
                SharedPreferences preferences = appManager.preferences.prefs;
                String lang = null;
                if (preferences != null) {
                    lang = preferences.getString("DEFAULT_LANGUAGE", null);
                }
                if (!StringUtils.isEmpty(lang)) {
                    ApplicationExt.getInstance().language = lang;
                    if (AppState.instance.cache != null) {
                        AppState.instance.cache.bio = lang;
                    }
                }
            }catch (Exception ex){
                CrashReporter.instance.reportError(ex);
            }

            NotificationHandler.instance.handleIntent(this);
            FirebaseTokenRegistrar.instance.registerToken(this);
        }
    }

    /**
     * Requests the items of sticker group grp1 only when the preference
     * STICKER_GROUP_ITEM_PREFIX_grp1 is missing or empty, or when preferences are unavailable.
     * Once that key holds a value, later calls request nothing.
     */
    public final void loadDefaultStickerGroup() {
        try {
            SharedPreferences preferences = appManager.preferences.prefs;
            String loadedKey = preferences != null ? preferences.getString("STICKER_GROUP_ITEM_PREFIX_grp1", null) : null;
            if (StringUtils.isEmpty(loadedKey)){
                GiftItem giftItem = new GiftItem();
                giftItem.setGroup("grp1");
                StickerStore.getInstance().requestItems(giftItem);
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * A previous receiver is unregistered first, so repeated calls leave exactly one receiver for
     * HEADSET_PLUG broadcasts.
     */
    public final void registerHeadsetReceiver(){
        try{
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
            }
            headsetReceiver = new AppIntentReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.HEADSET_PLUG");
            registerReceiver(headsetReceiver, intentFilter);
        }catch (Exception ex){
            CrashReporter.instance.report(ex, false);
        }
    }

    /**
     * Always begins by stopping any running service and socket, then builds a new
     * ServiceConnection. When not paused the service is started and its instance arrives through
     * onServiceConnected; when paused a locally built WebSocket is attached at once instead. The
     * bind uses flag 0, so Android does not create the service for the binding, and serviceBound
     * only records whether the bind call succeeded.
     */
    public void startWebSocketService(){
        try {
            stopWebSocketService();
            // Service connection
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    try {
                        // The binder must be a WebSocket.SocketBinder; any other type throws
                        // ClassCastException, which is reported and leaves the current socket in
                        // place.
                        WebSocket WebSocket = ((WebSocket.SocketBinder) binder).getService();
                        //Get the instance of WebSocket
                        attachSocket(WebSocket);
                    }catch (Exception ex){
                        CrashReporter.instance.report(ex, true);
                    }
                }

                @Override
                public void onNullBinding(ComponentName name) {

                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Losing the service disconnects and drops the socket, so isSocketCreated
                    // returns false afterwards.
                    if (webSocket != null) {
                        webSocket.disconnect();
                        webSocket = null;
                    }
                    serviceBound = false;
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    serviceBound = false;
                }
            };

            serviceIntent = new Intent(this, WebSocket.class);
            if(!isPaused()) {
                startService(serviceIntent);
            }else {
                attachSocket(new WebSocket());
            }
            serviceBound = bindService(serviceIntent, serviceConnection, 0);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Any socket already held is disconnected before the new one replaces it, so this field keeps
     * at most one connected socket. The chat timers are stopped and restarted around each attach,
     * and then the new socket connects with connectWithDelay(false, null).
     */
    public final void attachSocket(WebSocket WebSocket) {
        try {
            if (webSocket != null) {
                webSocket.disconnect();
                webSocket = null;
            }
        }catch (Exception ex){
            CrashReporter.instance.report(ex, true);
        }

        try {
            webSocket = WebSocket;
            // startTimers cancels timers that run already, so a second attach would leave the socket's queue unsent.
            appManager.getChatState().stopTimers();
            appManager.getChatState().startTimers();
            //Connect the websocket
            webSocket.connectWithDelay(false,null);
        }catch (Exception ex){
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Unbinding needs a connection and a successful bind. The service is stopped
     * whenever it runs and an intent exists. The local socket is always disconnected and cleared,
     * even when no service runs.
     */
    public void stopWebSocketService(){
        try {
            // Unbinding and stopService run only while the service is reported as running, whereas
            // the socket field is cleared in either case.
            if(AppUtils.isServiceRunning(this, WebSocket.class)){
                if(serviceConnection != null && serviceBound) {
                    try {
                        unbindService(serviceConnection);
                        serviceBound = false;
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, false);
                    }
                }
                if(serviceIntent != null) {
                    stopService(serviceIntent);
                }
            }
            if(webSocket != null) {
                webSocket.disconnect();
                webSocket = null;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            boolean isClone = false;
            try {
                // Compares dot-separated segment counts. For example, package a.b.c has 3
                // segments, and a files path /data/user/0/a.b.c/files also splits into 3 parts and
                // passes. A path holding extra dots splits into more parts and is flagged, as is
                // any path containing 999.
                int packageSegmentLength = this.getPackageName().split("\\.").length;
                String packagePath = this.getFilesDir().getPath();
                if(packagePath.contains("999")){
                    isClone = true;
                }else if(packagePath.split("\\.").length > packageSegmentLength){
                    isClone = true;
                }
            }catch (Exception ex){
                CrashReporter.instance.report(ex, true);
            }

            // A flagged copy only shows a toast and kills the process one second later; no screen
            // setup or receivers run in that branch.
            if (isClone) {
                showToast("You can not use clone of " + ApplicationExt.getInstance().appName);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Kill current session
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                }, 1000L);
            } else {
                Thread.UncaughtExceptionHandler localUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                //Set activity instance in session
                SessionManager.getInstance().activity = this;
                //check and install providers
                installProviderAsync();
                //Update wifi sleep policy
                try {
                    // Writing this system setting can fail without the needed permission; the
                    // failure is reported as non-fatal and setup continues.
                    Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
                } catch (Exception e) {
                    CrashReporter.instance.report(e, false);
                }
                // Runs after SessionManager holds this activity, because showLoadingAnimation
                // reads the package name through SessionManager to pick the icon.
                setupScreen();
                //register event receivers
                registerHeadsetReceiver();
            }
        }catch (Throwable e){
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order is socket service, chat timers, broadcast service, headset receiver and
        // finally saving the cached user config with false. Because one try covers every step, an
        // exception skips the remaining steps, and it is only printed, not reported.
        try {
            //Stop web socket service
            stopWebSocketService();
            //Stop chat state
            appManager.getChatState().stopTimers();
            //Stop the broadcast service
            BroadcastServiceController.instance.stopBroadcastService(MainActivity.this);
            //Unregister audio headset receiver
            if(headsetReceiver != null){
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
            //Save the state if exist.
            if(AppState.instance.cache != null) {
                ReservoirCache.getInstance().saveUserConfig(AppState.instance.cache, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try{
            super.onSaveInstanceState(outState);
        }catch (Throwable ex){
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * The worker thread does nothing but post to the UI thread, where all view changes happen.
     * Each call prefixes the toolbar title with three more spaces: "Home" becomes "   Home", and a
     * second call gives six leading spaces.
     */
    public final void showLoadingAnimation(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toolbar toolbar = findViewById(R.id.main_toolbar);
                            if (toolbar != null){
                                String title = "   "+toolbar.getTitle();
                                toolbar.setTitle(title);
                            }

                            View loadingPanel = findViewById(R.id.app_loading_layout);
                            ImageView imageView = findViewById(R.id.app_loading_icon);
                            if (imageView != null){
                                // The launcher icon is chosen by comparing the SessionManager
                                // activity's package with one fixed package name; the bitmap is
                                // then wrapped as a circular drawable.
                                int iconId = "com.mobile.android.eris".equals(SessionManager.getInstance().activity.getPackageName()) ? R.mipmap.ic_launcher_eris : R.mipmap.ic_launcher_erra;
                                Bitmap bimp = ImageLoader.drawableToBitmap(SessionManager.getInstance().activity.getResources().getDrawable(iconId));
                                RoundedBitmapDrawable roundedBitmap = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), bimp);
                                roundedBitmap.setCircular(true);
                                imageView.setImageDrawable(roundedBitmap);
                            }
                            if(loadingPanel != null){
                                loadingPanel.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mainpage_loading_animation);
                                loadingPanel.startAnimation(animation);
                            }
                        }catch (Throwable ex){
                            CrashReporter.instance.report(ex, true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Resets appManager defaults before the main state checks the session again.
     */
    public void reload(){
        appManager.initDefaults();
        appManager.getMainState().checkSession();
    }

    /**
     * Ends the session (socket, cached user, notifications) and forgets the stored password, so
     * the next reload finds no login and asks for one instead of signing in again. It does not
     * open the login screen itself.
     */
    public void logout(){
        try {
            resetSession();
            appManager.preferences.remove("PASSWORD");
            appManager.getMainState().loginSucceeded = false;
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    public void setupScreen(){
        //Setup navigation layout
        initNavigationView();
        //Show loading screen
        showLoadingAnimation();
        //Load the application item
        initApp();
    }

    /**
     * Lazily builds a plain WebSocket when none is attached, so callers never receive null. Unlike
     * attachSocket, it neither connects nor restarts chat timers.
     */
    public WebSocket getWebSocket(){
        if(webSocket == null){
            webSocket = new WebSocket();
        }
        return webSocket;
    }

    /**
     * Posted with a 10 ms delay to a handler created on the main thread, so installIfNeeded runs
     * after onCreate returns but still on that thread.
     */
    public final void installProviderAsync(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ProviderInstaller.installIfNeeded(getApplicationContext());
                }catch (Exception ex){
                    CrashReporter.instance.report(ex, false);
                }
            }
        }, 10);
    }

    /**
     * Checks the field without creating a socket, unlike getWebSocket.
     */
    public boolean isSocketCreated(){
        return webSocket != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        //If toolbar is hidden, just show it
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // A missing toolbar, or one that is VISIBLE or INVISIBLE, toggles the drawer. Only a GONE
        // toolbar is shown again instead. Since super is never called, back never closes this
        // activity.
        if(toolbar == null ||toolbar.getVisibility() != View.GONE){
            DrawerLayout layout = findViewById(R.id.drawer_layout);
            if(layout != null) {
                if (layout.isDrawerOpen(GravityCompat.START)) {
                    layout.closeDrawer(GravityCompat.START);
                } else {
                    layout.openDrawer(GravityCompat.START);
                }
            }
        }else{
            appManager.getUserState().showToolbar(R.id.main_toolbar);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it rather than the one that
        // created the activity.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
