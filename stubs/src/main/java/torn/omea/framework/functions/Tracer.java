// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaObjectId;

public interface Tracer {

    void objectRead(OmeaObjectId id);
}
