// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration.
package com.kontakt.sdk.android.ble.configuration;

public final class ForceScanConfiguration {
    public static final ForceScanConfiguration MINIMAL = new ForceScanConfiguration();

    private ForceScanConfiguration() {
    }
}
