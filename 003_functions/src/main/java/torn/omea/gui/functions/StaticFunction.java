/*
 * Base class for functions whose results never change or load asynchronously. Subclasses provide
 * only getResult, with the parameter and result spaces fixed in the constructor. The model is
 * read-only, always READY, and does not keep listeners, because it never has changes or transfers
 * to report.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ResultUnavailableException;

// Funkcja, ktorej wyniki same z siebie sie nie zmieniaja: wystarczy napisac getResult

public abstract class StaticFunction <K,V> implements ObjectFunctionModel<K,V> {
    private final ObjectSpace parameterSpace;
    private final ObjectSpace resultSpace;

    public StaticFunction(final ObjectSpace parameterSpace, final ObjectSpace resultSpace) {
        this.parameterSpace = parameterSpace;
        this.resultSpace = resultSpace;
    }

    public abstract V getResult(final K object) throws ResultUnavailableException;

    public ObjectSpace getParameterSpace() {
        return parameterSpace;
    }

    public ObjectSpace getResultSpace() {
        return resultSpace;
    }

    /**
     * The model is never editable, so updateResult always throws.
     */
    public boolean isEditable() {
        return false;
    }

    public void updateResult(final K object, final Object value) {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * There is nothing to load, so the state is always READY and no transfer events are ever sent.
     */
    public ObjectTransferState getObjectTransferState() {
        return ObjectTransferState.READY;
    }

    public void addObjectTransferListener(final ObjectTransferListener l) {
    }

    public void removeObjectTransferListener(final ObjectTransferListener l) {
    }

    public void addObjectChangesListener(final ObjectChangesListener<? super K> l) {
    }

    public void removeObjectChangesListener(final ObjectChangesListener<? super K> l) {
    }
}
