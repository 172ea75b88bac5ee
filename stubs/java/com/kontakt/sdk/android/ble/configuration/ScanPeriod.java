// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.ble.configuration.ScanPeriod.
package com.kontakt.sdk.android.ble.configuration;

public final class ScanPeriod {
    /** Scan all the time. */
    public static final ScanPeriod RANGING = new ScanPeriod();

    private ScanPeriod() {
    }
}
