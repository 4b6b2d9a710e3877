/*
 * Turns repository codes into IDs by selecting id from p_pages or p_objects through the instance's
 * data connector. When caching is on, each found ID is remembered under the key table:code until
 * clear() empties the map. Lookup, query and store all run under one lock on the map, so
 * concurrent lookups wait for each other's queries. A code with no row throws PalioException and
 * is not remembered, so it is queried again on the next lookup.
 */
package palio;

import java.util.HashMap;

/** ID stron i obiektów repozytorium według ich kodów; pamiętane, gdy instancja buforuje kod. */
public final class ElementByCodeCache {

    private final Instance instance;

    private final boolean cache;

    private final HashMap ids = new HashMap();

    ElementByCodeCache(final Instance instance, final boolean cache) {
        this.instance = instance;
        this.cache = cache;
    }

    /** @param type rodzaj elementu: 2 - obiekt */
    public Long getElementByCode(final int type, final String code) throws PalioException {
        if (type != 2) {
            throw new PalioException("Unknown element type " + type);
        }
        return find("p_objects", code);
    }

    public Long getPage(final String code) throws PalioException {
        return find("p_pages", code);
    }

    void clear() {
        synchronized (ids) {
            ids.clear();
        }
    }

    private Long find(final String table, final String code) throws PalioException {
        synchronized (ids) {
            Long id = (Long) ids.get(table + ":" + code);
            if (id == null) {
                final Object[] row = instance.getDataConnector().readLine("select id from " + table + " where code = ?",
                        new Object[]{code});
                if (row == null) {
                    throw new PalioException("No element " + code + " in " + table);
                }
                id = (Long) row[0];
                if (cache) {
                    ids.put(table + ":" + code, id);
                }
            }
            return id;
        }
    }
}
