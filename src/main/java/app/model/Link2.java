/*
 * Serializable holder of three strings whose getters cross over: getName returns url, getLink
 * returns caption, and getImage returns title.
 */
package app.model;

import java.io.Serializable;

public class Link2 implements Serializable {
    private String url, caption, title;

    public Link2(String url, String caption, String title) {
        this.url = url;
        this.caption = caption;
        this.title = title;
    }

    public String getImage() {
        return title;
    }

    public String getLink() {
        return caption;
    }

    public String getName() {
        return url;
    }
}
