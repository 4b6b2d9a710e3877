// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.CallCases;
import torn.omea.net.Client;

/** The object context of a server service: GET, SELECT, NEW and COMMIT calls; pushed notices become commits. */
public class OmeaServiceClient extends AbstractContext implements Client.ServiceListener {

    protected final Client client;
    protected final String serviceName;
    protected final ContextMetaData metaData;

    public OmeaServiceClient(Client client, String serviceName, ContextMetaData metaData) {
        this.client = client;
        this.serviceName = serviceName;
        this.metaData = metaData;
        client.addServiceListener(serviceName, this);
    }

    private Object request(Object... request) throws OmeaException {
        Object reply = CallCases.query(client, serviceName, request).call();
        if (reply instanceof OmeaException) {
            throw (OmeaException) reply;
        }
        if (reply instanceof Throwable) {
            throw new OmeaException(((Throwable) reply).getMessage(), (Throwable) reply);
        }
        return reply;
    }

    private static <T> T expect(Object reply, Class<T> type) throws OmeaException {
        if (!type.isInstance(reply)) {
            throw new OmeaException("Unexpected reply, " + type.getSimpleName() + " awaited: " + reply);
        }
        return type.cast(reply);
    }

    @SuppressWarnings("unchecked")
    private List<OmeaObject> selectNow(Query query) throws OmeaException {
        return expect(request("SELECT", query), List.class);
    }

    private static void later(Runnable job) {
        Thread t = new Thread(job, "omea-query");
        t.setDaemon(true);
        t.start();
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return expect(request("GET", id), OmeaObject.class);
    }

    public OmeaObject get(OmeaObjectId id, boolean getPrivate) throws OmeaException {
        return get(id);
    }

    public OmeaObject getCached(OmeaObjectId id) {
        return null;
    }

    public OmeaObject getCached(OmeaObjectId id, boolean getPrivate) throws OmeaObjectUnavailableException {
        throw OmeaErrors.objectUnavailable(id);
    }

    public void getLater(final OmeaObjectId id, final QueryMonitor monitor) {
        later(() -> {
            try {
                monitor.performObject(get(id));
            } catch (OmeaException ex) {
                monitor.queryError(ex);
                return;
            }
            monitor.queryCompleted();
        });
    }

    public QueryResult select(Query query) {
        return select(query, 0);
    }

    public QueryResult select(final Query query, int options) {
        return new QueryResult() {
            private List<OmeaObject> objects;

            public synchronized List<OmeaObject> getObjects() throws OmeaException {
                if (objects == null) {
                    objects = selectNow(query);
                }
                return objects;
            }
        };
    }

    public void selectLater(final Query query, final QueryMonitor monitor) {
        later(() -> {
            List<OmeaObject> objects;
            try {
                objects = selectNow(query);
            } catch (OmeaException ex) {
                monitor.queryError(ex);
                return;
            }
            for (OmeaObject object : objects) {
                monitor.performObject(object);
            }
            monitor.queryCompleted();
        });
    }

    public ContextMetaData getMetaData() {
        return metaData;
    }

    public boolean isOpen() {
        return client.isConnected();
    }

    public IsolatedContext createTransaction() throws OmeaException {
        return new Transaction();
    }

    public void noticeReceived(Object notice) {
        if (notice instanceof TransactionNotice) {
            fireTransactionCommited((TransactionNotice) notice);
        }
    }

    public void connectionChanged(boolean open) {
        if (open) {
            fireContextOpened();
        } else {
            fireContextClosed();
        }
    }

    /** Gathers the changed objects and sends them in one COMMIT. */
    private class Transaction implements IsolatedContext {

        private final Map<OmeaObjectId, OmeaObject> changed = new LinkedHashMap<OmeaObjectId, OmeaObject>();
        private boolean closed;

        private void checkOpen() throws OmeaException {
            if (closed) {
                throw new OmeaException("Transaction already closed");
            }
        }

        public synchronized OmeaObject buildTransitoryObject(Query query) throws OmeaException {
            checkOpen();
            return expect(request("NEW", query), OmeaObject.class);
        }

        public synchronized void updateObjects(Collection objects) throws OmeaException {
            checkOpen();
            for (Object object : objects) {
                changed.put(((OmeaObject) object).getId(), (OmeaObject) object);
            }
        }

        public synchronized TransactionNotice commitAndClose() throws OmeaException {
            checkOpen();
            // a refused commit leaves the transaction open, so that the caller may mend and commit again
            TransactionNotice notice = expect(request("COMMIT", new ArrayList<OmeaObject>(changed.values())),
                    TransactionNotice.class);
            closed = true;
            fireTransactionCommited(notice);
            return notice;
        }

        public synchronized void rollbackAndClose() {
            closed = true;
            changed.clear();
        }
    }
}
