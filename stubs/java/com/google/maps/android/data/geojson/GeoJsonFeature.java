// A stand-in for the maps utility library's GeoJsonFeature, part of the map overlay that Google
// Play services draws on the device: one feature's polygons, each a list of rings (the outer ring
// first, then its holes), and the style they are drawn with.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GeoJsonFeature {
    final List<List<List<LatLng>>> polygons;
    private GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();

    GeoJsonFeature(List<List<List<LatLng>>> polygons) {
        this.polygons = polygons;
    }

    public void setPolygonStyle(GeoJsonPolygonStyle polygonStyle) {
        this.polygonStyle = polygonStyle;
    }

    public GeoJsonPolygonStyle getPolygonStyle() {
        return polygonStyle;
    }
}
