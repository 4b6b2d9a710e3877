// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core;

import java.io.Serializable;

public interface OmeaObjectId extends Serializable {

    OmeaPool getPool();
}
