package app.model;

import java.io.Serializable;

/**
 * Serializable description block made of a title and its content.
 */
public class Link implements Serializable {

    private String title;
    private String url;

    public Link(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getContent() {
        return url;
    }

    public String getTitle() {
        return title;
    }

}
