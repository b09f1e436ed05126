package com.google.android.gms.maps.model;

/** Stand-in (stubs/) for the maps library's MarkerOptions: where a marker stands. */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
