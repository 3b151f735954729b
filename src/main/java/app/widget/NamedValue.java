/*
 * Plain holder of a key and a display name, read through public fields.
 */
package app.widget;

// An id with a name; the second constructor argument is not kept.
public final class NamedValue {
    public final String key;
    public final String value;

    public NamedValue(String key, String url, String name) {
        this.key = key;
        // value comes from name, the third argument.
        this.value = name;
    }
}
