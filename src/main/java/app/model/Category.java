/*
 * Holds an integer id with a list of key/value pairs. The constructor keeps the list it is given,
 * and getPairs returns that same list object.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
    private int id;
    private ArrayList<KeyValue2> pairs;

    public Category(int id, ArrayList<KeyValue2> pairs) {
        this.id = id;
        this.pairs = pairs;
    }

    public int getId() {
        return id;
    }

    public ArrayList<KeyValue2> getPairs() {
        return pairs;
    }
}
