/*
 * Serializable venue with id, name, city and phone. getPath returns the city argument and getType
 * the phone argument, while id and name have no getter.
 */
package app.model;

import java.io.Serializable;

public class Venue2 implements Serializable {
    private long id;
    private String name, city, phone;

    public Venue2(long id, String name, String city, String phone) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.phone = phone;
    }

    public String getPath() {
        return city;
    }

    public String getType() {
        return phone;
    }
}
