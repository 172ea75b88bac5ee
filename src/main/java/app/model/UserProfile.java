/*
 * Holds a user profile whose fields are set once by the constructor and never changed, since the
 * class has no setters. Only the id, name, surname, email and preview image have getters. The
 * remaining counts, place, dates, image strings and voted list exist only as part of the
 * serialized state.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable profile of the logged-in user, cached in the file "dataUser". Only the id, name,
 * surname, email and preview image can be read back.
 */
public class UserProfile implements Serializable {

    private long id;
    private String name, surname, email, preview, previewCover;
    private int nLikedMuseums, nLikedArtworks, nVotedMuseums;
    private String place, birthdate, gender;
    private String likedMuseumsImage, downloadedImage, votedImage, likedArtworksImage;
    /**
     * The list passed in is stored as is. Serialization succeeds only if every element of the list
     * is itself serializable.
     */
    private ArrayList<Poi> votedMuseums;

    public UserProfile(long id, String name, String surname, String email, String preview, String previewCover,
                       int nLikedMuseums, int nLikedArtworks, int nVotedMuseums, String place, String birthdate,
                       String gender, String likedMuseumsImage, String downloadedImage, String votedImage,
                       String likedArtworksImage, ArrayList<Poi> votedMuseums) {
        this.id = id;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.preview = preview;
        this.previewCover = previewCover;
        this.nLikedMuseums = nLikedMuseums;
        this.nLikedArtworks = nLikedArtworks;
        this.nVotedMuseums = nVotedMuseums;
        this.place = place;
        this.birthdate = birthdate;
        this.gender = gender;
        this.likedMuseumsImage = likedMuseumsImage;
        this.downloadedImage = downloadedImage;
        this.votedImage = votedImage;
        this.likedArtworksImage = likedArtworksImage;
        this.votedMuseums = votedMuseums;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the surname field; there is no separate last-name field.
     */
    public String getLastName() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns preview; previewCover has no getter.
     */
    public String getImageUrl() {
        return preview;
    }
}
