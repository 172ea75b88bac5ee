// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.ble.connection.OnServiceReadyListener.
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {
    void onServiceReady();
}
