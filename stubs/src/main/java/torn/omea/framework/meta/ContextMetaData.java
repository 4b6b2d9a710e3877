// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.meta;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import torn.omea.framework.core.OmeaPool;

public class ContextMetaData {

    private final Map<String, OmeaPool> pools = new LinkedHashMap<String, OmeaPool>();

    protected synchronized <P extends OmeaPool> P addPool(P pool) {
        if (pools.containsKey(pool.getId())) {
            throw new IllegalArgumentException("Pool already defined: " + pool.getId());
        }
        pools.put(pool.getId(), pool);
        return pool;
    }

    public synchronized OmeaPool getPool(String name) {
        return pools.get(name);
    }

    public synchronized Collection<OmeaPool> getPools() {
        return Collections.unmodifiableCollection(new java.util.ArrayList<OmeaPool>(pools.values()));
    }
}
