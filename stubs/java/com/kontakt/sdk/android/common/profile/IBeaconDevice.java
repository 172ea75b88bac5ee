// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.common.profile.IBeaconDevice (a beacon in range).
// The host implements it for the beacons it puts in range (ProximityManager.setBeaconsInRange).
package com.kontakt.sdk.android.common.profile;

import com.kontakt.sdk.android.common.Proximity;

import java.util.UUID;

public interface IBeaconDevice {
    UUID getProximityUUID();

    int getMajor();

    int getMinor();

    String getUniqueId();

    double getDistance();

    Proximity getProximity();
}
