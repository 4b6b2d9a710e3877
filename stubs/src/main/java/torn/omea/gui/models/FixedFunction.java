// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public class FixedFunction<V> implements ObjectFunctionModel<Object, V> {
    private final V value;
    private final ObjectSpace resultSpace;

    public FixedFunction(V value) {
        this(value, value == null ? Spaces.onlyNull : Spaces.javaClass(value.getClass()));
    }

    public FixedFunction(V value, ObjectSpace resultSpace) {
        this.value = value;
        this.resultSpace = resultSpace;
    }

    public ObjectSpace getParameterSpace() {
        return Spaces.anything;
    }

    public ObjectSpace getResultSpace() {
        return resultSpace;
    }

    public boolean isEditable() {
        return false;
    }

    public V getResult(Object object) {
        return value;
    }

    public void updateResult(Object object, Object value) {
        throw new UnsupportedOperationException("Fixed function");
    }

    public ObjectTransferState getObjectTransferState() {
        return ObjectTransferState.READY;
    }

    public void addObjectTransferListener(ObjectTransferListener l) {
    }

    public void removeObjectTransferListener(ObjectTransferListener l) {
    }

    public void addObjectChangesListener(ObjectChangesListener<? super Object> l) {
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super Object> l) {
    }
}
