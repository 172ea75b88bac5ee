// Stand-in for play-services-maps: com.google.android.gms.maps.model.Cap (the end of a line).
package com.google.android.gms.maps.model;

public class Cap {
}
