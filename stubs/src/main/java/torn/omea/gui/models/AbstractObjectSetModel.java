// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.gui.ObjectSpace;

public abstract class AbstractObjectSetModel<T> extends ObjectTransferSupport implements ObjectSetModel<T> {
    private final List<ObjectSetListener<? super T>> listeners = new CopyOnWriteArrayList<>();
    private final ObjectSpace space;
    private Set<T> objects;

    protected AbstractObjectSetModel(ObjectSpace space) {
        this.space = space;
    }

    protected abstract Set<T> createObjects();

    public ObjectSpace getSpace() {
        return space;
    }

    public Set<T> getObjects() {
        if (objects == null) {
            objects = Collections.unmodifiableSet(createObjects());
        }
        return objects;
    }

    public int getObjectCount() {
        return getObjects().size();
    }

    public boolean contains(Object object) {
        return getObjects().contains(object);
    }

    public void startLazyLoading() {
    }

    public void resetAll() {
        objects = null;
        fireContentChanged();
    }

    public void addObjectSetListener(ObjectSetListener<? super T> l) {
        listeners.add(l);
    }

    public void removeObjectSetListener(ObjectSetListener<? super T> l) {
        listeners.remove(l);
    }

    protected void fireContentChanged() {
        for (ObjectSetListener<? super T> l : listeners) {
            l.contentChanged();
        }
    }

    protected void fireObjectInserted(T object) {
        for (ObjectSetListener<? super T> l : listeners) {
            l.objectInserted(object);
        }
    }

    protected void fireObjectRemoved(T object) {
        for (ObjectSetListener<? super T> l : listeners) {
            l.objectRemoved(object);
        }
    }
}
