// Stand-in for play-services-location: com.google.android.gms.location.LocationServices.
// The last fix is the one the host sets with setLastLocation (null until set), as a device's
// location service would report it.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return lastLocation;
        }
    };
    private static Location lastLocation;

    private LocationServices() {
    }

    /** Host side: the fix getLastLocation reports from now on (null: none). */
    public static void setLastLocation(Location location) {
        lastLocation = location;
    }
}
