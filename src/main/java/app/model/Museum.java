/*
 * Every field except favorite comes from the single constructor; favorite starts false and only
 * setFavorite changes it. Getters hand back stored references, and many read a field stored under
 * another name, so check each getter before use.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable artwork record. Audios, descriptions, gallery and videos are held by reference.
 */
public class Museum implements Serializable {

    private long id;
    private long lastVisit;
    private boolean favorite = false;
    private String name;
    private String website;
    /**
     * -1 means no artwork code. The constructor always overwrites it.
     */
    private int distance = -1;
    private String city;
    private String phone;
    private String address;
    private String imageUrl;
    private int rating;
    private ArrayList<Venue2> hours;
    private ArrayList<Link> links;
    private ArrayList<Group> rooms;
    private ArrayList<Photo> photos;

    public Museum(long id, long lastVisit, String name, String address, String city, String imageUrl,
                  String phone, ArrayList<Link> links, ArrayList<Group> rooms, ArrayList<Photo> photos,
                  ArrayList<Venue2> hours, int distance, String website, int rating) {
        this.id = id;
        this.lastVisit = lastVisit;
        this.name = name;
        this.address = address;
        this.city = city;
        this.imageUrl = imageUrl;
        this.links = links;
        this.phone = phone;
        this.rooms = rooms;
        this.photos = photos;
        this.hours = hours;
        this.distance = distance;
        this.website = website;
        this.rating = rating;
    }

    /**
     * Returns the distance constructor argument.
     */
    public int getCode() {
        return distance;
    }

    /**
     * getAudios returns the photos list, and getDescriptions returns the links list.
     */
    public ArrayList<Photo> getAudios() {
        return photos;
    }

    public ArrayList<Link> getDescriptions() {
        return links;
    }

    public long getId() {
        return id;
    }

    public long getLastVisit() {
        return lastVisit;
    }

    public String getMuseumName() {
        return name;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Returns the rooms list.
     */
    public ArrayList<Group> getGallery() {
        return rooms;
    }

    /**
     * Returns the phone argument; the imageUrl field has no getter.
     */
    public String getImageUrl() {
        return phone;
    }

    /**
     * getSubtitle returns city and getTitle returns address; the name is read through
     * getMuseumName.
     */
    public String getSubtitle() {
        return city;
    }

    public String getTitle() {
        return address;
    }

    /**
     * Returns the hours list.
     */
    public ArrayList<Venue2> getVideos() {
        return hours;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Returns the rating argument.
     */
    public int getShowInApp() {
        return rating;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
