package app.model;

import java.io.Serializable;

/**
 * Serializable link made of a title and a url.
 */
public class Link implements Serializable {

    private String title;
    private String url;

    public Link(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

}
