/*
 * Serializable record for a place: a name, text fields, coordinates, an owner Banner, Category
 * photo lists, Poi segments, and score, rating, count and flag values. One constructor sets
 * everything except visible. Score, rating, count, active and visible can be changed afterwards
 * through setters; the remaining fields are fixed once built.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Reservation implements Serializable {
    private long id;
    private String name, address, title, city, country, postcode;
    private boolean locked, active, visible;
    private int rank, count;
    private double score, latitude, longitude, rating;
    private Banner owner;
    private ArrayList<Category> photos;
    private ArrayList<Poi> segments;

    /**
     * getAddress returns the country argument, getPhone the address argument, getPreview the title
     * argument and getWebsite the city argument. Callers must therefore pass constructor values in
     * the slots these getters read.
     */
    public String getAddress() {
        return country;
    }

    public double getScore() {
        return score;
    }

    public Banner getOwner() {
        return owner;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Poi> getSegments() {
        return segments;
    }

    public String getPhone() {
        return address;
    }

    public String getPreview() {
        return title;
    }

    public ArrayList<Category> getPhotos() {
        return photos;
    }

    public double getRating() {
        return rating;
    }

    public String getWebsite() {
        return city;
    }

    /**
     * visible is not a constructor parameter, so it stays false until setVisible is called.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Reports the locked flag passed to the constructor.
     */
    public boolean isInvited() {
        return locked;
    }

    public boolean isActive() {
        return active;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    /**
     * Argument order differs from field declaration order. rank and postcode are stored here but
     * have no getter in this class.
     */
    public Reservation(long id, String name, String title, String address, String city, String country, String postcode, ArrayList<Category> photos, double latitude, double longitude, Banner owner, int rank, boolean locked, int count, double score, double rating, ArrayList<Poi> segments, boolean active) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.address = address;
        this.city = city;
        this.country = country;
        this.postcode = postcode;
        this.photos = photos;
        this.latitude = latitude;
        this.longitude = longitude;
        this.owner = owner;
        this.rank = rank;
        this.locked = locked;
        this.count = count;
        this.score = score;
        this.rating = rating;
        this.segments = segments;
        this.active = active;
    }
}
