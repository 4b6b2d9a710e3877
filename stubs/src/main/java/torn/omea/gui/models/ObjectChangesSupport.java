// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObjectChangesSupport<T> implements ObjectChangesModel<T> {
    private final List<ObjectChangesListener<? super T>> listeners = new CopyOnWriteArrayList<>();

    public ObjectChangesSupport() {
    }

    public void addObjectChangesListener(ObjectChangesListener<? super T> l) {
        listeners.add(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super T> l) {
        listeners.remove(l);
    }

    public void fireObjectChanged(T object) {
        for (ObjectChangesListener<? super T> l : listeners) {
            l.objectChanged(object);
        }
    }

    public void fireAllObjectsChanged() {
        for (ObjectChangesListener<? super T> l : listeners) {
            l.allObjectsChanged();
        }
    }
}
