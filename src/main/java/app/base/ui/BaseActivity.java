/*
 * Base screen class: each instance registers in ActivityStack and applies locale and theme on
 * create, and on resume it checks the session, reconnects the web socket and hands billing and
 * pending prompts to certain screens. Its UI helpers mostly target whatever ActivityStack reports
 * as the current activity or coordinator view: snackbars, toasts, a progress spinner and keyboard
 * tracking. The spinner is one static dialog for the process; a plain show waits 120 ms through
 * DelayedSpinner and SpinnerStarter and is dropped if a hide clears progressWillStart first.
 * Keyboard hooks need attachKeyboardListeners, and permission answers return to the stored
 * PermissionCallback under request code 11.
 */
package app.base.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.erra.dating.app.R;
import com.google.android.material.snackbar.Snackbar;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.LiveVideoEndActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.TopUpCoinsActivity;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mobile.eris.activity.VipActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.api.mapper.PopupAdManager;
import app.billing.BillingManager;
import app.notification.AppPromptDialogs;
import app.notification.NotificationHandler;
import app.support.CrashHandler;
import app.support.CrashReporter;
import app.support.LocaleManager;
import app.support.SessionManager;
import app.support.StringUtils;
import app.theme.AppTheme;

public class BaseActivity extends AppCompatActivity {

    /**
     * Last snackbar built by showSnackBar; each new one replaces it, and hideSnackBar dismisses
     * whichever is stored.
     */
    public Snackbar snackbar;
    public boolean paused;
    /**
     * Latch for the layout listener: true means the keyboard was last seen hidden, so each hook
     * fires only on a change of state. attachKeyboardListeners and removeKeyboardListeners reset
     * it to true.
     */
    public boolean keyboardHideEvent;
    /**
     * Stays null until the first keyboard transition; isKeyboardVisible treats null as hidden.
     */
    public Boolean keyboardShowing;
    /**
     * Root view found by id in the current activity; the layout listener measures against that
     * view's root view.
     */
    private ViewGroup rootLayout;
    /**
     * Stops the layout listener from being registered twice and tells onDestroy whether it must be
     * removed.
     */
    private boolean keyboardListenersAttached = false;
    /**
     * Callback for the pending permission request; each requestPermission call replaces it, so
     * only the latest request gets an answer.
     */
    public PermissionCallback iPermissionRequest;

    /**
     * Runs on every layout pass and estimates keyboard height as the root view height minus status
     * bar, navigation bar and visible window frame. Example: root 2000 px, status bar 60, nav bar
     * 120 and visible frame 1820 give 0, read as hidden; an 800 px keyboard shrinks the frame to
     * 1020, and the difference 800 goes to onShowKeyboard.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            try {
                // navigation bar height
                if (rootLayout == null || rootLayout.getRootView() == null) {
                    // The listener can run before attachKeyboardListeners has found a root view.
                    return;
                }
                int navBarHeight = 0;
                // Bar heights come from the platform's dimen resources; if a resource is not found
                // its height stays 0.
                int resourceNavId = getResources().getIdentifier("navigation_bar_height",
                        "dimen",
                        "android");
                if (resourceNavId > 0) {
                    navBarHeight = getResources()
                            .getDimensionPixelSize(resourceNavId);
                }

                // status bar height
                int statusBarHeight = 0;
                int resourceId = getResources().getIdentifier("status_bar_height",
                        "dimen",
                        "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }

                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int heightDiff = rootLayout.getRootView().getHeight() - (statusBarHeight + navBarHeight + r.height());
                // Differences up to 10 px count as no keyboard.
                if (heightDiff <= 10) {
                    // Only the first hidden pass after a shown state calls onHideKeyboard.
                    if (!keyboardHideEvent) {
                        keyboardHideEvent = true;
                        keyboardShowing = false;
                        onHideKeyboard();
                    }
                } else {
                    if (keyboardHideEvent) {
                        keyboardShowing = true;
                        keyboardHideEvent = false;
                        onShowKeyboard(heightDiff);
                    }
                }
            } catch (Exception e) {
                // Errors are reported and swallowed so a layout pass does not crash the screen.
                CrashReporter.instance.report(e, true);
            }
        }
    };

    /**
     * One spinner dialog shared by every activity in the process; showPopupProgressSpinner
     * rebuilds it when its owner is a different activity.
     */
    public static Dialog progressDialog;
    /**
     * True while a delayed spinner is pending; every showPopupProgressSpinner(Boolean, boolean)
     * call clears it first, which is how a quick hide cancels the pending show.
     */
    public boolean progressWillStart;

    /**
     * Answer for requestPermission: onGranted when all permissions are already granted or the
     * first result is granted, onDenied otherwise.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    public void showSnackBar(String message) {
        showSnackBar(message, null);
    }

    public void showSnackBar(int messageResourceId) {
        showSnackBar(StringUtils.getString(this, messageResourceId), null);
    }

    public void showSnackBar(final String message, final Integer duration) {
        showSnackBar(message, duration, Gravity.BOTTOM);
    }

    /**
     * Posts to the UI thread and anchors the snackbar on the coordinator view of the activity
     * ActivityStack reports as current, which may be another activity; with no such view nothing
     * is shown. A null duration means Snackbar.LENGTH_LONG, and the close action dismisses it.
     */
    public void showSnackBar(final String message, final Integer duration, final int gravity) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final View view = ActivityStack.instance.getCurrentCoordinatorView();
                    if (view != null) {
                        Integer durationInt = duration;
                        if (durationInt == null) {
                            durationInt = Snackbar.LENGTH_LONG;
                        }
                        BaseActivity.this.snackbar = Snackbar.make(view, message, durationInt);
                        BaseActivity.this.snackbar
                                .setAction(StringUtils.getString(R.string.left_menu_close), new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        BaseActivity.this.snackbar.dismiss();
                                    }
                                }).setActionTextColor(ContextCompat.getColor(BaseActivity.this, R.color.material_yellow_100));
                        // apply a gravity other than the default bottom
                        if (gravity != Gravity.BOTTOM) {

                            // The snackbar view sits in a CoordinatorLayout or a FrameLayout
                            // parent, so the matching params type receives the gravity.
                            final View snackBarView = BaseActivity.this.snackbar.getView();
                            final ViewGroup.LayoutParams lp = snackBarView.getLayoutParams();
                            if (lp instanceof CoordinatorLayout.LayoutParams) {
                                ((CoordinatorLayout.LayoutParams) lp).gravity = gravity;
                            } else {
                                ((FrameLayout.LayoutParams) lp).gravity = gravity;
                            }
                            // Setting the params back makes the view apply the changed gravity.
                            snackBarView.setLayoutParams(lp);
                        }
                        BaseActivity.this.snackbar.show();
                    }
                } catch (final Throwable e) {
                    CrashReporter.instance.report(e, true);
                }
            }
        });
    }

    public void hideSnackBar() {
        if (this.snackbar != null) {
            this.snackbar.dismiss();
        }
    }

    /**
     * Empty messages are dropped here; the other overloads show whatever text they get.
     */
    public void showToast(String message) {
        if (!StringUtils.isEmpty(message)) {
            showToast(message, Toast.LENGTH_LONG);
        }
    }

    public void showToast(int messageId) {
        showToast(StringUtils.getString(this, messageId), Toast.LENGTH_LONG);
    }

    public void showToast(String message, int duration) {
        showToast(message, duration, 0);
    }

    /**
     * Gravity 0 keeps the toast's default position. Duration 0 or 1 (Toast.LENGTH_SHORT or
     * LENGTH_LONG) shows the toast once.
     */
    public void showToast(final String message, final int duration, final int gravity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast toast = Toast.makeText(BaseActivity.this, message, duration);
                    if (gravity != 0) {
                        toast.setGravity(gravity, 0, 0);
                    }
                    // durations above the Toast constants are milliseconds
                    if (duration > 1) {
                        showTimedToastMsg(toast, duration);
                    } else {
                        toast.show();
                    }
                } catch (final Throwable e) {
                    CrashReporter.instance.report(e, true);
                }
            }
        });
    }

    /**
     * Any exception, such as a null vibrator service, is printed and ignored.
     */
    public void vibrate() {
        try {
            Vibrator v;
            v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 600 milliseconds
            v.vibrate(600);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a toast up longer than the fixed Toast lengths by showing it again on each one-second
     * tick and cancelling it when the timer ends. Example: duration 3500 shows it now, re-shows it
     * on ticks about 1000 ms apart and cancels it once 3500 ms have passed.
     */
    private void showTimedToastMsg(final Toast toast, final int duration) {

        final CountDownTimer timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }
        };
        toast.show();
        timer.start();
    }

    /**
     * Runs on the UI thread of the activity ActivityStack reports as current, but the spinner is
     * built by this instance; nothing happens without a coordinator view or when that activity is
     * finishing.
     */
    public void showProgressBar()
    {
        ActivityStack activityStack = ActivityStack.instance;
        View coordinatorView = ActivityStack.instance.getCurrentCoordinatorView();
        if (coordinatorView != null) {
            Activity activity = ActivityStack.instance.getCurrentActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    showHideProgressBar(coordinatorView, View.VISIBLE);
                });
            }
        }
    }

    /**
     * Mirror of showProgressBar; hiding also cancels a spinner still waiting out its delay.
     */
    public void hideProgressBar() {
        final View view = ActivityStack.instance.getCurrentCoordinatorView();
        if (view != null) {
            final Activity activity = ActivityStack.instance.getCurrentActivity();
            if (activity != null && !activity.isFinishing())
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHideProgressBar(view, View.INVISIBLE);
                    }
                });
        }
    }

    /**
     * Live broadcast screens get the styled spinner at once; other screens get the plain, delayed
     * one.
     */
    private void showHideProgressBar(final View view, final int visibility) {
        if (view != null) {
            if (visibility == View.VISIBLE) {
                boolean isLiveStream = (BaseActivity.this instanceof LiveVideoBroadcastActivity);
                showPopupProgressSpinner(true, isLiveStream);
            } else {
                showPopupProgressSpinner(false, false);
            }
        }
    }

    public View getViewFromLayout(final Integer layoutId, final Integer viewId) {
        return getViewFromLayout(layoutId, viewId, null);
    }

    /**
     * With a non-null viewGroup the layout is attached to it and the inflater returns the group,
     * so viewId is searched from the group; with null the inflated layout's own root is returned
     * or searched.
     */
    public View getViewFromLayout(final Integer layoutId, final Integer viewId, ViewGroup viewGroup) {
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, viewGroup);
        if (viewId != null) {
            return view.findViewById(viewId);
        }
        return view;
    }

    /**
     * Hides the soft keyboard for the focused view; with no focused view it does nothing.
     */
    public void hideKeyboard() {
        try {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (final Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public boolean isKeyboardVisible() {
        return ((keyboardShowing != null) && keyboardShowing);
    }

    /**
     * Hook called by the layout listener when the keyboard goes from shown to hidden; empty here,
     * subclasses may override it.
     */
    public void onHideKeyboard() {

    }

    /**
     * Hook called on a hidden-to-shown change with the estimated keyboard height in pixels.
     */
    public void onShowKeyboard(int keyboardHeight) {

    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean value) {
        this.paused = value;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * super.finish runs in finally, so the activity still finishes if the ad check or stack
     * removal throws.
     */
    @Override
    public void finish() {
        try {
            PopupAdManager.instance.shouldShowPopupAd(this);

            //remove each activity finished from stack
            ActivityStack activityStack = ActivityStack.instance;
            activityStack.activities.remove(this);
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        } finally {
            super.finish();
        }
    }

    /**
     * Registers this activity in ActivityStack, then applies the saved language and theme. The
     * default uncaught exception handler is process-wide, so each newly created activity replaces
     * the previous CrashHandler.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            //save current activity
            ActivityStack activityStack = ActivityStack.instance;
            activityStack.instance.pushActivity(this);

            LocaleManager.getInstance().applyLanguage(this);
            setTheme(AppTheme.resolveStyle(this));

            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        } catch (final Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Needs a view with the given id in the current activity; a second call does nothing until
     * removeKeyboardListeners runs.
     */
    public void attachKeyboardListeners(final int id) {
        try {
            // already attached
            if (keyboardListenersAttached) {
                return;
            }
            // Starting in the hidden state means the first layout pass only reports a keyboard
            // that is already up.
            keyboardHideEvent = true;

            ActivityStack activityStack = ActivityStack.instance;
            rootLayout = ActivityStack.instance.getCurrentActivity()
                    .findViewById(id);
            if (rootLayout != null && rootLayout.getViewTreeObserver() != null) {
                rootLayout.getViewTreeObserver()
                        .addOnGlobalLayoutListener(keyboardLayoutListener);
            }
            keyboardListenersAttached = true;
        } catch (Throwable t) {

            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * Looks the root view up again by id before detaching the listener; the hidden latch is reset
     * even when nothing was attached.
     */
    public void removeKeyboardListeners(final int id) {
        try {
            if (keyboardListenersAttached) {
                ActivityStack activityStack = ActivityStack.instance;
                rootLayout = ActivityStack.instance.getCurrentActivity().findViewById(
                        id);
                if (rootLayout != null && rootLayout.getViewTreeObserver() != null) {
                    if (keyboardLayoutListener != null) {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(
                                keyboardLayoutListener);
                    }
                }

                keyboardListenersAttached = false;
            }
            keyboardHideEvent = true;
        } catch (Throwable t) {

            CrashReporter.instance.report(t, true);
        }
    }

    /**
     * super.onDestroy runs first; the stack removal is skipped when finish already did it.
     */
    @Override
    public void onDestroy() {

        try {
            super.onDestroy();

            //remove each activity destroyed from stack
            ActivityStack activityStack = ActivityStack.instance;
            if (activityStack.activities.contains(this))
                activityStack.activities.remove(this);

            // destroy keyboard layout listener
            if (keyboardListenersAttached) {
                rootLayout.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(keyboardLayoutListener);
            }
        } catch (final Exception e) {

            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Before pausing, the broadcaster of the latest live broadcast screen adds its notification,
     * which removeNotifications takes away on the next resume; the spinner is hidden after paused
     * is set.
     */
    @Override
    public void onPause() {
        try {
            addBroadcastToNotifications();
            super.onPause();
            paused = true;
            hideProgressBar();

        } catch (final Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Pushes this activity onto ActivityStack again. With a session, MainActivity reloads it, and
     * when the app cache exists and a socket was created the web socket reconnects with delay.
     * Without a session, any screen other than MainActivity restarts the app and finishes itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            ActivityStack activityStack = ActivityStack.instance;
            ActivityStack.instance.pushActivity(this);
            if (SessionManager.getInstance().activity != null) {
                if (this instanceof MainActivity) {
                    SessionManager.getInstance().activity.reload();
                }

                if (AppState.instance.cache != null) {
                    if (SessionManager.getInstance().activity.isSocketCreated()) {
                        SessionManager.getInstance().activity.getWebSocket().connectWithDelay(false, null);
                    }
                }

            } else // no session outside the main activity: restart the app
            {
                // Compared by exact class name, so unlike the instanceof check above, a subclass
                // of MainActivity also takes the restart path.
                if (!MainActivity.class.getName()
                        .equals(this.getClass()
                                .getName())) {
                    SessionManager.getInstance();
                    SessionManager.restartApp(this.getApplicationContext());
                    finish();
                }
            }
            NotificationHandler.instance.handleIntent(this);
            removeNotifications();
        } catch (Exception exception) {
            CrashReporter.instance.report(exception, true);
        }

        // Separate try, so a failure in the session block above still lets this part run.
        // BillingManager gets the activity only on these four screen types, and pending prompts
        // show only on main and live-end screens.
        try {
            if (this instanceof MainActivity || this instanceof UpdateUserActivity || this instanceof VipActivity
                    || this instanceof TopUpCoinsActivity) {
                BillingManager.getInstance().setActivity(this);
            }

            if (this instanceof MainActivity || this instanceof LiveVideoEndActivity) {
                AppPromptDialogs.instance.showPendingAction(this);
            }

        } catch (final Exception e) {
            CrashReporter.instance.report(e, true);
        }
        // Set outside both try blocks, so the flag clears even if the resume work failed.
        paused = false;
    }

    private void addBroadcastToNotifications() {
        ActivityStack activityStack = ActivityStack.instance;
        LiveVideoBroadcastActivity broadcastActivity = (LiveVideoBroadcastActivity) ActivityStack.instance.findLatestOf(LiveVideoBroadcastActivity.class);
        if (broadcastActivity != null && broadcastActivity.getBroadcaster() != null) {
            if (broadcastActivity.getBroadcaster() != null) {
                broadcastActivity.getBroadcaster()
                        .addNotification();
            }
        }
    }

    /**
     * An intent extra keepnotification holding the text true leaves the broadcast notification in
     * place.
     */
    private void removeNotifications() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            // don't remove notifications if notification keep alive
            if ("true".equals(getIntent().getExtras()
                    .getString("keepnotification"))) {
                return;
            }
        }
        ActivityStack activityStack = ActivityStack.instance;
        LiveVideoBroadcastActivity broadcastActivity = (LiveVideoBroadcastActivity) ActivityStack.instance.findLatestOf(LiveVideoBroadcastActivity.class);
        if (broadcastActivity != null && broadcastActivity.getBroadcaster() != null) {
            if (broadcastActivity.getBroadcaster() != null) {
                broadcastActivity.getBroadcaster()
                        .removeNotification();
            }
        }
    }

    /**
     * Only request code 11, the one requestPermission uses, is handled, and only the first result
     * is checked. An empty result array, as when the request is cancelled, counts as denied: a
     * toast is shown and onDenied runs.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        if (requestCode == 11) {
            if (this.iPermissionRequest != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.iPermissionRequest.onGranted();
                } else {
                    showToast(StringUtils.getString(this, R.string.permission_request_denied));
                    this.iPermissionRequest.onDenied();
                }
            }
        }
    }

    /**
     * Checks each permission and stops at the first one not granted. If all are granted, which
     * includes an empty array, onGranted runs at once; otherwise the system request starts and the
     * answer arrives in onRequestPermissionsResult.
     */
    public void requestPermission(final String[] permission, final PermissionCallback onRequestPermission) {
        boolean isGranted = true;
        this.iPermissionRequest = onRequestPermission;
        for (String p : permission) {
            if (ContextCompat.checkSelfPermission(this,
                    p) != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                break;
            }
        }
        if (isGranted == false) {
            ActivityCompat.requestPermissions(this, permission, 11);
        } else {
            this.iPermissionRequest.onGranted();
        }
    }

    /**
     * Every call first clears progressWillStart. A hide dismisses a showing dialog, a live-stream
     * show builds it at once, and a plain show waits 120 ms through DelayedSpinner; a hide during
     * that wait clears the flag so SpinnerStarter skips it. new Handler() binds to the calling
     * thread's looper, which the shown callers make the UI thread.
     */
    public void showPopupProgressSpinner(final Boolean show, final boolean liveStreamStyle)
    {
        try {
            progressWillStart = false;
            if (!show) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else if(liveStreamStyle) {
                showPopupProgressSpinner(liveStreamStyle);
            }
            //wait event with delay
            else {
                progressWillStart = true;
                new Handler().postDelayed(new DelayedSpinner(this, liveStreamStyle), 120);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /**
     * Dismisses any showing spinner, then reuses the shared dialog only if this activity owns it;
     * otherwise it builds a new one owned by this activity.
     */
    final void showPopupProgressSpinner(final boolean liveStreamStyle)
    {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (progressDialog == null || !this.equals(progressDialog.getOwnerActivity())) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View progressDialogLayout = getViewFromLayout(R.layout.popup_progressbar, null);


                if(liveStreamStyle){
                    ProgressBar progressBar = (ProgressBar)progressDialogLayout.findViewById(R.id.progressBar);
                    progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_live_stream));
                    progressBar.setIndeterminate(true);
                }
                builder.setView(progressDialogLayout);
                progressDialog = builder.create();
                progressDialog.setOwnerActivity(this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not-touch-modal lets touches outside the dialog reach the window behind it; with
                // no dimming and a transparent background only the spinner is visible.
                progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Back on key-up is forwarded to the owner activity's onBackPressed without being
                // consumed; the menu key is swallowed while the spinner shows.
                progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                progressDialog.getOwnerActivity().onBackPressed();
                            }
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                            return true; // consume the menu key
                        }
                        return false;
                    }
                });
            }
            progressDialog.show();
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

}
