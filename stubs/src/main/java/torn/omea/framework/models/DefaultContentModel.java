// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.models;

import java.util.LinkedHashMap;
import java.util.Map;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;

/** Named slots (icon, title, info, hint, ...), each a function of the object or a constant. */
public class DefaultContentModel<K> implements ObjectContentModel<K> {

    private final ObjectSpace space;
    private final Map<String, ObjectFunctionModel<? super K, ?>> slots = new LinkedHashMap<String, ObjectFunctionModel<? super K, ?>>();
    private final ObjectTransferSupport transfers = new ObjectTransferSupport();
    private final ObjectChangesSupport<K> changes = new ObjectChangesSupport<K>();

    private final ObjectChangesListener<Object> relay = new ObjectChangesListener<Object>() {
        @SuppressWarnings("unchecked")
        public void objectChanged(Object object) {
            changes.fireObjectChanged((K) object);
        }

        public void allObjectsChanged() {
            changes.fireAllObjectsChanged();
        }
    };

    public DefaultContentModel(ObjectSpace parameterSpace) {
        this.space = parameterSpace;
    }

    public ObjectSpace getSpace() {
        return space;
    }

    public synchronized void add(String slot, ObjectFunctionModel<? super K, ?> function) {
        if (function == null) {
            throw new NullPointerException("function of slot " + slot);
        }
        ObjectFunctionModel<? super K, ?> old = slots.put(slot, function);
        if (old != null && !slots.containsValue(old)) {
            old.removeObjectChangesListener(relay);
            transfers.stopUsingTransfers(old);
        }
        if (old != function) {
            function.addObjectChangesListener(relay);
            transfers.useAnotherTransfers(function);
        }
    }

    /** A constant slot (an icon, a text); a function given here is used as a function. */
    @SuppressWarnings("unchecked")
    public void add(String slot, Object constant) {
        add(slot, constant instanceof ObjectFunctionModel ? (ObjectFunctionModel<Object, ?>) constant
                : new FixedFunction<Object>(constant));
    }

    @SuppressWarnings("unchecked")
    public synchronized ObjectFunctionModel<K, ?> extractSlot(String slot) {
        return (ObjectFunctionModel<K, ?>) slots.get(slot);
    }

    public ObjectTransferState getObjectTransferState() {
        return transfers.getObjectTransferState();
    }

    public void addObjectTransferListener(ObjectTransferListener l) {
        transfers.addObjectTransferListener(l);
    }

    public void removeObjectTransferListener(ObjectTransferListener l) {
        transfers.removeObjectTransferListener(l);
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l) {
        changes.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l) {
        changes.removeObjectChangesListener(l);
    }
}
