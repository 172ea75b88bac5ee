// Stand-in for the Kontakt.io SDK: com.kontakt.sdk.android.common.profile.IBeaconRegion (used as a type only).
package com.kontakt.sdk.android.common.profile;

public interface IBeaconRegion {
}
