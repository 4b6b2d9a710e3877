// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ResultUnavailableException;

public class SetBasedTreeModel extends StaticTreeModel implements ObjectSetListener<Object>, ObjectChangesListener<Object> {
    private final ObjectSetModel set;
    private final ObjectFunctionModel parent;
    private final ObjectFunctionModel sortKey;
    private final Comparator comparator;
    // node -> result of the parent function; its keys are the nodes
    private final Map<Object, Object> wanted = new HashMap<>();
    private final Map<Object, Object> keys = new HashMap<>();
    // wanted parent -> nodes kept under ROOT until it joins the tree
    private final Map<Object, Set<Object>> waiting = new HashMap<>();

    @SuppressWarnings("unchecked")
    public SetBasedTreeModel(ObjectSetModel set, ObjectFunctionModel parent, ObjectFunctionModel sortKey, Comparator comparator) {
        super(null);
        this.set = set;
        this.parent = parent;
        this.sortKey = sortKey;
        this.comparator = comparator;
        useAnotherTransfers(set);
        useAnotherTransfers(parent);
        useAnotherTransfers(sortKey);
        set.addObjectSetListener(this);
        parent.addObjectChangesListener(this);
        if (sortKey != parent) {
            sortKey.addObjectChangesListener(this);
        }
        set.startLazyLoading();
        rebuild(false);
    }

    @SuppressWarnings("unchecked")
    private static Object eval(ObjectFunctionModel f, Object o) {
        try {
            return f.getResult(o);
        } catch (ResultUnavailableException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean unavailable(ObjectFunctionModel f, Object o) {
        try {
            f.getResult(o);
            return false;
        } catch (ResultUnavailableException e) {
            return e.getVariant() == ResultUnavailableException.Variant.UNAVAILABLE;
        }
    }

    private Object place(Object node) {
        Object p = wanted.get(node);
        if (p == null || !wanted.containsKey(p)) {
            return ROOT;
        }
        for (Object q = p; q != null && q != ROOT; q = parents.get(q)) {
            if (q.equals(node)) {
                return ROOT;
            }
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    private int insertionPoint(List<Object> kids, Object key) {
        int lo = 0;
        int hi = kids.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (comparator.compare(keys.get(kids.get(mid)), key) <= 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private void attach(Object node, Object p, boolean quiet) {
        List<Object> kids = children.computeIfAbsent(p, k -> new ArrayList<>());
        int index = insertionPoint(kids, keys.get(node));
        kids.add(index, node);
        parents.put(node, p);
        if (p == ROOT && wanted.get(node) != null) {
            waiting.computeIfAbsent(wanted.get(node), k -> new LinkedHashSet<>()).add(node);
        }
        if (!quiet) {
            for (ObjectTreeListener l : listeners) {
                l.childInserted(p, index);
            }
        }
    }

    private int detach(Object node, boolean quiet) {
        Object p = parents.remove(node);
        List<Object> kids = children.get(p);
        int index = kids.indexOf(node);
        kids.remove(index);
        Set<Object> w = p == ROOT ? waiting.get(wanted.get(node)) : null;
        if (w != null) {
            w.remove(node);
        }
        if (!quiet) {
            fireRemoved(p, index, node);
        }
        return index;
    }

    private void fireRemoved(Object p, int index, Object node) {
        for (ObjectTreeListener l : listeners) {
            l.childRemoved(p, index, node);
        }
    }

    private void adopt(Object node, boolean quiet) {
        Set<Object> orphans = waiting.remove(node);
        if (orphans != null) {
            for (Object orphan : new ArrayList<>(orphans)) {
                detach(orphan, quiet);
                attach(orphan, place(orphan), quiet);
            }
        }
    }

    private void insert(Object node, boolean quiet) {
        if (wanted.containsKey(node)) {
            return;
        }
        wanted.put(node, eval(parent, node));
        keys.put(node, eval(sortKey, node));
        attach(node, place(node), quiet);
        adopt(node, quiet);
    }

    private void rebuild(boolean fire) {
        wanted.clear();
        keys.clear();
        parents.clear();
        children.clear();
        waiting.clear();
        for (Object node : set.getObjects()) {
            insert(node, true);
        }
        if (fire) {
            for (ObjectTreeListener l : listeners) {
                l.structureChanged(ROOT);
            }
        }
    }

    public void contentChanged() {
        rebuild(true);
    }

    public void objectInserted(Object node) {
        insert(node, false);
    }

    public void objectRemoved(Object node) {
        if (!wanted.containsKey(node)) {
            return;
        }
        detach(node, false);
        wanted.remove(node);
        keys.remove(node);
        List<Object> kids = children.remove(node);
        if (kids != null) {
            for (Object child : kids) {
                parents.remove(child);
                attach(child, place(child), false);
            }
        }
    }

    public void objectChanged(Object node) {
        if (!wanted.containsKey(node)) {
            return;
        }
        if (unavailable(parent, node) || unavailable(sortKey, node)) {
            return;
        }
        Object w = eval(parent, node);
        Object k = eval(sortKey, node);
        if (Objects.equals(w, wanted.get(node)) && Objects.equals(k, keys.get(node))) {
            return;
        }
        Object oldParent = parents.get(node);
        int oldIndex = detach(node, true);
        wanted.put(node, w);
        keys.put(node, k);
        Object p = place(node);
        boolean moved = !Objects.equals(p, oldParent) || insertionPoint(children.getOrDefault(p, new ArrayList<>()), k) != oldIndex;
        if (moved) {
            fireRemoved(oldParent, oldIndex, node);
        }
        attach(node, p, !moved);
        adopt(node, false);
    }

    public void allObjectsChanged() {
        rebuild(true);
    }
}
