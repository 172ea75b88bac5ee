// Stand-in for play-services-maps: com.google.android.gms.maps.model.Marker (a marker on a GoogleMap).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    // Made by GoogleMap.addMarker.
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only stores the icon and nothing is redrawn, whereas the real marker changes its drawn
     * image.
     */
    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    public void showInfoWindow() {
        map.openInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        if (isInfoWindowShown())
            map.openInfoWindow(null);
        map.getMarkers().remove(this);
    }
}
