// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.transaction;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;

public interface IsolatedContext {

    OmeaObject buildTransitoryObject(Query query) throws OmeaException;

    void updateObjects(Collection objects) throws OmeaException;

    TransactionNotice commitAndClose() throws OmeaException;

    void rollbackAndClose() throws OmeaException;
}
