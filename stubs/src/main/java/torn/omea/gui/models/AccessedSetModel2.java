// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.EventDispatcherQueryMonitor;
import torn.omea.gui.OmeaPoolSpace;

// the ids the objects of a set refer to through one reference slot
public class AccessedSetModel2 extends DerivedSetModel<OmeaObjectId> implements OmeaObjectSetModel {
    private final OmeaObjectSetModel source;
    private final String slot;
    private final OmeaContext context;
    private final Map<OmeaObjectId, OmeaObjectId> fetched = new HashMap<>();
    private final Set<OmeaObjectId> pending = new HashSet<>();
    private final Set<OmeaObjectId> failed = new HashSet<>();

    public AccessedSetModel2(OmeaObjectSetModel source, String referenceSlot) {
        super(Spaces.omeaPool(((OmeaPoolSpace) source.getSpace()).getPool().getReferencedPool(referenceSlot)), source);
        this.source = source;
        this.slot = referenceSlot;
        this.context = source instanceof SimpleSetModel ? ((SimpleSetModel) source).getContext() : null;
    }

    protected Set<OmeaObjectId> compute() {
        Set<OmeaObjectId> targets = new LinkedHashSet<>();
        for (OmeaObjectId id : source.getObjects()) {
            OmeaObjectId target = reference(id);
            if (target != null) {
                targets.add(target);
            }
        }
        return targets;
    }

    private OmeaObjectId reference(OmeaObjectId id) {
        if (id instanceof PairPool.Id) {
            PairPool pool = (PairPool) id.getPool();
            if (slot.equals(pool.getLeftSlot())) {
                return ((PairPool.Id) id).getLeft();
            }
            if (slot.equals(pool.getRightSlot())) {
                return ((PairPool.Id) id).getRight();
            }
        }
        if (context == null) {
            return null;
        }
        try {
            OmeaObject object = context.getCached(id);
            if (object != null) {
                return object.getReference(slot);
            }
        } catch (OmeaObjectDoesNotExistException e) {
            return null;
        }
        if (fetched.containsKey(id)) {
            return fetched.get(id);
        }
        fetch(id);
        return null;
    }

    private void fetch(final OmeaObjectId id) {
        if (failed.contains(id) || !pending.add(id)) {
            return;
        }
        if (pending.size() == 1) {
            transferStarted();
        }
        context.getLater(id, new EventDispatcherQueryMonitor(new QueryMonitor() {
            public void performObject(OmeaObject object) {
                fetched.put(id, object.getReference(slot));
            }

            public void queryError(OmeaException error) {
                failed.add(id);
                transferError(error);
                done(id);
            }

            public void queryCompleted() {
                done(id);
            }
        }));
    }

    private void done(OmeaObjectId id) {
        if (!pending.remove(id) || !pending.isEmpty()) {
            return;
        }
        if (failed.isEmpty()) {
            transferCompleted();
        } else {
            transferFailed();
        }
        refresh();
    }

    public void resetAll() {
        fetched.clear();
        failed.clear();
        if (pending.isEmpty()) {
            transferCompleted();
        }
        super.resetAll();
    }
}
