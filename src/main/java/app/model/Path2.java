/*
 * Serializable description of a path: id, name, logo and text, lists of Link points, Link2 links
 * and Track objects, a City region, a length, and three integers used for elevation and level. Two
 * constructors fill it. The shorter one sets only id, name, points, the two elevation integers,
 * level and logo, leaving the lists, region and description null and length zero. Getters return
 * the stored references directly, and toString summarizes id, name, description, tracks and logo.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Path2 implements Serializable {
    private int id, start, end, level;
    private String name, logo, description;
    private ArrayList<Link> points;
    private ArrayList<Link2> links;
    private ArrayList<Track> tracks;
    private double length;
    private City region;
    private boolean dirty = false;

    public Path2(int id, String name, ArrayList<Link> points, String logo, double length, int start, int end, int level, ArrayList<Track> tracks, ArrayList<Link2> links, City region, String description) {
        this.id = id;
        this.name = name;
        this.points = points;
        this.logo = logo;
        this.length = length;
        this.start = start;
        this.end = end;
        this.level = level;
        this.tracks = tracks;
        this.links = links;
        this.region = region;
        this.description = description;
    }

    public City getRegion() {
        return region;
    }

    public ArrayList<Link> getDescriptions() {
        return points;
    }

    /**
     * Computes start minus end, that is getMaxElevation minus getMinElevation. With start 1200 and
     * end 800 it yields 400, and it goes negative if end exceeds start.
     */
    public int getElevation() {
        return start - end;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the level field, not length; the double length passed to the long constructor has no
     * getter here.
     */
    public int getTotalLength() {
        return level;
    }

    public String getLogo() {
        return logo;
    }

    public int getMaxElevation() {
        return start;
    }

    public int getMinElevation() {
        return end;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public String getWebsite() {
        return description;
    }

    @Override
    public String toString() {
        return "Path{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", tracks=" + tracks +
                ", logo=" + logo +
                '}';
    }

    /**
     * Objects built by this constructor have null tracks, so getTracks returns null and toString
     * prints tracks=null.
     */
    public Path2(int id, String name, ArrayList<Link> points, int start, int end, int level, String logo) {
        this.id = id;
        this.name = name;
        this.points = points;
        this.start = start;
        this.end = end;
        this.level = level;
        this.logo = logo;
    }
}
