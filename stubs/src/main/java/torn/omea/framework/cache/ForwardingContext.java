// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.cache;

import java.util.List;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;

abstract class ForwardingContext extends AbstractContext implements ContextListener {

    /** The context the calls go to, or null while there is none. */
    protected abstract OmeaContext target();

    private OmeaContext connected() throws OmeaException {
        OmeaContext t = target();
        if (t == null) {
            throw OmeaErrors.contextNotConnected();
        }
        return t;
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return connected().get(id);
    }

    public OmeaObject get(OmeaObjectId id, boolean getPrivate) throws OmeaException {
        return connected().get(id, getPrivate);
    }

    public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException {
        OmeaContext t = target();
        return t == null ? null : t.getCached(id);
    }

    public OmeaObject getCached(OmeaObjectId id, boolean getPrivate)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
        OmeaContext t = target();
        if (t == null) {
            throw OmeaErrors.objectUnavailable(id);
        }
        return t.getCached(id, getPrivate);
    }

    public void getLater(OmeaObjectId id, QueryMonitor monitor) {
        OmeaContext t = target();
        if (t == null) {
            monitor.queryError(OmeaErrors.contextNotConnected());
        } else {
            t.getLater(id, monitor);
        }
    }

    public QueryResult select(Query query) {
        return select(query, 0);
    }

    public QueryResult select(Query query, int options) {
        OmeaContext t = target();
        return t == null ? failed(OmeaErrors.contextNotConnected()) : t.select(query, options);
    }

    public void selectLater(Query query, QueryMonitor monitor) {
        OmeaContext t = target();
        if (t == null) {
            monitor.queryError(OmeaErrors.contextNotConnected());
        } else {
            t.selectLater(query, monitor);
        }
    }

    public boolean isOpen() {
        OmeaContext t = target();
        return t != null && t.isOpen();
    }

    public IsolatedContext createTransaction() throws OmeaException {
        return connected().createTransaction();
    }

    public ContextMetaData getMetaData() {
        OmeaContext t = target();
        return t == null ? null : t.getMetaData();
    }

    public void transactionCommited(TransactionNotice notice) {
        fireTransactionCommited(notice);
    }

    public void contextOpened() {
        fireContextOpened();
    }

    public void contextClosed() {
        fireContextClosed();
    }

    static QueryResult failed(final OmeaException error) {
        return new QueryResult() {
            public List<OmeaObject> getObjects() throws OmeaException {
                throw error;
            }
        };
    }

    /** A monitor that passes everything on to another one. */
    static class MonitorWrapper implements QueryMonitor {

        protected final QueryMonitor monitor;

        MonitorWrapper(QueryMonitor monitor) {
            this.monitor = monitor;
        }

        public void performObject(OmeaObject object) {
            monitor.performObject(object);
        }

        public void queryError(OmeaException error) {
            monitor.queryError(error);
        }

        public void queryCompleted() {
            monitor.queryCompleted();
        }
    }
}
