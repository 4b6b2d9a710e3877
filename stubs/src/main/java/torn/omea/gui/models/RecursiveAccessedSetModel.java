// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RecursiveAccessedSetModel<T> extends DerivedSetModel<T> {
    private final ObjectSetModel<T> base;
    private final ObjectFunctionModel<? super T, ? extends T> access;

    public RecursiveAccessedSetModel(ObjectSetModel<T> base, ObjectFunctionModel<? super T, ? extends T> access) {
        super(access.getResultSpace(), base);
        this.base = base;
        this.access = access;
        useAnotherTransfers(access);
        access.addObjectChangesListener(changesListener);
    }

    protected Set<T> compute() {
        Set<T> reached = new LinkedHashSet<>();
        List<T> todo = new ArrayList<>(base.getObjects());
        while (!todo.isEmpty()) {
            T next;
            try {
                next = access.getResult(todo.remove(todo.size() - 1));
            } catch (ResultUnavailableException e) {
                continue;
            }
            if (next != null && reached.add(next)) {
                todo.add(next);
            }
        }
        return reached;
    }
}
