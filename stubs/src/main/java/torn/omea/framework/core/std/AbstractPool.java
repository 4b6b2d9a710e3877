// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core.std;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import torn.omea.framework.core.OmeaPool;

public abstract class AbstractPool implements OmeaPool {

    private final String id;
    private final Map<String, Class<?>> attributes = new LinkedHashMap<String, Class<?>>();
    private final Map<String, OmeaPool> references = new LinkedHashMap<String, OmeaPool>();

    protected AbstractPool(String id) {
        this.id = id;
    }

    public AbstractPool addAttribute(String slot, Class<?> type) {
        checkFree(slot);
        attributes.put(slot, type);
        return this;
    }

    public AbstractPool addReference(String slot, OmeaPool target) {
        checkFree(slot);
        references.put(slot, target);
        return this;
    }

    private void checkFree(String slot) {
        if (attributes.containsKey(slot) || references.containsKey(slot)) {
            throw new IllegalArgumentException("Slot " + slot + " already defined in pool " + id);
        }
    }

    public String getId() {
        return id;
    }

    public boolean isAttribute(String slot) {
        return attributes.containsKey(slot);
    }

    public boolean isReference(String slot) {
        return references.containsKey(slot);
    }

    public Class<?> getAttributeClass(String slot) {
        return attributes.get(slot);
    }

    public OmeaPool getReferencedPool(String slot) {
        return references.get(slot);
    }

    public Collection<String> getSlotCollection() {
        Collection<String> slots = new java.util.ArrayList<String>(attributes.keySet());
        slots.addAll(references.keySet());
        return Collections.unmodifiableCollection(slots);
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && id.equals(((AbstractPool) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
