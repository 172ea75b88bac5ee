// Stand-in for play-services-maps: com.google.android.gms.maps.model.Dot (a dot in a line pattern).
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
}
