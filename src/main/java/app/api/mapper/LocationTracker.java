/*
 * Obtains the device position once permissions allow and turns it into a query-string fragment
 * holding the coordinates and a reverse-geocoded address. Construction starts a fresh location
 * request. Results from that request, from a later permission grant or from a last-known fix all
 * go into updateLocation, which rebuilds params until an address is found and then ignores further
 * positions. Without both permissions, a prompt is scheduled 90 seconds later. Errors inside
 * requestLocation and updateLocation are reported to CrashReporter rather than thrown.
 */
package app.api.mapper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import app.base.ui.BaseActivity;
import app.support.CrashReporter;
import app.support.SessionManager;

import com.mobile.eris.activity.MainActivity;

import java.util.List;
import java.util.Locale;

public class LocationTracker {

    /**
     * Query fragment read through getParams; it is empty until the first usable position arrives
     * and is replaced on each accepted update.
     */
    public StringBuilder params;
    /**
     * Once true, updateLocation returns early, so params and lastLocation stay fixed at the first
     * position that geocoded.
     */
    public boolean addressFound = false;
    public AppUtils.GeoPoint lastLocation;

    public LocationTracker() {
        params = new StringBuilder();
        requestLocation(false);
    }

    public MainActivity getActivity() {
        return SessionManager.getInstance().activity;
    }

    /**
     * With last set, the cached fix is read at once; otherwise a new one is requested through a
     * callback. Either path needs both location permissions already granted.
     */
    public final void requestLocation(boolean last) {
        try {
            boolean granted = (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            if (granted) {
                if (last) {
                    Location location = AppUtils.findLastKnownLocation(getActivity());
                    // use the last known location if there is one
                    if (location != null) {
                        updateLocation(new AppUtils.GeoPoint(location.getLatitude(), location.getLongitude()));
                    }
                } else {
                    AppUtils.requestLocation(getActivity(), new AppUtils.LocationCallback() {
                        @Override
                        public void onLocation(AppUtils.GeoPoint location) {
                            updateLocation(location);
                        }
                    });
                }
            } else {
                // ask for the location permissions after 1.5 minutes
                final Handler handler = new Handler();
                // The Handler binds to the calling thread's looper, so this code must run on a
                // thread that has one. getActivity is read when the delay ends, so the activity
                // current at that moment asks for permission.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        getActivity().requestPermission(new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                },
                                new BaseActivity.PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        AppUtils.requestLocation(getActivity(), new AppUtils.LocationCallback() {
                                            @Override
                                            public void onLocation(AppUtils.GeoPoint location) {
                                                updateLocation(location);
                                            }
                                        });
                                    }

                                    // A denial is neither retried nor recorded, and the tracker
                                    // keeps whatever params it has.
                                    @Override
                                    public void onDenied() {

                                    }
                                });
                    }
                }, 90000);
            }
        } catch (Exception e) {
            CrashReporter.reportError(e);
        }
    }

    public String getParams() {
        return params.toString();
    }

    /**
     * Coordinates come first, and address fields follow only when the geocoder returns a result.
     * For example, latitude 48.85 and longitude 2.35 give "&latitude=48.85&longitude=2.35", then
     * "&countryCode=...&adminArea=...". An empty result leaves addressFound false, so the next
     * position tries again.
     */
    public final void updateLocation(AppUtils.GeoPoint location) {
        try {
            // A null point, or one whose longitude is exactly 0, is ignored and leaves params as
            // they were.
            if (location != null && location.longitude != 0) {
                if (addressFound) return;
                lastLocation = location;
                params = new StringBuilder();

                params.append("&latitude=" + location.latitude + "&");
                params.append("longitude=" + location.longitude);

                // The English locale keeps names the same whatever the device language.
                // getFromLocation blocks during the lookup and can throw IOException, which the
                // catch below reports.
                Geocoder geoCoder = new Geocoder(getActivity().getApplicationContext(), Locale.ENGLISH);
                List<android.location.Address> geocodes = geoCoder.getFromLocation(location.latitude, location.longitude, 1);
                if (geocodes != null && geocodes.size() > 0) {
                    params.append("&countryCode=" + encodeParam(geocodes.get(0).getCountryCode()) + "&");
                    params.append("countryName=" + encodeParam(geocodes.get(0).getCountryName()) + "&");
                    params.append("locality=" + encodeParam(geocodes.get(0).getLocality()) + "&");
                    params.append("adminArea=" + encodeParam(geocodes.get(0).getAdminArea()));
                    addressFound = true;
                }

            }
        } catch (Throwable e) {

            CrashReporter.reportError(e);
        }
    }

    /**
     * Null becomes an empty string and every & becomes ^, so "A&B" turns into "A^B" and cannot
     * start a new parameter; other characters stay unchanged.
     */
    private static String encodeParam(String value) {
        return value == null ? "" : value.replaceAll("\\&", "\\^");
    }
}
