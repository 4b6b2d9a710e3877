// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.LinkedHashSet;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

public class CompoundSetModel<T> extends DerivedSetModel<T> {
    private final ObjectSetModel<? extends T>[] sets;

    public CompoundSetModel(ObjectSetModel<? extends T>[] sets) {
        super(spaces(sets), sets);
        this.sets = sets;
    }

    private static ObjectSpace spaces(ObjectSetModel<?>[] sets) {
        ObjectSpace[] spaces = new ObjectSpace[sets.length];
        for (int i = 0; i < sets.length; i++) {
            spaces[i] = sets[i].getSpace();
        }
        return Spaces.union(spaces);
    }

    protected Set<T> compute() {
        Set<T> union = new LinkedHashSet<>();
        for (ObjectSetModel<? extends T> set : sets) {
            union.addAll(set.getObjects());
        }
        return union;
    }
}
