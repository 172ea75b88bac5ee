// Stand-in for play-services-maps: com.google.android.gms.maps.model.Polyline (a line on a GoogleMap).
// Caps, width, colour, joints and z-index only matter for drawing, which the stand-in does not do.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private List<PatternItem> pattern;
    private Object tag;
    private boolean clickable;

    // Made by GoogleMap.addPolyline.
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setEndCap(Cap endCap) {
    }

    public void setWidth(float width) {
    }

    public void setColor(int color) {
    }

    public void setJointType(int jointType) {
    }

    public void setZIndex(float zIndex) {
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }
}
