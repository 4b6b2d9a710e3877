// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import torn.omea.framework.core.OmeaObjectId;

public class TransactionNotice implements Serializable {

    private final Collection<OmeaObjectId> changed;
    private transient boolean delivered;

    public TransactionNotice(Collection<? extends OmeaObjectId> changed) {
        this.changed = Collections.unmodifiableSet(new LinkedHashSet<OmeaObjectId>(changed));
    }

    public Collection<OmeaObjectId> getChangedObjects() {
        return changed;
    }

    public synchronized void confirmNoticeDelivered() {
        delivered = true;
        notifyAll();
    }

    public synchronized boolean isDelivered() {
        return delivered;
    }
}
