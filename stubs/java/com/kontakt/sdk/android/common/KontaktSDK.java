// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.common.KontaktSDK (SDK set-up with the API key).
// The stand-in needs no key: the beacons in range come from the host (ProximityManager.setBeaconsInRange).
package com.kontakt.sdk.android.common;

public final class KontaktSDK {
    private KontaktSDK() {
    }

    public static KontaktSDK initialize(String apiKey) {
        return new KontaktSDK();
    }
}
