// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.LinkedHashSet;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

public class StaticSetModel<T> extends AbstractObjectSetModel<T> {
    private final Set<T> items = new LinkedHashSet<>();

    public StaticSetModel(ObjectSpace space) {
        super(space);
    }

    protected Set<T> createObjects() {
        return items;
    }

    public void addObject(T object) {
        if (items.add(object)) {
            fireObjectInserted(object);
        }
    }

    public void setEmptyContent() {
        if (!items.isEmpty()) {
            items.clear();
            fireContentChanged();
        }
    }

    public void resetAll() {
    }
}
