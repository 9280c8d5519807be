// A stand-in for Google Play services' Polygon on the device: a filled area the map keeps, its
// outer ring and its holes.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private final int fillColor;

    public Polygon(List<LatLng> points, List<List<LatLng>> holes, int fillColor) {
        this.points = points;
        this.holes = holes;
        this.fillColor = fillColor;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public int getFillColor() {
        return fillColor;
    }
}
