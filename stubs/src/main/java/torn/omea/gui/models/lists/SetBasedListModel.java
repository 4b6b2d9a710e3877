// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models.lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class SetBasedListModel<T> extends ObjectTransferSupport
        implements ObjectListModel<T>, ObjectSetListener<T>, ObjectChangesListener<Object> {
    private final List<ObjectListListener> listeners = new CopyOnWriteArrayList<>();
    private final ObjectSetModel<T> set;
    private final ObjectFunctionModel<? super T, ?> sortKey;
    private final Comparator<Object> comparator;
    private final List<T> items = new ArrayList<>();
    private final Map<T, Object> keys = new HashMap<>();

    public SetBasedListModel(ObjectSetModel<T> set, ObjectFunctionModel<? super T, ?> sortKey, Comparator<Object> comparator) {
        this.set = set;
        this.sortKey = sortKey;
        this.comparator = comparator;
        useAnotherTransfers(set);
        useAnotherTransfers(sortKey);
        set.addObjectSetListener(this);
        sortKey.addObjectChangesListener(this);
        set.startLazyLoading();
        rebuild();
    }

    public void dispose() {
        set.removeObjectSetListener(this);
        sortKey.removeObjectChangesListener(this);
        stopUsingTransfers(set);
        stopUsingTransfers(sortKey);
    }

    public int getObjectCount() {
        return items.size();
    }

    public T getObject(int index) {
        return items.get(index);
    }

    public int indexOf(Object object) {
        return items.indexOf(object);
    }

    public void addObjectListListener(ObjectListListener l) {
        listeners.add(l);
    }

    public void removeObjectListListener(ObjectListListener l) {
        listeners.remove(l);
    }

    private Object key(T object) {
        try {
            return sortKey.getResult(object);
        } catch (ResultUnavailableException e) {
            return null;
        }
    }

    private int insertionPoint(Object key) {
        int lo = 0;
        int hi = items.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (comparator.compare(keys.get(items.get(mid)), key) <= 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private void rebuild() {
        items.clear();
        keys.clear();
        for (T object : set.getObjects()) {
            keys.put(object, key(object));
            items.add(object);
        }
        items.sort((a, b) -> comparator.compare(keys.get(a), keys.get(b)));
        for (ObjectListListener l : listeners) {
            l.listChanged();
        }
    }

    private int insert(T object) {
        Object key = key(object);
        int index = insertionPoint(key);
        keys.put(object, key);
        items.add(index, object);
        return index;
    }

    public void contentChanged() {
        rebuild();
    }

    public void objectInserted(T object) {
        if (keys.containsKey(object)) {
            return;
        }
        int index = insert(object);
        for (ObjectListListener l : listeners) {
            l.intervalAdded(index, index);
        }
    }

    public void objectRemoved(T object) {
        int index = items.indexOf(object);
        if (index < 0) {
            return;
        }
        items.remove(index);
        keys.remove(object);
        for (ObjectListListener l : listeners) {
            l.intervalRemoved(index, index);
        }
    }

    public void objectChanged(Object object) {
        int index = items.indexOf(object);
        if (index < 0) {
            return;
        }
        T item = items.remove(index);
        keys.remove(item);
        int next = insert(item);
        for (ObjectListListener l : listeners) {
            if (next == index) {
                l.contentsChanged(index, index);
            } else {
                l.intervalRemoved(index, index);
                l.intervalAdded(next, next);
            }
        }
    }

    public void allObjectsChanged() {
        rebuild();
    }
}
