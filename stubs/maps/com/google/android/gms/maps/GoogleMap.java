package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the maps library's GoogleMap: it renders nothing, it keeps the camera
 * position and the markers it is given.
 */
public class GoogleMap {

    private CameraPosition cameraPosition;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    public final void moveCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public final MarkerOptions addMarker(MarkerOptions options) {
        markers.add(options);
        return options;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final List<MarkerOptions> getMarkers() {
        return markers;
    }
}
