// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.functions.Tracer;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectTransferSupport;

public class OmeaFunctionSupport2 extends ObjectTransferSupport implements ContextListener {

    private final ObjectSpace space;
    private final OmeaContext context;
    private final ObjectChangesSupport<OmeaObjectId> changes = new ObjectChangesSupport<OmeaObjectId>();
    /** object read -> parameters whose results depend on it */
    private final Map<OmeaObjectId, Set<OmeaObjectId>> dependents = new HashMap<OmeaObjectId, Set<OmeaObjectId>>();
    /** object being fetched -> parameters waiting for it */
    private final Map<OmeaObjectId, Set<OmeaObjectId>> pending = new HashMap<OmeaObjectId, Set<OmeaObjectId>>();
    private boolean failedWhilePending = false;

    public OmeaFunctionSupport2(ObjectSpace space, OmeaContext context) {
        this.space = space;
        this.context = context;
        context.addContextListener(this);
    }

    public ObjectSpace getSpace() {
        return space;
    }

    public Tracer getTracer(final OmeaObjectId parameter) {
        return new Tracer() {
            public void objectRead(OmeaObjectId id) {
                synchronized (dependents) {
                    dependents.computeIfAbsent(id, k -> new HashSet<OmeaObjectId>()).add(parameter);
                }
            }
        };
    }

    public void fetchObject(OmeaObjectId parameter, final OmeaObjectId missing) {
        synchronized (pending) {
            Set<OmeaObjectId> waiting = pending.get(missing);
            if (waiting != null) {
                waiting.add(parameter);
                return;
            }
            waiting = new HashSet<OmeaObjectId>();
            waiting.add(parameter);
            pending.put(missing, waiting);
            if (pending.size() == 1) {
                failedWhilePending = false;
                onEDT(this::transferStarted);
            }
        }
        context.getLater(missing, new QueryMonitor() {
            public void performObject(OmeaObject object) {
            }

            public void queryError(OmeaException error) {
                finished(missing, error);
            }

            public void queryCompleted() {
                finished(missing, null);
            }
        });
    }

    private void finished(OmeaObjectId fetched, OmeaException failure) {
        // a deleted object has no values any more: nothing to report
        final OmeaException error = failure instanceof OmeaObjectDoesNotExistException ? null : failure;
        final Set<OmeaObjectId> waiting;
        final boolean last;
        final boolean failed;
        synchronized (pending) {
            waiting = pending.remove(fetched);
            failedWhilePending |= error != null;
            last = pending.isEmpty();
            failed = failedWhilePending;
        }
        SwingUtilities.invokeLater(() -> {
            if (error != null) {
                transferError(error);
            }
            if (last) {
                if (failed) {
                    transferFailed();
                } else {
                    transferCompleted();
                }
            }
            // a failed fetch is not asked for again
            if (waiting != null && error == null) {
                for (OmeaObjectId parameter : waiting) {
                    changes.fireObjectChanged(parameter);
                }
            }
        });
    }

    public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
        changes.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
        changes.removeObjectChangesListener(l);
    }

    public void transactionCommited(TransactionNotice notice) {
        final Set<OmeaObjectId> affected = new HashSet<OmeaObjectId>();
        synchronized (dependents) {
            for (OmeaObjectId id : notice.getChangedObjects()) {
                Set<OmeaObjectId> parameters = dependents.remove(id);
                if (parameters != null) {
                    affected.addAll(parameters);
                }
            }
        }
        onEDT(() -> {
            for (OmeaObjectId parameter : affected) {
                changes.fireObjectChanged(parameter);
            }
        });
    }

    public void contextOpened() {
        allChanged();
    }

    /** Nothing can be fetched from a closed context: its views are not rendered again. */
    public void contextClosed() {
        synchronized (dependents) {
            dependents.clear();
        }
    }

    private void allChanged() {
        synchronized (dependents) {
            dependents.clear();
        }
        onEDT(changes::fireAllObjectsChanged);
    }

    private static void onEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
