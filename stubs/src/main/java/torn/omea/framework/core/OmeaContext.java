// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;

public interface OmeaContext {

    OmeaObject get(OmeaObjectId id) throws OmeaException;

    OmeaObject get(OmeaObjectId id, boolean getPrivate) throws OmeaException;

    OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException;

    OmeaObject getCached(OmeaObjectId id, boolean getPrivate)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;

    void getLater(OmeaObjectId id, QueryMonitor monitor);

    QueryResult select(Query query);

    QueryResult select(Query query, int options);

    void selectLater(Query query, QueryMonitor monitor);

    ContextMetaData getMetaData();

    boolean isOpen();

    IsolatedContext createTransaction() throws OmeaException;

    void addContextListener(ContextListener l);

    void removeContextListener(ContextListener l);
}
