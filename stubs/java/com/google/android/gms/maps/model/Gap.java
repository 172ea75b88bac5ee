// Stand-in for play-services-maps: com.google.android.gms.maps.model.Gap (a gap in a line pattern).
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
