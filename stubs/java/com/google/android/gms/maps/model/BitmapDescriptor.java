// A stand-in for Google Play services' BitmapDescriptor on the device: a marker icon, here only
// the hue of the default pin.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
