// A stand-in for the maps utility library's GeoJsonPolygonStyle, part of the map overlay that
// Google Play services draws on the device: how a feature's polygons are filled.
package com.google.maps.android.data.geojson;

public class GeoJsonPolygonStyle {
    private int fillColor;

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
