// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.common.Proximity (how near a beacon is).
package com.kontakt.sdk.android.common;

public enum Proximity {
    IMMEDIATE, NEAR, FAR, UNKNOWN
}
