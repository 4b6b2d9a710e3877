// Stand-in for the maker's Omea framework (torn.omea), not served by any registry: the remote context of a service, with no calls made.
package torn.omea.framework.net;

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
import torn.omea.net.Client;

public class OmeaServiceClient extends AbstractContext {

    protected final Client client;
    protected final String serviceName;
    protected final ContextMetaData metaData;

    public OmeaServiceClient(Client client, String serviceName, ContextMetaData metaData) {
        this.client = client;
        this.serviceName = serviceName;
        this.metaData = metaData;
    }

    private OmeaException unreachable() {
        return new OmeaException("Service " + serviceName + " cannot be reached: this build has no network client");
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        throw unreachable();
    }

    public OmeaObject get(OmeaObjectId id, boolean getPrivate) throws OmeaException {
        throw unreachable();
    }

    public OmeaObject getCached(OmeaObjectId id) {
        return null;
    }

    public OmeaObject getCached(OmeaObjectId id, boolean getPrivate) throws OmeaObjectUnavailableException {
        throw OmeaErrors.objectUnavailable(id);
    }

    public void getLater(OmeaObjectId id, QueryMonitor monitor) {
        monitor.queryError(unreachable());
    }

    public QueryResult select(Query query) {
        return select(query, 0);
    }

    public QueryResult select(Query query, int options) {
        final OmeaException error = unreachable();
        return () -> {
            throw error;
        };
    }

    public void selectLater(Query query, QueryMonitor monitor) {
        monitor.queryError(unreachable());
    }

    public ContextMetaData getMetaData() {
        return metaData;
    }

    public boolean isOpen() {
        return false;
    }

    public IsolatedContext createTransaction() throws OmeaException {
        throw unreachable();
    }
}
