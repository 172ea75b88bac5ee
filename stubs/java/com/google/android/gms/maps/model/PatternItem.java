// Stand-in for play-services-maps: com.google.android.gms.maps.model.PatternItem (a piece of a line pattern).
package com.google.android.gms.maps.model;

public class PatternItem {
}
