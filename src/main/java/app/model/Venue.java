/*
 * Serializable place record with two construction paths: the full constructor fills contact,
 * category, rating, capacity, distance, tags, schedule, reviews, events and open, while the short
 * one sets only id, name, address, subtitle, score and coordinates. Fields the chosen constructor
 * skips stay null, 0 or false, and subtitle and score have no getter. Distance, visited, favorite,
 * capacity, open and rating can change later through setters.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Venue implements Serializable {

    private long id;
    private double latitude, longitude;
    private int capacity;
    private String name;
    private String category;
    private String address;
    private String imageUrl;
    private String phone;
    private double rating;
    private ArrayList<Link> links;
    private ArrayList<String> tags;
    private ArrayList<Category> reviews;
    private ArrayList<Poi> events;
    private Venue2 schedule;
    private String description;
    private double distance;
    /**
     * No constructor sets visited or favorite, so both start false.
     */
    private boolean visited = false;
    private boolean favorite = false;
    private boolean open = false;

    private String subtitle;
    private double score;

    public Venue(long id, String name, String address, double latitude, double longitude, ArrayList<Link> links,
                 String category, String imageUrl, String phone, double rating, int capacity, double distance,
                 ArrayList<String> tags, String description, Venue2 schedule, ArrayList<Category> reviews,
                 ArrayList<Poi> events, boolean open) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.links= links;
        this.imageUrl = imageUrl;
        this.phone = phone;
        this.rating = rating;
        this.capacity = capacity;
        this.category = category;
        this.distance = distance;
        this.tags = tags;
        this.description = description;
        this.schedule = schedule;
        this.reviews = reviews;
        this.events = events;
        this.open = open;
    }

    /**
     * After this constructor the list getters, getSchedule and getDescription return null, and
     * getDistance, getRating and getCapacity return 0.
     */
    public Venue(long id, String name, String address, String subtitle, double score, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.subtitle = subtitle;
        this.score = score;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns the phone argument; the address argument is read through getPreview.
     */
    public String getAddress() {
        return phone;
    }

    public String getDescription() {
        return description;
    }

    public double getDistance() {
        return distance;
    }

    public ArrayList<String> getTags() {
        return tags;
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

    public int getCapacity() {
        return capacity;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Poi> getEvents() {
        return events;
    }

    /**
     * Returns the category argument.
     */
    public String getPhone() {
        return category;
    }

    public String getPreview() {
        return address;
    }

    public ArrayList<Category> getReviews() {
        return reviews;
    }

    public Venue2 getSchedule() {
        return schedule;
    }

    public double getRating() {
        return rating;
    }

    /**
     * Returns the imageUrl argument.
     */
    public String getWebsite() {
        return imageUrl;
    }

    public boolean isVisited() {
        return visited;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isOpen() {
        return open;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }
}
