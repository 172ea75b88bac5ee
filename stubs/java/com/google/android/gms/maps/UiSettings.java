// Stand-in for play-services-maps: com.google.android.gms.maps.UiSettings.
// The stand-in draws no controls, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
