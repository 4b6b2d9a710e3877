// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

public class Property {

    private final String key;
    private final Object value;

    public Property(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
