// Stand-in for the Kontakt.io SDK (2.x): com.kontakt.sdk.android.ble.configuration.scan.ScanContext,
// a holder of scan settings. Only the app's ScanContextUtils uses it; the settings it does not
// name (RSSI calculator, profiles, filters, frame types) are held as plain objects.
package com.kontakt.sdk.android.ble.configuration.scan;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.Collection;

public final class ScanContext {
    /**
     * The built context reads the builder's fields live, so setters called after build() change it
     * too, while the SDK's ScanContext takes its own copy of each value when built.
     */
    private final Builder builder;

    private ScanContext(Builder builder) {
        this.builder = builder;
    }

    public ScanMode getScanMode() {
        return builder.scanMode;
    }

    public ScanPeriod getScanPeriod() {
        return builder.scanPeriod;
    }

    public ForceScanConfiguration getForceScanConfiguration() {
        return builder.forceScanConfiguration;
    }

    public ActivityCheckConfiguration getActivityCheckConfiguration() {
        return builder.activityCheckConfiguration;
    }

    public long getDevicesUpdateCallbackInterval() {
        return builder.devicesUpdateCallbackInterval;
    }

    public Object getRssiCalculator() {
        return builder.rssiCalculator;
    }

    public Collection<?> getObservedProfiles() {
        return builder.observedProfiles;
    }

    public Collection<IBeaconRegion> getIBeaconRegions() {
        return builder.iBeaconRegions;
    }

    public Collection<?> getIBeaconFilters() {
        return builder.iBeaconFilters;
    }

    public Collection<IEddystoneNamespace> getEddystoneNamespaces() {
        return builder.eddystoneNamespaces;
    }

    public Collection<?> getEddystoneFilters() {
        return builder.eddystoneFilters;
    }

    public Collection<?> getEddystoneFrameTypes() {
        return builder.eddystoneFrameTypes;
    }

    public static final class Builder {
        private ScanMode scanMode;
        private ScanPeriod scanPeriod;
        private ForceScanConfiguration forceScanConfiguration;
        private ActivityCheckConfiguration activityCheckConfiguration;
        private long devicesUpdateCallbackInterval;
        private Object rssiCalculator;
        private Collection<?> observedProfiles;
        private Collection<IBeaconRegion> iBeaconRegions;
        private Collection<?> iBeaconFilters;
        private Collection<IEddystoneNamespace> eddystoneNamespaces;
        private Collection<?> eddystoneFilters;
        private Collection<?> eddystoneFrameTypes;

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setScanPeriod(ScanPeriod scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        public Builder setForceScanConfiguration(ForceScanConfiguration configuration) {
            forceScanConfiguration = configuration;
            return this;
        }

        public Builder setActivityCheckConfiguration(ActivityCheckConfiguration configuration) {
            activityCheckConfiguration = configuration;
            return this;
        }

        public Builder setDevicesUpdateCallbackInterval(long interval) {
            devicesUpdateCallbackInterval = interval;
            return this;
        }

        public Builder setRssiCalculator(Object rssiCalculator) {
            this.rssiCalculator = rssiCalculator;
            return this;
        }

        public Builder setObservedProfiles(Collection<?> profiles) {
            observedProfiles = profiles;
            return this;
        }

        public Builder setIBeaconRegions(Collection<IBeaconRegion> regions) {
            iBeaconRegions = regions;
            return this;
        }

        public Builder setIBeaconFilters(Collection<?> filters) {
            iBeaconFilters = filters;
            return this;
        }

        public Builder setEddystoneNamespaces(Collection<IEddystoneNamespace> namespaces) {
            eddystoneNamespaces = namespaces;
            return this;
        }

        public Builder setEddystoneFilters(Collection<?> filters) {
            eddystoneFilters = filters;
            return this;
        }

        public Builder setRequiredEddystoneFrameTypes(Collection<?> frameTypes) {
            eddystoneFrameTypes = frameTypes;
            return this;
        }

        public ScanContext build() {
            return new ScanContext(this);
        }
    }
}
