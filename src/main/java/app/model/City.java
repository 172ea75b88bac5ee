/*
 * Values come only through the two constructors and never change afterwards; the list getters
 * return the stored lists themselves, so edits to a returned list show up in this object.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable contact details: address, coordinates, phone numbers (Tag) and e-mails (Label).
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

    /**
     * Returns the name constructor argument.
     */
    public String getAddress() {
        return name;
    }

    public ArrayList<Label> getEmails() {
        return zones;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public ArrayList<Tag> getPhones() {
        return pois;
    }

    /**
     * Leaves name null and latitude and longitude at 0.0, so getAddress returns null and the
     * coordinates read as 0.0.
     */
    public City(ArrayList<Tag> pois, ArrayList<Label> zones) {
        this.pois = pois;
        this.zones = zones;
    }
}
