// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.gui.models.ObjectTransferSupport;

public class StaticTreeModel extends ObjectTransferSupport implements ObjectTreeModel {
    protected final List<ObjectTreeListener> listeners = new CopyOnWriteArrayList<>();
    protected final Map<Object, List<Object>> children = new HashMap<>();
    protected final Map<Object, Object> parents = new HashMap<>();
    private final Comparator<Object> sorter;

    public StaticTreeModel(Comparator<Object> sorter) {
        this.sorter = sorter;
    }

    public void addChild(Object parent, Object child) {
        List<Object> kids = children.computeIfAbsent(parent, p -> new ArrayList<>());
        int index = Collections.binarySearch(kids, child, sorter);
        index = index < 0 ? -index - 1 : index + 1;
        kids.add(index, child);
        parents.put(child, parent);
        for (ObjectTreeListener l : listeners) {
            l.childInserted(parent, index);
        }
    }

    public int getChildCount(Object parent) {
        List<Object> kids = children.get(parent);
        return kids == null ? 0 : kids.size();
    }

    public Object getChild(Object parent, int index) {
        return children.get(parent).get(index);
    }

    public int getIndexOfChild(Object parent, Object child) {
        List<Object> kids = children.get(parent);
        return kids == null ? -1 : kids.indexOf(child);
    }

    public Object getParent(Object node) {
        return parents.get(node);
    }

    public void addObjectTreeListener(ObjectTreeListener l) {
        listeners.add(l);
    }

    public void removeObjectTreeListener(ObjectTreeListener l) {
        listeners.remove(l);
    }
}
