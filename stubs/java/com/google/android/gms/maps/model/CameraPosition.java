// A stand-in for Google Play services' CameraPosition on the device: where the map's centre is.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
