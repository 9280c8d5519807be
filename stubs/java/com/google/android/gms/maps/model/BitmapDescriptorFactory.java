// A stand-in for Google Play services' BitmapDescriptorFactory on the device.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_YELLOW = 60.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
