// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public interface OmeaFunctionModel extends Serializable {

    OmeaPool getParameterPool();

    Class getResultClass();

    Object getCachedResult(OmeaContext context, OmeaObjectId parameter, Tracer tracer)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;
}
