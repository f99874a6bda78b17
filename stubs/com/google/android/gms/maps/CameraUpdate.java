// Stands in for com.google.android.gms.maps.CameraUpdate of Play services' maps library
// (play-services-maps), whose camera moves are carried out by the Play services app, which the host
// lacks. It holds the move for the stand-in map (see GoogleMap).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: a new target, and a new zoom or none.
 */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
