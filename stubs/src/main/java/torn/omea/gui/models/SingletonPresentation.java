// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import torn.omea.gui.ObjectSpace;

// content (icon, title...) of one special value, e.g. the null entry of a list
public class SingletonPresentation<T> implements ObjectContentModel<T> {
    private final Map<String, FixedFunction<Object>> slots = new HashMap<>();
    private final ObjectSpace space;

    public SingletonPresentation(final T object) {
        space = object == null ? Spaces.onlyNull : o -> Objects.equals(o, object);
    }

    public void add(String slot, Object value) {
        slots.put(slot, new FixedFunction<>(value));
    }

    public ObjectSpace getSpace() {
        return space;
    }

    @SuppressWarnings("unchecked")
    public ObjectFunctionModel<T, ?> extractSlot(String slot) {
        return (ObjectFunctionModel<T, ?>) (ObjectFunctionModel<?, ?>) slots.get(slot);
    }

    public ObjectTransferState getObjectTransferState() {
        return ObjectTransferState.READY;
    }

    public void addObjectTransferListener(ObjectTransferListener l) {
    }

    public void removeObjectTransferListener(ObjectTransferListener l) {
    }

    public void addObjectChangesListener(ObjectChangesListener<? super T> l) {
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super T> l) {
    }
}
