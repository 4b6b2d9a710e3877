// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.util.ArrayList;
import java.util.List;

public final class TextUtils {

    private TextUtils() {
    }

    /** Splits at every separator, keeping empty segments. */
    public static String[] split(String s, char separator) {
        if (s == null) {
            return new String[] {""};
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i; (i = s.indexOf(separator, start)) >= 0; start = i + 1) {
            parts.add(s.substring(start, i));
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}
