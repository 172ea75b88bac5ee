// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener.
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.List;

public interface EddystoneListener {
    void onEddystoneDiscovered(IEddystoneDevice eddystone, IEddystoneNamespace namespace);

    void onEddystonesUpdated(List<IEddystoneDevice> eddystones, IEddystoneNamespace namespace);

    void onEddystoneLost(IEddystoneDevice eddystone, IEddystoneNamespace namespace);
}
