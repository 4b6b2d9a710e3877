// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaPool;

public interface OmeaIdFunction extends OmeaFunctionModel {

    OmeaPool getResultPool();
}
