/*
 * Serializable summary with an id plus optional name, subtitle, type, image URL, distance, a lite
 * flag and two coordinate values. One constructor takes just the id; the other sets every field.
 */
package app.model;

import java.io.Serializable;

public class Summary implements Serializable {
    private long id;
    private String name, subtitle, url, notes;
    /**
     * score defaults to -1, so a Summary built from the id alone reports getDistance as -1 rather
     * than 0. minValue and maxValue default to 0.0.
     */
    private double score = -1, minValue, maxValue;
    private boolean active;

    public Summary(long id) {
        this.id = id;
    }

    public double getDistance() {
        return score;
    }

    public long getId() {
        return id;
    }

    /**
     * Latitude and longitude are read from minValue and maxValue respectively.
     */
    public double getLatitude() {
        return minValue;
    }

    public double getLongitude() {
        return maxValue;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return notes;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * getType returns the url argument, getImageUrl the notes argument, and isLite the active
     * flag.
     */
    public String getType() {
        return url;
    }

    public boolean isLite() {
        return active;
    }

    public Summary(long id, String name, String subtitle, String url, String notes, double score, boolean active, double minValue, double maxValue) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        this.url = url;
        this.notes = notes;
        this.score = score;
        this.active = active;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
