/*
 * Serializable holder of an id, a list of HomeRow entries and a title, fixed at construction; the
 * title has no getter and getRows returns the stored list.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Home implements Serializable {

    private long id;
    private ArrayList<HomeRow> rows;
    private String title;

    public Home(long id, ArrayList<HomeRow> rows, String title) {
        this.id = id;
        this.rows = rows;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public ArrayList<HomeRow> getRows() {
        return rows;
    }

}
