/*
 * Serializable point record built by one of two constructors: the short one leaves address null
 * and coordinates at 0.0, the long one sets both. Several getters return a field stored under
 * another name, so read each getter before relying on it.
 */
package app.model;

import java.io.Serializable;

public class Poi implements Serializable {

    private long id;
    private String name;
    private String image;
    private String city;
    private double latitude, longitude;
    private String address;
    private double rating;


    public Poi(long id, String name, String image, String city, double rating) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.city = city;
        this.rating = rating;
    }

    public Poi(long id, String name, String image, String city, String address, double rating, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.city = city;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rating = rating;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns the rating field.
     */
    public double getDistance() {
        return rating;
    }

    public long getId() {
        return id;
    }


    /**
     * Returns the city field.
     */
    public String getImageUrl() {
        return city;
    }


    public double getLatitude() {
        return latitude;
    }


    public double getLongitude() {
        return longitude;
    }


    /**
     * getTitle returns image and getType returns name.
     */
    public String getTitle() {
        return image;
    }

    public String getType() {
        return name;
    }
}
