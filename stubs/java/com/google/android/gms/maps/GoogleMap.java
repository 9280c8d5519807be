// A stand-in for Google Play services' GoogleMap on the device: it keeps the camera target, the
// listeners, the markers and the polygons in place of drawing them. userDrag and tapMarker let a
// test or run act as the user's finger.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();

    GoogleMap() {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        move(OnCameraMoveStartedListener.REASON_API_ANIMATION, update.target);
    }

    public void animateCamera(CameraUpdate update) {
        move(OnCameraMoveStartedListener.REASON_API_ANIMATION, update.target);
    }

    /** The user drags the map so that its centre comes to rest on target. */
    public void userDrag(LatLng target) {
        move(OnCameraMoveStartedListener.REASON_GESTURE, target);
    }

    private void move(int reason, LatLng target) {
        if (moveStartedListener != null)
            moveStartedListener.onCameraMoveStarted(reason);
        cameraPosition = new CameraPosition(target);
        if (idleListener != null)
            idleListener.onCameraIdle();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * The user taps a marker. Unless the click listener consumes the tap, the map centres on the
     * marker and shows its info window.
     */
    public void tapMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
            return;
        move(OnCameraMoveStartedListener.REASON_API_ANIMATION, marker.getPosition());
        marker.showInfoWindow();
    }

    public Polygon addPolygon(List<LatLng> points, List<List<LatLng>> holes, int fillColor) {
        Polygon polygon = new Polygon(points, holes, fillColor);
        polygons.add(polygon);
        return polygon;
    }

    /** Removes every marker and polygon. */
    public void clear() {
        markers.clear();
        polygons.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }
}
