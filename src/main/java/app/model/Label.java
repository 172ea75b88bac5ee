/*
 * Serializable key and value string pair whose only getter, getEmail, returns the value.
 */
package app.model;

import java.io.Serializable;

public class Label implements Serializable {

    private String key;
    private String value;

    public Label(String key, String value) {
        this.key = key;
        this.value = value;
    }


    public String getEmail() {
        return value;
    }

}
