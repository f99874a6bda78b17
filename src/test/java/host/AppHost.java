package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as Android's launcher and activity manager would do it:
 * launches the launcher activity, runs the main looper while the app's own threads talk to its server, starts the
 * activities and services the app asks for, hands activity results back, and takes a picture of the screen.
 */
public final class AppHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
    private final Map<String, IBinder> binders = new HashMap<>();
    private final List<ServiceConnection> connected = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives the app a data folder named as on a device (its package name under the host's own folder), in place of
     * the test folder Robolectric names with random digits.
     */
    public AppHost() {
        try {
            File root;
            do {
                root = java.nio.file.Files.createTempDirectory("host").toFile();
            } while (root.getPath().contains("999"));
            Object loadedApk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
            ReflectionHelpers.setField(loadedApk, "mDataDirFile", new File(root, app.getPackageName()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the package's launcher activity. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent, -1);
    }

    /** The activity on top. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the app for the given time. */
    public void run(long millis) {
        pump(() -> false, millis);
    }

    /**
     * Runs the app until the condition holds or the time is up; tells whether it held. The time given is what an idle
     * machine needs; it waits three times as long, for a loaded one (the app works on its own threads and the stand-in's).
     */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        return pump(condition, 3 * millis);
    }

    private boolean pump(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Writes a PNG of what the top activity's window shows. */
    public File screenshot(File png) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private Activity start(Intent intent, int requestCode) {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass(intent), intent).setup();
        requestCodes.put(controller, requestCode);
        stack.push(controller);
        return controller.get();
    }

    /** Does what Android does for the app's requests since the last step. */
    private void follow() {
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent service; (service = shadowApp.getNextStartedService()) != null; ) startService(service);
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) finishTop();
        if (stack.isEmpty()) return;
        ShadowActivity top = shadowOf(stack.peek().get());
        // another package's screen that answers a request (the system's screen-capture consent, speech
        // input) waits for the test to answer it
        ShadowActivity.IntentForResult waiting = top.peekNextStartedActivityForResult();
        if (waiting != null && !ours(waiting.intent)) return;
        ShadowActivity.IntentForResult forResult = top.getNextStartedActivityForResult();
        Intent next = forResult != null ? forResult.intent : shadowApp.getNextStartedActivity();
        if (forResult != null) shadowApp.getNextStartedActivity();
        if (next != null && ours(next)) start(next, forResult != null ? forResult.requestCode : -1);
    }

    private boolean ours(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private void finishTop() {
        ActivityController<? extends Activity> done = stack.pop();
        ShadowActivity shadow = shadowOf(done.get());
        int requestCode = requestCodes.remove(done);
        done.pause().stop().destroy();
        if (stack.isEmpty()) return;
        ActivityController<? extends Activity> back = stack.peek();
        if (requestCode >= 0) {
            shadowOf(back.get()).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        back.restart().resume();
    }

    /** Creates and starts the service, and connects the app's bindings to it. */
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return;
        if (!binders.containsKey(component.getClassName())) {
            Service service = Robolectric.buildService(serviceClass(intent), intent).create().get();
            binders.put(component.getClassName(), service.onBind(intent));
            service.onStartCommand(intent, 0, binders.size());
        }
        IBinder binder = binders.get(component.getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (!connected.contains(connection)) {
                connected.add(connection);
                connection.onServiceConnected(component, binder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
