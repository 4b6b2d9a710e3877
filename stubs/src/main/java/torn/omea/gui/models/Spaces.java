// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.Map;
import java.util.WeakHashMap;

import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;

public class Spaces {
    private static final Map<OmeaPool, OmeaPoolSpace> poolSpaces = new WeakHashMap<>();

    public static final ObjectSpace anything = object -> true;

    public static final ObjectSpace onlyNull = object -> object == null;

    public static ObjectSpace javaClass(final Class<?> c) {
        return new ObjectSpace() {
            public boolean isValid(Object object) {
                return c.isInstance(object);
            }

            public Class<?> getObjectClass() {
                return c;
            }
        };
    }

    public static ObjectSpace string() {
        return javaClass(String.class);
    }

    public static synchronized OmeaPoolSpace omeaPool(OmeaPool pool) {
        return poolSpaces.computeIfAbsent(pool, OmeaPoolSpace::new);
    }

    public static ObjectSpace union(final ObjectSpace... spaces) {
        if (spaces.length == 1) {
            return spaces[0];
        }
        return new ObjectSpace() {
            public boolean isValid(Object object) {
                for (ObjectSpace s : spaces) {
                    if (s.isValid(object)) {
                        return true;
                    }
                }
                return false;
            }

            public Class<?> getObjectClass() {
                Class<?> c = null;
                for (ObjectSpace s : spaces) {
                    Class<?> k = s.getObjectClass();
                    c = c == null || c == k ? k : Object.class;
                }
                return c == null ? Object.class : c;
            }
        };
    }
}
