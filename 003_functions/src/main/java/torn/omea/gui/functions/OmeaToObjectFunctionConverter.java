/*
 * Maps Omea object ids from an object set to the loaded objects. A cached object is returned at
 * once. A missing one triggers a background load, and the caller gets a "not available yet"
 * exception. The pending set tracks loads in progress and drives the transfer
 * started/completed/failed signals. When a load ends, or a transaction commits changes,
 * objectChanged tells listeners to ask again. Context events reach listeners through
 * SwingUtilities.invokeLater.
 */
package torn.omea.gui.functions;

import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.EventDispatcherQueryMonitor;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

// Zamienia identyfikatory obiektow Omea na same obiekty; brakujace obiekty sa pobierane w tle

public class OmeaToObjectFunctionConverter extends DynamicFunction<OmeaObjectId,OmeaObject> implements ContextListener {
    private final OmeaObjectSetModel base;
    private final OmeaContext context;
    private final Set<OmeaObjectId> pending = new HashSet<OmeaObjectId>();

    public OmeaToObjectFunctionConverter(final OmeaObjectSetModel base, final OmeaContext context) {
        this.base = base;
        this.context = context;
        this.useAnotherTransfers(base);
        context.addContextListener(this);
    }

    public ObjectSpace getParameterSpace() {
        return base.getSpace();
    }

    public ObjectSpace getResultSpace() {
        return Spaces.javaClass(OmeaObject.class);
    }

    public OmeaObject getResult(final OmeaObjectId object) throws ResultUnavailableException {
        try {
            // getCached with false only looks at the cache. Unavailable falls through to a fetch,
            // and does-not-exist maps to NOT_EXIST.
            final OmeaObject result = context.getCached(object, false);
            if (result != null) return result;
        } catch (final OmeaObjectUnavailableException e) {
            // pobierzemy ponizej
        } catch (final OmeaObjectDoesNotExistException e) {
            throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
        }

        fetch(object);
        // Callers see UNAVAILABLE now and get the object on the later call triggered by
        // objectChanged.
        throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
    }

    private void fetch(final OmeaObjectId object) {
        // An id that is already loading is not requested twice.
        if (!pending.add(object)) return;
        // transferStarted fires only when the pending set goes from empty to one.
        if (pending.size() == 1) transferStarted();

        context.getLater(object, new EventDispatcherQueryMonitor(new QueryMonitor() {
            // The object itself is not kept here. After completion the next getResult finds it in
            // the context cache.
            public void performObject(final OmeaObject result) {
            }

            public void queryError(final OmeaException error) {
                if (error instanceof OmeaObjectDoesNotExistException) {
                    // usuniety obiekt: nie ma czego zglaszac, zbior go zaraz usunie
                    queryCompleted();
                    return;
                }
                // On other errors the id is dropped from pending and transferFailed and
                // transferError are signalled instead of transferCompleted.
                pending.remove(object);
                transferFailed();
                transferError(error);
            }

            public void queryCompleted() {
                pending.remove(object);
                // transferCompleted fires only once the last pending id finishes.
                if (pending.isEmpty()) transferCompleted();
                objectChanged(object);
            }
        }));
    }

    public void transactionCommited(final TransactionNotice notice) {
        for (final OmeaObjectId id : notice.getChangedObjects()) {
            // Each changed id is reported separately on the Swing event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    objectChanged(id);
                }
            });
        }
    }

    public void contextOpened() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // After the context (re)opens, every result may differ, so all are marked changed.
                allObjectsChanged();
            }
        });
    }

    public void contextClosed() {
    }
}
