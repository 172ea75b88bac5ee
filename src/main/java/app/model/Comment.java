package app.model;

import java.io.Serializable;

/**
 * Serializable museum floor: its name and the path of its plan image.
 */
public class Comment implements Serializable {

    private String author;
    private String text;


    public Comment(String author, String text) {
        this.author = author;
        this.text = text;
    }


    public String getFloor() {
        return author;
    }


    public String getPath() {
        return text;
    }

}
