// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
import torn.omea.framework.transaction.TransactionNotice;

public class ObjectCacheContext extends ForwardingContext {

    private final OmeaContext master;
    private final Map<OmeaObjectId, OmeaObject> cache = new ConcurrentHashMap<OmeaObjectId, OmeaObject>();
    private final Set<OmeaObjectId> missing = ConcurrentHashMap.newKeySet();

    public ObjectCacheContext(OmeaContext master) {
        this.master = master;
        master.addContextListener(this);
    }

    protected OmeaContext target() {
        return master;
    }

    private OmeaObject remember(OmeaObject object) {
        if (object != null) {
            cache.put(object.getId(), object);
            missing.remove(object.getId());
        }
        return object;
    }

    private <E extends OmeaException> E remember(E error) {
        if (error instanceof OmeaObjectDoesNotExistException) {
            OmeaObjectId id = ((OmeaObjectDoesNotExistException) error).getObjectId();
            if (id != null) {
                cache.remove(id);
                missing.add(id);
            }
        }
        return error;
    }

    private OmeaObject lookup(OmeaObjectId id) throws OmeaObjectDoesNotExistException {
        if (missing.contains(id)) {
            throw OmeaErrors.objectDoesNotExist(id);
        }
        return cache.get(id);
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return get(id, false);
    }

    public OmeaObject get(OmeaObjectId id, boolean getPrivate) throws OmeaException {
        OmeaObject object = lookup(id);
        if (object != null) {
            return object;
        }
        try {
            return remember(master.get(id, getPrivate));
        } catch (OmeaException ex) {
            throw remember(ex);
        }
    }

    public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException {
        OmeaObject object = lookup(id);
        return object != null ? object : remember(master.getCached(id));
    }

    public OmeaObject getCached(OmeaObjectId id, boolean getPrivate)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
        OmeaObject object = lookup(id);
        return object != null ? object : remember(master.getCached(id, getPrivate));
    }

    public void getLater(OmeaObjectId id, QueryMonitor monitor) {
        OmeaObject object;
        try {
            object = lookup(id);
        } catch (OmeaObjectDoesNotExistException ex) {
            monitor.queryError(ex);
            return;
        }
        if (object != null) {
            monitor.performObject(object);
            monitor.queryCompleted();
        } else {
            master.getLater(id, new Remembering(monitor));
        }
    }

    public QueryResult select(Query query, int options) {
        final QueryResult result = master.select(query, options);
        return new QueryResult() {
            public List<OmeaObject> getObjects() throws OmeaException {
                List<OmeaObject> objects = result.getObjects();
                for (OmeaObject object : objects) {
                    remember(object);
                }
                return objects;
            }
        };
    }

    public void selectLater(Query query, QueryMonitor monitor) {
        master.selectLater(query, new Remembering(monitor));
    }

    public void transactionCommited(TransactionNotice notice) {
        for (OmeaObjectId id : notice.getChangedObjects()) {
            cache.remove(id);
            missing.remove(id);
        }
        fireTransactionCommited(notice);
    }

    public void contextClosed() {
        cache.clear();
        missing.clear();
        fireContextClosed();
    }

    private class Remembering extends MonitorWrapper {

        Remembering(QueryMonitor monitor) {
            super(monitor);
        }

        public void performObject(OmeaObject object) {
            monitor.performObject(remember(object));
        }

        public void queryError(OmeaException error) {
            monitor.queryError(remember(error));
        }
    }
}
