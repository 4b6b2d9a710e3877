// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui;

import java.text.Collator;
import java.util.Comparator;

public class Comparators {
    private static final Collator collator = Collator.getInstance();

    @SuppressWarnings("unchecked")
    public static final Comparator<Object> comparable = (a, b) -> {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    };

    public static final Comparator<Object> default_ascending = (a, b) -> {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof String && b instanceof String) {
            return collator.compare(a, b);
        }
        if (a instanceof Comparable && (a.getClass().isInstance(b) || b.getClass().isInstance(a))) {
            try {
                return comparable.compare(a, b);
            } catch (ClassCastException e) {
                // fall back to the text form
            }
        }
        return collator.compare(String.valueOf(a), String.valueOf(b));
    };
}
