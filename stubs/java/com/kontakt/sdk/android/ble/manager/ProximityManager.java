// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.ble.manager.ProximityManager.
// The radio is the host's: setBeaconsInRange puts beacons in range. Every connected manager that is
// scanning reports each change on the main looper: onIBeaconDiscovered for each new beacon,
// onIBeaconLost for each one gone, then onIBeaconsUpdated with all in range (when any). Beacons
// are told apart by equals(). Regions are not modelled (the region is null); no Eddystone is reported.
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.configuration.GeneralConfigurator;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import java.util.ArrayList;
import java.util.List;

public class ProximityManager {
    private static final List<IBeaconDevice> beaconsInRange = new ArrayList<>();
    private static final List<ProximityManager> scanningManagers = new ArrayList<>();
    private final GeneralConfigurator configurator = new GeneralConfigurator();
    private final List<IBeaconDevice> reported = new ArrayList<>();
    private IBeaconListener iBeaconListener;
    private boolean connected;
    private boolean scanning;

    public ProximityManager(Context context) {
    }

    /** Host side: the beacons now in range (an empty list: none). */
    public static void setBeaconsInRange(List<? extends IBeaconDevice> beacons) {
        beaconsInRange.clear();
        beaconsInRange.addAll(beacons);
        for (ProximityManager manager : scanningManagers)
            manager.postReport();
    }

    public GeneralConfigurator configuration() {
        return configurator;
    }

    public void setIBeaconListener(IBeaconListener listener) {
        iBeaconListener = listener;
    }

    public void setEddystoneListener(EddystoneListener listener) {
    }

    public void connect(final OnServiceReadyListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onServiceReady();
            }
        });
    }

    public void disconnect() {
        stopScanning();
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void startScanning() {
        if (!connected || scanning)
            return;
        scanning = true;
        scanningManagers.add(this);
        postReport();
    }

    public void stopScanning() {
        scanning = false;
        scanningManagers.remove(this);
        reported.clear();
    }

    public boolean isScanning() {
        return scanning;
    }

    private void postReport() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!scanning)
                    return;
                List<IBeaconDevice> inRange = new ArrayList<>(beaconsInRange);
                if (iBeaconListener != null) {
                    for (IBeaconDevice beacon : inRange)
                        if (!reported.contains(beacon))
                            iBeaconListener.onIBeaconDiscovered(beacon, null);
                    for (IBeaconDevice beacon : reported)
                        if (!inRange.contains(beacon))
                            iBeaconListener.onIBeaconLost(beacon, null);
                    if (!inRange.isEmpty())
                        iBeaconListener.onIBeaconsUpdated(inRange, null);
                }
                reported.clear();
                reported.addAll(inRange);
            }
        });
    }
}
