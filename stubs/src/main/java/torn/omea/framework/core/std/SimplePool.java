// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public class SimplePool extends AbstractPool {

    public static final class Id implements OmeaObjectId {

        private final SimplePool pool;
        private final Object key;

        Id(SimplePool pool, Object key) {
            this.pool = pool;
            this.key = key;
        }

        public OmeaPool getPool() {
            return pool;
        }

        public Object getKey() {
            return key;
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).pool.equals(pool) && ((Id) o).key.equals(key);
        }

        public int hashCode() {
            return pool.hashCode() * 31 + key.hashCode();
        }

        public String toString() {
            return pool.getId() + ":" + key;
        }
    }

    private final Class<?> keyClass;

    public SimplePool(String id, Class<?> keyClass) {
        super(id);
        this.keyClass = keyClass;
    }

    public Class<?> getKeyClass() {
        return keyClass;
    }

    public Id getObjectId(Object key) {
        if (key instanceof Number && keyClass == Long.class) {
            key = ((Number) key).longValue();
        }
        if (!keyClass.isInstance(key)) {
            throw new IllegalArgumentException("Key of pool " + getId() + " must be " + keyClass.getName() + ": " + key);
        }
        return new Id(this, key);
    }
}
