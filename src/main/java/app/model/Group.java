/*
 * Pairs a title string with a list of Link items. getPath returns that title, and getItems returns
 * the list passed to the constructor.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable {
    private String title;
    private ArrayList<Link> items;

    public Group(String title, ArrayList<Link> items) {
        this.title = title;
        this.items = items;
    }

    public ArrayList<Link> getItems() {
        return items;
    }

    public String getPath() {
        return title;
    }
}
