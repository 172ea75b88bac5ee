package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable city with name, coordinates, POI tags and zone labels.
 */
public class City implements Serializable {

    private String name;
    private double latitude, longitude;
    private ArrayList<Tag> pois;
    private ArrayList<Label> zones;

    public City(String name, double latitude, double longitude, ArrayList<Tag> pois, ArrayList<Label> zones) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pois = pois;
        this.zones = zones;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Label> getZones() {
        return zones;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public ArrayList<Tag> getPois() {
        return pois;
    }

    /**
     * This constructor leaves name null and latitude and longitude at 0.0.
     */
    public City(ArrayList<Tag> pois, ArrayList<Label> zones) {
        this.pois = pois;
        this.zones = zones;
    }
}
