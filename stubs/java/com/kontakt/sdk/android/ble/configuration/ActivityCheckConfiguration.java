// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration.
package com.kontakt.sdk.android.ble.configuration;

public final class ActivityCheckConfiguration {
    /**
     * Carries no timeout or check period here, unlike the SDK's.
     */
    public static final ActivityCheckConfiguration DISABLED = new ActivityCheckConfiguration();

    private ActivityCheckConfiguration() {
    }
}
