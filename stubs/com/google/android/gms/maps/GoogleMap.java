// Stands in for com.google.android.gms.maps.GoogleMap of Play services' maps library
// (play-services-maps), whose map is drawn by the Play services app, which the host lacks. A plain
// view: one solid colour with each marker as a dot, placed around the camera's target by its zoom; a
// snapshot is that view's bitmap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment: its markers and its camera.
 */
public class GoogleMap {

    /**
     * Receives the map's picture.
     */
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    final View view;
    private final List<LatLng> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.rgb(0xCF, 0xE3, 0xC8));
                Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
                dot.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
                float density = getResources().getDisplayMetrics().density;
                // the world's width in pixels at this zoom, 256 dp at zoom 0
                double world = 256 * density * Math.pow(2, zoom);
                for (LatLng marker : markers) {
                    float x = (float) (getWidth() / 2 + (marker.longitude - target.longitude) / 360 * world);
                    float y = (float) (getHeight() / 2 - (marker.latitude - target.latitude) / 360 * world);
                    canvas.drawCircle(x, y, 8 * density, dot);
                }
            }
        };
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options.getPosition());
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        view.invalidate();
    }

    /**
     * Moves the camera at once: the plain view has no animation.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Draws the view into a bitmap and hands it to the callback on the main thread.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
