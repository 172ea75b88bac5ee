/*
 * Wraps a Kontakt SDK ProximityManager to range iBeacons and hand them to a single
 * BeaconsListener. The constructor initializes the SDK with the key and builds the manager plus a
 * service-ready hook. start() registers the listeners, configures the scan and connects. Once the
 * service is ready, the hook calls ReadyCallback.onDelay and begins scanning. Discovered, lost and
 * updated iBeacons all reach onBeaconsChanged as lists, while Eddystone events are only logged;
 * stop() halts scanning, release() disconnects and drops the manager, and static helpers compare
 * beacons by UUID, major and minor or map proximity to a numeric code.
 */
package app.beacon;

import android.content.Context;
import android.util.Log;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.configuration.scan.ScanMode;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.Proximity;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BeaconScanner {
    private ProximityManager proximityManager;
    private Context context;
    private BeaconsListener beaconsListener;
    private OnServiceReadyListener serviceReadyListener;
    private ReadyCallback callback;
    private int minProximity;
    private int maxProximity;
    private boolean ready = false;

    public BeaconScanner(Context context, ReadyCallback callback, BeaconsListener beaconsListener, String key, int minProximity, int maxProximity) {
        // The SDK is initialized with the key first, before the ProximityManager is built from the
        // context.
        KontaktSDK.initialize(key);
        this.context = context;
        this.callback = callback;
        this.beaconsListener = beaconsListener;
        proximityManager = new ProximityManager(this.context);
        // Runs after connect() in start() succeeds, so scanning begins only once the service is
        // ready rather than when start() returns.
        serviceReadyListener = new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                // The ready callback gets the value 1000 before scanning starts.
                BeaconScanner.this.callback.onDelay(1000);
                ready = true;
                proximityManager.startScanning();
            }
        };
        this.minProximity = minProximity;
        this.maxProximity = maxProximity;
    }

    /**
     * Codes rise with distance: IMMEDIATE gives 56, NEAR 57 and FAR 58, and any other proximity,
     * including an unknown one, falls through to 59.
     */
    public static int proximityCode(IBeaconDevice device) {
        if (device.getProximity() == Proximity.IMMEDIATE) {
            return 56;
        }
        if (device.getProximity() == Proximity.NEAR) {
            return 57;
        }
        if (device.getProximity() == Proximity.FAR) {
            return 58;
        }
        return 59;
    }

    private EddystoneListener eddystoneListener() {
        return new EddystoneListener() {
            @Override
            public void onEddystoneDiscovered(IEddystoneDevice iEddystoneDevice, IEddystoneNamespace iEddystoneNamespace) {
                Log.d("BeaconScanner", "onEddystoneDiscovered: ");

            }

            @Override
            public void onEddystoneLost(IEddystoneDevice iEddystoneDevice, IEddystoneNamespace iEddystoneNamespace) {
                Log.d("BeaconScanner", "onEddystoneLost: ");

            }

            @Override
            public void onEddystonesUpdated(List<IEddystoneDevice> list, IEddystoneNamespace iEddystoneNamespace) {
                Log.d("BeaconScanner", "onEddystonesUpdated: ");
            }
        };
    }

    /**
     * Every iBeacon event ends in onBeaconsChanged, so the listener gets one entry point for
     * discoveries, losses and periodic updates.
     */
    private IBeaconListener beaconListener() {
        return new IBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
                // Discovery and loss both arrive as a one-element list of the same shape, so the
                // call alone does not tell the receiver which event happened.
                ArrayList<IBeaconDevice> devices = new ArrayList<IBeaconDevice>();
                devices.add(iBeaconDevice);
                beaconsListener.onBeaconsChanged(devices);
            }

            @Override
            public void onIBeaconLost(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
                ArrayList<IBeaconDevice> devices = new ArrayList<IBeaconDevice>();
                devices.add(iBeaconDevice);
                beaconsListener.onBeaconsChanged(devices);
            }

            @Override
            public void onIBeaconsUpdated(List<IBeaconDevice> list, IBeaconRegion iBeaconRegion) {
                // The whole list is delivered once. An empty update makes no calls.
                if (list.size() > 0) {
                    // The SDK's list is copied into a new ArrayList because the listener signature
                    // takes an ArrayList.
                    beaconsListener.onBeaconsChanged(new ArrayList<IBeaconDevice>(list));
                }
            }
        };
    }

    /**
     * Major and minor are compared first, so the UUID strings are compared only when both numbers
     * match; a null proximity UUID on either device throws NullPointerException once that
     * comparison is reached.
     */
    public static boolean isSameBeacon(IBeaconDevice b1, IBeaconDevice b2) {
        return b1.getMajor() == b2.getMajor() && b1.getMinor() == b2.getMinor() && b1.getProximityUUID().toString().equals(b2.getProximityUUID().toString());
    }

    /**
     * Same test as isSameBeacon but on raw values: for example, equal UUIDs with majors 1 and 1
     * and minors 2 and 3 give false.
     */
    public static boolean isSameRegion(UUID u1, UUID u2, int maj1, int maj2, int min1, int min2) {
        return maj1 == maj2 && min1 == min2 && u1.toString().equals(u2.toString());
    }

    /**
     * After this the manager is null, so start() and stop() must not be called again because they
     * use it without a null check; isActive() still answers false.
     */
    public void release() {
        proximityManager.disconnect();
        proximityManager.disconnect();
        proximityManager = null;
        System.gc();
    }

    /**
     * Listeners and configuration are set before connect(), so they are in place when
     * onServiceReady starts scanning.
     */
    public void start() {
        proximityManager.setIBeaconListener(beaconListener());
        proximityManager.setEddystoneListener(eddystoneListener());
        // TimeUnit converts 3 seconds to 3000 ms for the device update callback interval, which
        // paces onIBeaconsUpdated.
        proximityManager.configuration()
                .scanMode(ScanMode.LOW_LATENCY)
                .scanPeriod(ScanPeriod.RANGING)
                .activityCheckConfiguration(ActivityCheckConfiguration.DISABLED)
                .forceScanConfiguration(ForceScanConfiguration.MINIMAL)
                .deviceUpdateCallbackInterval(TimeUnit.SECONDS.toMillis(3))
                .monitoringEnabled(false);
        proximityManager.connect(serviceReadyListener);
    }

    /**
     * The null check makes this the one method that is usable after release().
     */
    public boolean isActive() {
        return proximityManager != null && proximityManager.isConnected() && proximityManager.isScanning();
    }

    /**
     * Only scanning is stopped and the connection stays open; calling it when not scanning does
     * nothing.
     */
    public void stop() {
        if (proximityManager.isScanning())
            proximityManager.stopScanning();
    }

    public interface BeaconsListener {
        public void onBeaconsChanged(ArrayList<IBeaconDevice> beacons);
    }

    public interface ReadyCallback {
        public void onDelay(int time);
    }
}
