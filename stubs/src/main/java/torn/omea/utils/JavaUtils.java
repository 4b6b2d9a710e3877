// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.utils;

public class JavaUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
