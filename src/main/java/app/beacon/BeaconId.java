/*
 * Holds a beacon identity made of a UUID plus major and minor numbers, set by the constructor and
 * read back through getters; it implements Serializable so instances can go through Java
 * serialization.
 */
package app.beacon;

import java.io.Serializable;
import java.util.UUID;

public class BeaconId implements Serializable {
    private boolean active=false;
    private double nearThreshold=1.7;
    private double midThreshold=2.1;
    private double farThreshold=3;
    private double maxDistance=4;
    private double outerDistance=5;
    private UUID uuid;
    private int major;
    private int minor;

    /**
     * The UUID is stored as given, and null is not rejected here.
     */
    public BeaconId(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }
    public int getMajor() {
        return major;
    }
    public int getMinor() {
        return minor;
    }
    public UUID getUuid() {
        return uuid;
    }
}
