/*
 * Shows a map either to view a given position or to pick the device's current position and send it
 * into a chat. onCreate checks Play services, reads MAP_ONLY_VIEW, LAT and LNG, and requests the
 * map asynchronously. When location permission and a provider exist, it also subscribes this
 * activity to location updates. onMapReady stores the map and marks the starting position, and in
 * send mode onLocationChanged marks each new fix and keeps latitude and longitude current. The
 * toolbar's okay icon then snapshots the map, uploads it as a JPEG and hands the file id with a
 * map message to the ChatInputController cached as CHAT_HANDLER.
 */
package com.mobile.eris.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.erra.dating.app.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.base.ui.BaseActivity;
import app.api.mapper.ActivityStack;
import app.chat.photo.ChatInputController;
import app.image.PhotoPicker;
import app.network.SslCertificateManager;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationMapActivity extends BaseActivity implements LocationListener, OnMapReadyCallback {

    /**
     * Null until onMapReady; showLocation and the okay click do nothing while it is null.
     */
    public GoogleMap map;
    /**
     * Read from MAP_ONLY_VIEW; when true, location updates are ignored and the send control is
     * hidden.
     */
    public boolean viewOnly = false;
    /**
     * Start from the LAT and LNG extras and are replaced by each fix in send mode; these values go
     * into the sent map message.
     */
    public Double latitude;
    public Double longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_location_map);
            final Criteria criteria = new Criteria();
            boolean success = true;
            // Any result other than SUCCESS shows the Play services error dialog and a toast, then
            // finishes the activity.
            int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (available == ConnectionResult.SUCCESS) {
            } else {
                success = false;
                GooglePlayServicesUtil.getErrorDialog(available, this, 0).show();
            }
            if (!success) {
                showToast("Map is not available on your phone");
                finish();
            }
            SslCertificateManager.instance.applyDefaultSocketFactory();
            final Toolbar toolbar = (Toolbar) findViewById(R.id.locationMapToolbar);
            viewOnly = getIntent().getExtras().getBoolean("MAP_ONLY_VIEW");
            // Bundle.getDouble returns 0.0 for a missing key, so an absent position reaches
            // onMapReady as 0.0 and no marker is drawn for it.
            latitude = getIntent().getExtras().getDouble("LAT");
            longitude = getIntent().getExtras().getDouble("LNG");
            if (latitude == null) {
                latitude = 0.0;
            }
            if (longitude == null) {
                longitude = 0.0;
            }
            // The map fragment comes from the layout; getMapAsync later calls onMapReady on this
            // activity.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map);
            SupportMapFragment supportMapFragment = null;
            if (fragment instanceof SupportMapFragment) {
                supportMapFragment = (SupportMapFragment) fragment;
            }
            supportMapFragment.getMapAsync(this);
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are considered; a null result means no location is read or
            // subscribed.
            final String bestProvider = locationManager.getBestProvider(criteria, true);
            boolean dangerousGranted = true;
            // Treated as denied only on API 23 and above when both coarse and fine location are
            // refused, so either grant is enough.
            if (Build.VERSION.SDK_INT >= 23&&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                dangerousGranted = false;
            }
            if (dangerousGranted && bestProvider != null) {
                try {
                    // The last known fix is applied at once, so the map need not wait for the
                    // first update. Updates are then requested with a 20000 ms minimum interval
                    // and a 0 m minimum distance.
                    Location location = locationManager.getLastKnownLocation(bestProvider);
                    if (location != null) {
                        onLocationChanged(location);
                    }
                    locationManager.requestLocationUpdates(bestProvider, 20000, 0, this);
                } catch (Exception ex) {
                    CrashReporter.instance.report(ex, true);
                }
            }
            final ImageView okayImg = (ImageView) findViewById(R.id.location_toolbar_okay_icon);
            // View mode hides the okay icon's parent container; send mode shows the icon and wires
            // the upload.
            if (viewOnly) {
                toolbar.setTitle(StringUtils.getString(R.string.map_location));
                ((View) okayImg.getParent()).setVisibility(View.GONE);
            } else {
                okayImg.setVisibility(View.VISIBLE);
                toolbar.setTitle(StringUtils.getString(R.string.map_send_location));
                // The chat input controller cached as CHAT_HANDLER is read once here and later
                // receives the uploaded map.
                final ChatInputController chatInputController = (ChatInputController) SessionManager.getInstance().cache.get("CHAT_HANDLER");
                getIntent().getExtras().getLong("PROFILE_ID");
                okayImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (map == null) {
                            return;
                        }
                        // Disabled before the snapshot so repeated taps start no second upload;
                        // nothing here enables it again.
                        okayImg.setEnabled(false);
                        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                // When the upload yields a file id, the attachment selection is
                                // replaced by that single id. A message such as
                                // "type=map[41.0,29.0]" is sent with it and the screen closes;
                                // with no controller, nothing is sent and the screen stays open.
                                PhotoPicker upload = new PhotoPicker(new PhotoPicker.UploadCallback() {
                                    @Override
                                    public void onFileId(Long fileId) {
                                        if (chatInputController != null) {
                                            chatInputController.attachmentController.selectedIds.clear();
                                            chatInputController.attachmentController.selectedIds.add(fileId);
                                            String message = "type=map[" + latitude + "," + longitude + "]";
                                            chatInputController.sendPendingImages(false, message);
                                            finish();
                                        }
                                    }
                                });
                                FileOutputStream out = null;
                                try {
                                    // The snapshot is written as a JPEG at quality 100 into a temp
                                    // file, and the upload gets that path followed by "|" and is
                                    // marked as a message file send. The finally block closes the
                                    // stream whether or not the write succeeded.
                                    File tmpFile = upload.createTempImageFile(ActivityStack.instance.getCurrentActivity());
                                    out = new FileOutputStream(tmpFile);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    upload.uploadType = "fileSendUploaderForMsg";
                                    upload.fromMessage = true;
                                    upload.upload(tmpFile.getAbsolutePath() + "|");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onDestroy() {
        // Removing the subscription stops the location manager from calling back into this
        // activity after it is destroyed.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Marks the starting position at zoom 14 only when both coordinates are nonzero, so a
        // position with a zero latitude or longitude is not shown.
        this.map = map;
        double lat = latitude;
        double lng = longitude;
        if (lat != 0.0 && lng != 0.0) {
            showLocation(lat, lng, false);
        }
    }

    /**
     * Adds a marker at the position and centres the camera on it, also animating to zoom 14 unless
     * nearest is true. Each call adds a new marker and keeps the earlier ones, and nothing happens
     * before the map is ready.
     */
    public final void showLocation(double lat, double lng, boolean nearest) {
        LatLng position = new LatLng(lat, lng);
        if (map != null) {
            map.addMarker(new MarkerOptions().position(position));
            map.moveCamera(CameraUpdateFactory.newLatLng(position));
            if (!nearest) {
                CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(position, 14f);
                map.animateCamera(zoom);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // View mode keeps the given position. In send mode each fix is marked without changing the
        // zoom and is stored, even before the map is ready.
        if (!viewOnly) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            showLocation(lat, lng, true);
            latitude = lat;
            longitude = lng;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow only closes the screen before the default handling runs.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
