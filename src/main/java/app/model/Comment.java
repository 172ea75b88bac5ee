package app.model;

import java.io.Serializable;

/**
 * Serializable comment made of an author and its text.
 */
public class Comment implements Serializable {

    private String author;
    private String text;


    public Comment(String author, String text) {
        this.author = author;
        this.text = text;
    }


    public String getAuthor() {
        return author;
    }


    public String getText() {
        return text;
    }

}
