// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public class OmeaPoolSpace implements ObjectSpace {
    private final OmeaPool pool;

    public OmeaPoolSpace(OmeaPool pool) {
        this.pool = pool;
    }

    public OmeaPool getPool() {
        return pool;
    }

    public boolean isValid(Object object) {
        return object instanceof OmeaObjectId && pool.equals(((OmeaObjectId) object).getPool());
    }

    public Class<?> getObjectClass() {
        return OmeaObjectId.class;
    }

    public boolean equals(Object o) {
        return o instanceof OmeaPoolSpace && pool.equals(((OmeaPoolSpace) o).pool);
    }

    public int hashCode() {
        return pool.hashCode();
    }
}
