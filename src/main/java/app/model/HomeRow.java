/*
 * Serializable row of title, subtitle, image, coordinates and a list of Route entries, all fixed
 * at construction; the Route list has no getter and shows up only in toString.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class HomeRow implements Serializable {
    
    private String title;
    private String subtitle;
    private String image;
    private ArrayList<Route> museums;
    private double latitude, longitude;

    public HomeRow(String title, String subtitle, String image,
                   ArrayList<Route> museums, double latitude, double longitude) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
        this.museums = museums;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getImage() {
        return image;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
    
    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }


    /**
     * Prints every field after a "Home_row" prefix; the museums part uses ArrayList's toString,
     * which prints each Route through its own toString.
     */
    @Override
    public String toString() {
        return "Home_row{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", image='" + image + '\'' +
                ", museums=" + museums +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
