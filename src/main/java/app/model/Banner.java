/*
 * Serializable holder for a banner's id, title, image, subtitle and link, all fixed in the
 * constructor; only the image and title can be read back.
 */
package app.model;

import java.io.Serializable;

public class Banner implements Serializable {

    private long id;
    private String title;
    private String image;
    private String subtitle;
    private String link;

    public Banner(long id, String title, String image, String subtitle, String link) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.subtitle = subtitle;
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

}
