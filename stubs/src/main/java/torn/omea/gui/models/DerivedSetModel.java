// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

// a set computed from other sets; recomputed and compared on every source event
abstract class DerivedSetModel<T> extends AbstractObjectSetModel<T> {
    private final Set<T> items = new LinkedHashSet<>();
    private final ObjectSetModel<?>[] sources;
    private boolean started;

    protected final ObjectChangesListener<Object> changesListener = new ObjectChangesListener<Object>() {
        public void objectChanged(Object object) {
            refresh();
        }

        public void allObjectsChanged() {
            refresh();
        }
    };

    DerivedSetModel(ObjectSpace space, ObjectSetModel<?>... sources) {
        super(space);
        this.sources = sources;
        ObjectSetListener<Object> listener = new ObjectSetListener<Object>() {
            public void contentChanged() {
                refresh();
            }

            public void objectInserted(Object object) {
                refresh();
            }

            public void objectRemoved(Object object) {
                refresh();
            }
        };
        for (ObjectSetModel<?> source : sources) {
            useAnotherTransfers(source);
            source.addObjectSetListener(listener);
        }
    }

    protected abstract Set<T> compute();

    protected Set<T> createObjects() {
        return items;
    }

    public Set<T> getObjects() {
        startLazyLoading();
        return super.getObjects();
    }

    public void startLazyLoading() {
        if (!started) {
            started = true;
            for (ObjectSetModel<?> source : sources) {
                source.startLazyLoading();
            }
            refresh();
        }
    }

    public void resetAll() {
        for (ObjectSetModel<?> source : sources) {
            source.resetAll();
        }
    }

    protected void refresh() {
        if (!started) {
            return;
        }
        Set<T> next = compute();
        List<T> gone = new ArrayList<>(items);
        gone.removeAll(next);
        List<T> added = new ArrayList<>(next);
        added.removeAll(items);
        if (gone.size() + added.size() > 8) {
            items.clear();
            items.addAll(next);
            fireContentChanged();
            return;
        }
        for (T object : gone) {
            items.remove(object);
            fireObjectRemoved(object);
        }
        for (T object : added) {
            items.add(object);
            fireObjectInserted(object);
        }
    }
}
