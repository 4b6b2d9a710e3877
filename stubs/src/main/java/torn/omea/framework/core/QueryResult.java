// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core;

import java.util.List;

import torn.omea.framework.errors.OmeaException;

public interface QueryResult {

    List<OmeaObject> getObjects() throws OmeaException;
}
