/*
 * Serializable pair of strings; only label is readable, through getNumber, while title has no
 * getter.
 */
package app.model;

import java.io.Serializable;

public class Tag implements Serializable {
    private String title, label;

    public Tag(String title, String label) {
        this.title = title;
        this.label = label;
    }

    public String getNumber() {
        return label;
    }
}
