package app.model;

import java.io.Serializable;

/**
 * A score of -1 is the default only for the id-only constructor; the full constructor overwrites
 * it.
 */
public class Summary implements Serializable {
    private long id;
    private String name, subtitle, url, notes;
    private double score = -1, minValue, maxValue;
    private boolean active;

    /**
     * All fields except id and score keep their defaults.
     */
    public Summary(long id) {
        this.id = id;
    }

    public double getScore() {
        return score;
    }

    public long getId() {
        return id;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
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
