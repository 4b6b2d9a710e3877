// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;

/**
 * One transaction over a master context, for background jobs: editable copies and new objects are
 * gathered here and sent through master.createTransaction() on commit. Reads see the copies first.
 */
public class TransactionContext implements EditableContext {

    private final OmeaContext master;
    private final Map<OmeaObjectId, OmeaObject> editables = new LinkedHashMap<OmeaObjectId, OmeaObject>();
    private final Map<OmeaObjectId, OmeaObject> changed = new LinkedHashMap<OmeaObjectId, OmeaObject>();
    private final List<EditableContextListener> listeners = new CopyOnWriteArrayList<EditableContextListener>();
    private IsolatedContext transaction;
    private boolean commiting;

    public TransactionContext(OmeaContext master) {
        this.master = master;
    }

    public OmeaContext getMaster() {
        return master;
    }

    // ---- editing ----

    public OmeaObject getEditable(OmeaObjectId id) throws OmeaException {
        boolean wasDirty;
        OmeaObject copy;
        synchronized (this) {
            checkNotCommiting();
            copy = editables.get(id);
            if (copy != null) {
                return copy;
            }
            wasDirty = isDirty();
            copy = master.get(id).getEditableCopy(this);
            editables.put(id, copy);
        }
        if (!wasDirty) {
            fireStateChanged();
        }
        return copy;
    }

    public OmeaObject newTransitoryObject(Query query) throws OmeaException {
        boolean wasDirty;
        OmeaObject copy;
        synchronized (this) {
            checkNotCommiting();
            wasDirty = isDirty();
            if (transaction == null) {
                transaction = master.createTransaction();
            }
            copy = transaction.buildTransitoryObject(query).getEditableCopy(this);
            editables.put(copy.getId(), copy);
        }
        if (!wasDirty) {
            fireStateChanged();
        }
        return copy;
    }

    public void notifyObjectChanged(OmeaObject object) {
        synchronized (this) {
            if (editables.get(object.getId()) != object) {
                throw new IllegalArgumentException("Not an editable copy of this context: " + object.getId());
            }
            changed.put(object.getId(), object);
        }
        for (EditableContextListener l : listeners) {
            l.objectChanged(this, object.getId());
        }
    }

    /** Sends the changed copies in one transaction; a refused commit keeps them, for rollback() or another try. */
    public void commit() throws OmeaException {
        synchronized (this) {
            checkNotCommiting();
            if (changed.isEmpty() && transaction == null) {
                return;
            }
            if (!master.isOpen()) {
                throw OmeaErrors.contextNotConnected();
            }
            commiting = true;
        }
        fireStateChanged();
        try {
            synchronized (this) {
                if (transaction == null) {
                    transaction = master.createTransaction();
                }
                transaction.updateObjects(new ArrayList<OmeaObject>(changed.values()));
                transaction.commitAndClose().confirmNoticeDelivered();
                transaction = null;
                editables.clear();
                changed.clear();
            }
        } finally {
            synchronized (this) {
                commiting = false;
            }
            fireStateChanged();
        }
        for (EditableContextListener l : listeners) {
            l.changesCommited(this);
        }
    }

    /** Drops the gathered changes; a failure to close the transaction goes to errorOccured. */
    public void rollback() {
        IsolatedContext open;
        synchronized (this) {
            open = transaction;
            transaction = null;
            editables.clear();
            changed.clear();
        }
        if (open != null) {
            try {
                open.rollbackAndClose();
            } catch (OmeaException e) {
                for (EditableContextListener l : listeners) {
                    l.errorOccured(this, e);
                }
            }
        }
        for (EditableContextListener l : listeners) {
            l.changesCanceled(this);
        }
        fireStateChanged();
    }

    public void commitChanges() throws OmeaException {
        commit();
    }

    public void cancelChanges() {
        rollback();
    }

    public boolean isEditable() {
        return true;
    }

    public synchronized boolean isDirty() {
        return !editables.isEmpty() || transaction != null;
    }

    public synchronized boolean isCommiting() {
        return commiting;
    }

    private void checkNotCommiting() throws OmeaException {
        if (commiting) {
            throw new OmeaException("The transaction is being committed");
        }
    }

    public void addEditableContextListener(EditableContextListener l) {
        listeners.add(l);
    }

    public void removeEditableContextListener(EditableContextListener l) {
        listeners.remove(l);
    }

    private void fireStateChanged() {
        for (EditableContextListener l : listeners) {
            l.stateChanged(this);
        }
    }

    // ---- reading: own copies first, then the master ----

    private synchronized OmeaObject own(OmeaObjectId id) {
        return editables.get(id);
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        OmeaObject o = own(id);
        return o != null ? o : master.get(id);
    }

    public OmeaObject get(OmeaObjectId id, boolean getPrivate) throws OmeaException {
        OmeaObject o = own(id);
        return o != null ? o : master.get(id, getPrivate);
    }

    public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException {
        OmeaObject o = own(id);
        return o != null ? o : master.getCached(id);
    }

    public OmeaObject getCached(OmeaObjectId id, boolean getPrivate)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
        OmeaObject o = own(id);
        return o != null ? o : master.getCached(id, getPrivate);
    }

    public void getLater(OmeaObjectId id, QueryMonitor monitor) {
        OmeaObject o = own(id);
        if (o == null) {
            master.getLater(id, monitor);
        } else {
            monitor.performObject(o);
            monitor.queryCompleted();
        }
    }

    public QueryResult select(Query query) {
        return master.select(query);
    }

    public QueryResult select(Query query, int options) {
        return master.select(query, options);
    }

    public void selectLater(Query query, QueryMonitor monitor) {
        master.selectLater(query, monitor);
    }

    public ContextMetaData getMetaData() {
        return master.getMetaData();
    }

    public boolean isOpen() {
        return master.isOpen();
    }

    public IsolatedContext createTransaction() throws OmeaException {
        return master.createTransaction();
    }

    /** Context events are the master's; listeners are kept there, so this context holds none. */
    public void addContextListener(ContextListener l) {
        master.addContextListener(l);
    }

    public void removeContextListener(ContextListener l) {
        master.removeContextListener(l);
    }
}
