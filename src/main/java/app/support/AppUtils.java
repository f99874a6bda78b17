/*
 * Static helpers shared across the app: rewriting an endpoint so its host becomes a cached IP
 * address, checking whether an id is the signed-in profile or whether a service class is running,
 * handing out request ids from a shared counter, rounding decimals, and showing an anchored
 * tooltip over the current activity. resolveHost relies on lookupAddress and fills the static
 * hosts map, so each host is resolved once per process. Most helpers pass failures to
 * CrashReporter instead of throwing them.
 */
package app.support;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.erra.dating.app.R;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.image.LayoutUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUtils {

    /**
     * Shared state for nextRequestId; because it starts at 100 and is incremented before use, the
     * first id returned is 101.
     */
    public static int requestCounter = 100;

    /**
     * Host name to IP text, filled by resolveHost; nothing here removes entries, and it is a plain
     * HashMap with no locking.
     */
    public static Map<String, String> hosts = new HashMap<String, String>();


    /**
     * Takes the text from index 6 up to the next ':' after it, or else the next '/', as the host;
     * if neither is found, pos is -1 and substring throws, so the caught exception leaves the
     * endpoint unchanged. replaceAll treats the host as a regular expression and swaps every
     * occurrence.
     */
    public static String resolveHost(String endpoint) {
        try {
            int pos = endpoint.indexOf(":", 6);
            if (pos == -1)
                pos = endpoint.indexOf("/", 6);
            String host = endpoint.substring(6, pos);
            String ip = hosts.get(host);
            if (ip == null) {
                // lookupAddress returns null when resolution fails; getHostAddress then throws, so
                // nothing is cached and the endpoint comes back as given.
                InetAddress inet = lookupAddress(host);
                ip = inet.getHostAddress();
                hosts.put(host, ip);
            }
            endpoint = endpoint.replaceAll(host, ip);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        return endpoint;
    }


    /**
     * True only when the id is non-null and equals the profileInfo.userId in the current settings;
     * a missing settings or profileInfo object gives false.
     */
    public static boolean isCurrentUser(Long userId) {
        if (userId !=null
        && AppState.instance.settings != null
                && AppState.instance.settings.profileInfo!=null
                && userId.equals(AppState.instance.settings.profileInfo.userId))
            return true;

        return false;
    }

    public static boolean isServiceRunning(Context context,Class<?> serviceClass) {
        boolean isRunning = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service; entries are matched on the fully
            // qualified class name.
            List<ActivityManager.RunningServiceInfo> runningServices=manager.getRunningServices(Integer.MAX_VALUE);
            if(runningServices!=null){
                for (ActivityManager.RunningServiceInfo service : runningServices) {
                    if (service.service.getClassName().equals(serviceClass.getName())) {
                        isRunning=true;
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
        return isRunning;
    }


    public static String getServerBaseUrl() {
        return StringUtils.getString(R.string.server_base_url);
    }

    /**
     * Runs InetAddress.getByName on an AsyncTask background thread and waits on get(), so the
     * caller blocks until the lookup ends; a failure in either place yields null.
     */
    public static InetAddress lookupAddress(String hostname){
        AsyncTask<String, Void, InetAddress> task =   new AsyncTask<String, Void, InetAddress>() {
            protected InetAddress doInBackground(String... params) {
                InetAddress addr = null;
                try {
                    addr = InetAddress.getByName(params[0]);
                } catch (Exception e) {
                }
                return addr;
            }
        };
        try {
            return task.execute(hostname).get();
        }catch (Exception e){
        }
        return null;
    }

    /**
     * A counter used to generate unique request ids.
     */

    public static int nextRequestId() {
        // Pre-increment, so successive calls return 101, 102, 103 and so on; there is no
        // synchronization around the shared counter.
        if (++requestCounter > Integer.MAX_VALUE) requestCounter = 100;
        return requestCounter;
    }

    /**
     * Scales by 10^places, rounds with Math.round and divides back; e.g. roundTo(3.14159, 2):
     * 314.159 rounds to 314, giving 3.14. A negative places value throws IllegalArgumentException.
     */
    public static double roundTo(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public static void showTooltip(View view, String value, Tooltip.Gravity direction, int closeTimeout) {

        // The tooltip is built on ActivityStack's current activity rather than the view's own
        // context. It uses id 101 and closes on a touch inside or outside or after closeTimeout.
        // Its width is capped at the screen width minus 50dp.
        Tooltip.TooltipView tooltipView =
        Tooltip.make(
                ActivityStack.instance.getCurrentActivity(),
                new Tooltip.Builder(101)
                        .anchor(view, direction)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), closeTimeout)
                        .activateDelay(900)
                        .showDelay(400)
                        .text(value)
                        .maxWidth(LayoutUtils.getScreenSize(view.getContext()).x - LayoutUtils.dpToPx(view.getContext(), 50))
                        .withStyleId(R.style.ToolTipLayoutHoianStyle)
                        .withOverlay(true)
                        .build()
        );
        tooltipView.show();
    }
}
