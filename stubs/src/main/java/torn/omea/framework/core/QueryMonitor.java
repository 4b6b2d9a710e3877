// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface QueryMonitor {

    void performObject(OmeaObject object);

    void queryError(OmeaException error);

    void queryCompleted();
}
