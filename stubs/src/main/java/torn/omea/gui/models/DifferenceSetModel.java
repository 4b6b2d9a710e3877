// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.LinkedHashSet;
import java.util.Set;

public class DifferenceSetModel<T> extends DerivedSetModel<T> {
    private final ObjectSetModel<T> base;
    private final ObjectSetModel<?> subtracted;

    public DifferenceSetModel(ObjectSetModel<T> base, ObjectSetModel<?> subtracted) {
        super(base.getSpace(), base, subtracted);
        this.base = base;
        this.subtracted = subtracted;
    }

    protected Set<T> compute() {
        Set<T> rest = new LinkedHashSet<>(base.getObjects());
        rest.removeIf(subtracted::contains);
        return rest;
    }
}
