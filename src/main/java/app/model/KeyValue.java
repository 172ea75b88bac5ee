/*
 * Plain, non-serializable pair of two strings fixed at construction, read through getKey and
 * getValue.
 */
package app.model;

public class KeyValue {

    private String key;
    private String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }


    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
