// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.util.Objects;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static Object[] join(Object[] a, Object[] b) {
        Object[] r = new Object[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static int indexOf(Object[] array, Object o) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (Objects.equals(array[i], o)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean contains(Object[] array, Object o) {
        return indexOf(array, o) >= 0;
    }
}
