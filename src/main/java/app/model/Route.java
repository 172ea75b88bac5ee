/*
 * Serializable route record that gathers identity and text fields, distance and coordinate values,
 * a City region, an owner Banner and many lists (Link, Link2, Comment, Museum, Diary, Poi,
 * Category, ViewTimeTracker, indices). Five constructors fill overlapping subsets of fields, so
 * which getters return null or zero depends on which constructor built the object. Selection,
 * favorite, visited, rating, vote, vote count and update time can change later through setters;
 * all other fields are fixed after construction.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Route implements Serializable {
    /**
     * selected is never a constructor argument; it starts false and changes only through
     * setSelected.
     */
    private boolean selected = false;
    private long id;
    private String description, name, label, subtitle, title, code;
    private boolean enabled, paid;
    private double distance, lowerBound, upperBound, ratio, score;
    private City region;
    private Banner owner;
    private ArrayList<ViewTimeTracker> photos;
    private ArrayList<Category> categories;
    private ArrayList<Link> points;
    private ArrayList<Link2> links;
    private ArrayList<Integer> indices;
    private ArrayList<Comment> segments;
    private ArrayList<Museum> extras;
    private ArrayList<Diary> entries;
    private ArrayList<Poi> laps;
    private int rank;
    private boolean archived;
    private long updatedAt;

    public boolean isSelected() {
        return selected;
    }

    /**
     * isFavorite reads enabled, which only the full constructor sets; every other constructor
     * leaves it false.
     */
    public boolean isFavorite() {
        return enabled;
    }

    /**
     * paid is set by the three mid-sized constructors but not by the full one, so a route built by
     * the full constructor reports false here.
     */
    public boolean isPaid() {
        return paid;
    }

    public boolean isVisited() {
        return archived;
    }

    /**
     * Rating and vote are separate values: setRating and getRating use ratio, while setVote and
     * getVote use score.
     */
    public void setRating(double ratio) {
        this.ratio = ratio;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setFavorite(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The vote count is kept in the rank field, which getVoteCount reads back.
     */
    public void setVoteCount(int rank) {
        this.rank = rank;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVisited(boolean archived) {
        this.archived = archived;
    }

    public void setVote(double score) {
        this.score = score;
    }

    public ArrayList<Museum> getExtras() {
        return extras;
    }

    public double getRating() {
        return ratio;
    }

    /**
     * getBeacons returns the list stored as photos, and getCategory below returns the owner
     * Banner.
     */
    public ArrayList<ViewTimeTracker> getBeacons() {
        return photos;
    }

    public Banner getCategory() {
        return owner;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public City getRegion() {
        return region;
    }

    public ArrayList<Link> getDescriptions() {
        return points;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * getFloors returns the Comment list passed as segments; getNearItems further down returns the
     * Poi list passed as laps.
     */
    public ArrayList<Comment> getFloors() {
        return segments;
    }

    public long getId() {
        return id;
    }

    /**
     * getImageUrl returns description, which every constructor sets, as it does id and label.
     */
    public String getImageUrl() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Latitude and longitude come from lowerBound and upperBound, which only the two constructors
     * taking those doubles set. Routes built by the full or shorter constructors report 0.0 for
     * both.
     */
    public double getLatitude() {
        return lowerBound;
    }

    public double getLongitude() {
        return upperBound;
    }

    public int getVoteCount() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Poi> getNearItems() {
        return laps;
    }

    public ArrayList<Diary> getEntries() {
        return entries;
    }

    public ArrayList<Integer> getIndices() {
        return indices;
    }

    public ArrayList<Link2> getLinks() {
        return links;
    }

    /**
     * getOpeningTimes returns the Category list passed as categories.
     */
    public ArrayList<Category> getOpeningTimes() {
        return categories;
    }

    public String getLabel() {
        return label;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public double getVote() {
        return score;
    }

    /**
     * getWebsite returns the code argument of the full constructor and is null for routes built
     * any other way.
     */
    public String getWebsite() {
        return code;
    }

    /**
     * Minimal form that sets only id, label and description; name, lists and numbers stay at their
     * defaults.
     */
    public Route(long id, String label, String description) {
        this.id = id;
        this.label = label;
        this.description = description;
    }

    public Route(long id, String name, String label, String description, String subtitle, double distance, boolean paid) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.description = description;
        this.subtitle = subtitle;
        this.distance = distance;
        this.paid = paid;
    }

    public Route(long id, String name, String label, String description, String subtitle, double distance, boolean paid, double lowerBound, double upperBound) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.description = description;
        this.subtitle = subtitle;
        this.distance = distance;
        this.paid = paid;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Same as the previous constructor plus the owner Banner, so only this one and the full
     * constructor give getCategory a value.
     */
    public Route(long id, String name, String label, String description, String subtitle, Banner owner, double distance, boolean paid, double lowerBound, double upperBound) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.description = description;
        this.subtitle = subtitle;
        this.owner = owner;
        this.distance = distance;
        this.paid = paid;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Sets every list, the region, the owner and the rating and vote data, but not paid,
     * lowerBound or upperBound.
     */
    public Route(long id, String name, String label, ArrayList<Link> points, String description, String subtitle, double distance, boolean enabled, String title, ArrayList<Integer> indices, ArrayList<Link2> links, ArrayList<Comment> segments, String code, City region, Banner owner, ArrayList<ViewTimeTracker> photos, ArrayList<Museum> extras, ArrayList<Diary> entries, int rank, double ratio, ArrayList<Category> categories, double score, ArrayList<Poi> laps, boolean archived, long updatedAt) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.points = points;
        this.description = description;
        this.subtitle = subtitle;
        this.distance = distance;
        this.enabled = enabled;
        this.title = title;
        this.indices = indices;
        this.links = links;
        this.segments = segments;
        this.code = code;
        this.region = region;
        this.owner = owner;
        this.photos = photos;
        this.extras = extras;
        this.entries = entries;
        this.rank = rank;
        this.ratio = ratio;
        this.categories = categories;
        this.score = score;
        this.laps = laps;
        this.archived = archived;
        this.updatedAt = updatedAt;
    }
}
