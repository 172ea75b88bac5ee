/*
 * Builds changed copies of a ScanContext. cloneBuilder copies the listed settings of a source
 * context into a new, unbuilt ScanContext.Builder. cloneWithNewSpaces starts from that builder,
 * swaps in new iBeacon regions and Eddystone namespaces, and builds the result.
 */
package com.kontakt.sdk.android.ble.util;

import com.kontakt.sdk.android.ble.configuration.scan.ScanContext;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;
import com.kontakt.sdk.android.common.util.SDKPreconditions;

import java.util.Collection;

public class ScanContextUtils {

    /**
     * Returns the builder unbuilt so a caller can override any setting before build(). src is not
     * null-checked here, so a null src throws NullPointerException at the first getter.
     */
    public static ScanContext.Builder cloneBuilder(final ScanContext src) {
        return new ScanContext.Builder()
                .setScanMode(src.getScanMode())
                .setScanPeriod(src.getScanPeriod())
                .setForceScanConfiguration(src.getForceScanConfiguration())
                .setActivityCheckConfiguration(src.getActivityCheckConfiguration())
                .setDevicesUpdateCallbackInterval(src.getDevicesUpdateCallbackInterval())
                .setRssiCalculator(src.getRssiCalculator())
                .setObservedProfiles(src.getObservedProfiles())
                .setIBeaconRegions(src.getIBeaconRegions())
                .setIBeaconFilters(src.getIBeaconFilters())
                .setEddystoneNamespaces(src.getEddystoneNamespaces())
                .setEddystoneFilters(src.getEddystoneFilters())
                .setRequiredEddystoneFrameTypes(src.getEddystoneFrameTypes());
    }

    public static ScanContext cloneWithNewSpaces(final ScanContext src,
                                                 final Collection<IBeaconRegion> ibeaconRegions,
                                                 final Collection<IEddystoneNamespace> namespaces) {
        // All three arguments are checked before any copying starts, including the two collections
        // that replace the copied ones.
        SDKPreconditions.checkNotNull(src);
        SDKPreconditions.checkNotNull(ibeaconRegions);
        SDKPreconditions.checkNotNull(namespaces);

        // The two setters after cloneBuilder replace the regions and namespaces copied from src.
        // Every other setting keeps its value from src.
        return ScanContextUtils.cloneBuilder(src)
                .setIBeaconRegions(ibeaconRegions)
                .setEddystoneNamespaces(namespaces)
                .build();
    }
}
