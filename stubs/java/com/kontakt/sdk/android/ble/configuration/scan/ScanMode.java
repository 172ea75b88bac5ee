// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.ble.configuration.scan.ScanMode.
package com.kontakt.sdk.android.ble.configuration.scan;

public enum ScanMode {
    LOW_LATENCY
}
