// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.ble.manager.configuration.GeneralConfigurator
// (what ProximityManager.configuration() returns). The settings change nothing in the stand-in:
// beacons are reported when the host changes them.
package com.kontakt.sdk.android.ble.manager.configuration;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.configuration.scan.ScanMode;

public class GeneralConfigurator {
    public GeneralConfigurator scanMode(ScanMode scanMode) {
        return this;
    }

    public GeneralConfigurator scanPeriod(ScanPeriod scanPeriod) {
        return this;
    }

    public GeneralConfigurator activityCheckConfiguration(ActivityCheckConfiguration configuration) {
        return this;
    }

    public GeneralConfigurator forceScanConfiguration(ForceScanConfiguration configuration) {
        return this;
    }

    public GeneralConfigurator deviceUpdateCallbackInterval(long intervalInMillis) {
        return this;
    }

    public GeneralConfigurator monitoringEnabled(boolean enabled) {
        return this;
    }
}
