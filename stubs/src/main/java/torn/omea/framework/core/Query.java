// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core;

import java.io.Serializable;

import torn.omea.framework.errors.OmeaException;

public interface Query extends Serializable {

    OmeaPool getPool();

    boolean accepts(OmeaContext context, OmeaObject object) throws OmeaException;
}
