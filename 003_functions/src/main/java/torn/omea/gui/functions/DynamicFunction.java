/*
 * Base class for read-only functions that relays change events from upstream models to its own
 * listeners. Subclasses supply the result and the two spaces, while editing is refused here.
 * Events about all objects pass straight through. Events about a single object are forwarded only
 * when that object lies in the subclass's parameter space.
 */
package torn.omea.gui.functions;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;

// Dynamiczna funkcja implementuje juz metody odpowiadajace za elementy listenera
// Trzeba tylko napisac getResult, getParameterSpace i getResultSpace, reszta juz zrobiona

public abstract class DynamicFunction <K,V> 
    extends ObjectTransferSupport 
    implements ObjectFunctionModel<K,V>, ObjectChangesListener<Object> {

    private final ObjectChangesSupport<K> changesSupport = new ObjectChangesSupport<K>();

    protected DynamicFunction() {
    }

    public boolean isEditable() {
        return false;
    }

    public void updateResult(final K object, final Object value) {
        // Because isEditable returns false, callers should never reach this method, which throws
        // on every call.
        throw new RuntimeException("Operation not supported");
    }

    public void allObjectsChanged() {
        changesSupport.fireAllObjectsChanged();
    }

    @SuppressWarnings({ "unchecked", "SuspiciousMethodCalls" })
    public void objectChanged(final Object object) {
        // This filter keeps listeners from receiving objects outside K, and the unchecked cast
        // below depends on it.
        if (getParameterSpace().isValid(object)) {
            changesSupport.fireObjectChanged((K)object);
        }
    }

    public void addObjectChangesListener(final ObjectChangesListener<? super K> l) {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(final ObjectChangesListener<? super K> l) {
        changesSupport.removeObjectChangesListener(l);
    }
}
