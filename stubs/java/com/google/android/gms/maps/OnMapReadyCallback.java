// A stand-in for Google Play services' OnMapReadyCallback on the device.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
