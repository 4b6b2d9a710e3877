// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui;

import java.text.Collator;
import java.util.Comparator;

public class Sorters {
    private static final Collator collator = Collator.getInstance();

    public static final Comparator<Object> default_ascending_toString =
            (a, b) -> collator.compare(String.valueOf(a), String.valueOf(b));
}
