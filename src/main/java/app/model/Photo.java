/*
 * Serializable record of an id, caption and URL fixed at construction; only the URL has a getter.
 */
package app.model;

import java.io.Serializable;

public class Photo implements Serializable {

    private long id;
    private String caption;
    private String url;

    public Photo(long id, String caption, String url) {
        this.id = id;
        this.caption = caption;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
