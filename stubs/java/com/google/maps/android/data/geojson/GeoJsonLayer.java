// A stand-in for the maps utility library's GeoJsonLayer, the map overlay that Google Play
// services draws on the device: it reads a FeatureCollection's Polygon and MultiPolygon features
// ([longitude, latitude] positions) and puts their rings, in each feature's fill colour, on the
// GoogleMap stand-in.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonLayer {
    private final GoogleMap map;
    private final List<GeoJsonFeature> features = new ArrayList<>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJson) {
        this.map = map;
        try {
            // Only a FeatureCollection is read here, and any other top-level object fails with
            // IllegalArgumentException. The library's layer also accepts a single Feature or
            // geometry.
            JSONArray items = geoJson.getJSONArray("features");
            for (int i = 0; i < items.length(); i++) {
                JSONObject geometry = items.getJSONObject(i).optJSONObject("geometry");
                List<List<List<LatLng>>> polygons = new ArrayList<>();
                if (geometry != null) {
                    String type = geometry.getString("type");
                    JSONArray coordinates = geometry.getJSONArray("coordinates");
                    // Point, LineString and other geometries give a feature with no polygons here,
                    // while the library draws those too.
                    if (type.equals("Polygon"))
                        polygons.add(rings(coordinates));
                    else if (type.equals("MultiPolygon"))
                        for (int p = 0; p < coordinates.length(); p++)
                            polygons.add(rings(coordinates.getJSONArray(p)));
                }
                features.add(new GeoJsonFeature(polygons));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("GeoJSON could not be read", e);
        }
    }

    private static List<List<LatLng>> rings(JSONArray polygon) throws JSONException {
        List<List<LatLng>> rings = new ArrayList<>();
        for (int r = 0; r < polygon.length(); r++) {
            JSONArray positions = polygon.getJSONArray(r);
            List<LatLng> ring = new ArrayList<>();
            for (int i = 0; i < positions.length(); i++) {
                JSONArray position = positions.getJSONArray(i);
                ring.add(new LatLng(position.getDouble(1), position.getDouble(0)));
            }
            rings.add(ring);
        }
        return rings;
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return features;
    }

    public void addLayerToMap() {
        for (GeoJsonFeature feature : features)
            for (List<List<LatLng>> rings : feature.polygons)
                if (!rings.isEmpty())
                    map.addPolygon(rings.get(0), rings.subList(1, rings.size()), feature.getPolygonStyle().getFillColor());
    }
}
