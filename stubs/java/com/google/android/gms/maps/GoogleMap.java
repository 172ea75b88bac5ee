// Stand-in for play-services-maps: com.google.android.gms.maps.GoogleMap.
// It keeps what the app puts on it (markers, lines, camera, info window) and calls the app's
// listeners back; camera listeners run on the main looper after each camera move. It draws nothing.
// The methods under "Host side" are not in the real library: they stand for the user's touches.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private Marker infoWindowMarker;
    private View infoWindowView;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    // Map type and the my-location layer only matter for drawing.
    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null)
                    cameraChangeListener.onCameraChange(cameraPosition);
            }
        });
    }

    // No animation: the camera moves at once.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    // The visible area around the camera target for the view's size (the screen's before layout),
    // with 256 dp for the whole world at zoom 0; latitude is scaled by cos(latitude), not Mercator.
    public Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double lngSpan = Math.min(360.0, 360.0 * width / (256 * metrics.density * Math.pow(2, cameraPosition.zoom)));
        double latSpan = lngSpan * height / width * Math.cos(Math.toRadians(cameraPosition.target.latitude));
        LatLng target = cameraPosition.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - latSpan / 2, target.longitude - lngSpan / 2),
                new LatLng(target.latitude + latSpan / 2, target.longitude + lngSpan / 2))));
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    // Host side: what is on the map.

    /** The markers on the map, in the order they were added (Marker.remove takes one out). */
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The info window adapter's view for the open info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /** Opens the info window of a marker (null closes it); Marker.showInfoWindow calls this. */
    public void openInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindowView = null;
        if (marker != null && infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null)
                infoWindowView = infoWindowAdapter.getInfoContents(marker);
        }
    }

    // Host side: the user's touches.

    /** A tap on a marker. Unless the listener returns true, the camera centres on it and its info window opens. */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
            return;
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        if (marker.getTitle() != null || infoWindowAdapter != null)
            marker.showInfoWindow();
    }

    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** A tap on a line: only clickable lines report it. */
    public void clickPolyline(Polyline polyline) {
        if (polyline.isClickable() && polylineClickListener != null)
            polylineClickListener.onPolylineClick(polyline);
    }

    /** A tap on the map away from markers and lines: it closes the info window. */
    public void clickMap(LatLng point) {
        openInfoWindow(null);
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
