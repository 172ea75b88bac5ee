/*
 * Serializable holder of one key string and one value string, each set once by the constructor and
 * read through its own getter.
 */
package app.model;

import java.io.Serializable;

public class KeyValue2 implements Serializable {
    private String key, value;

    public KeyValue2(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }
}
